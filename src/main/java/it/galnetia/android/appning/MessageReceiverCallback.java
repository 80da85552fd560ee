/*
 * Contract for code that wants each broadcast intent MyBroadcastReceiver receives, before it is
 * parsed.
 */
package it.galnetia.android.appning;

import android.content.Intent;

public interface MessageReceiverCallback {
    public void onMessageReceived(Intent intent);
}
