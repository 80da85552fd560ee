/*
 * Receives broadcasts and, for each one, takes a wake lock through its own Controller and releases
 * it right after, without reading the intent.
 */
package it.galnetia.android.appning.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HandleMessageReceiver extends BroadcastReceiver {
	 
	Controller aController = new Controller();

	@Override
	public void onReceive(Context context, Intent intent) {
		aController.acquireWakeLock(context);
		aController.releaseWakeLock();
	}
}
