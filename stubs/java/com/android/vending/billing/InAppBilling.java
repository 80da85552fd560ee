// Stand-in for Google Play's in-app billing: no payment can be made here, so every purchase answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InAppBilling {

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(String sku, boolean paid);
	}

	/** Package-private: only a class of this package among the tests sets it. */
	static boolean paid = false;

	public InAppBilling(Activity activity) {
	}

	/** Starts the purchase of sku; the answer comes on the main thread, as Google Play's does. */
	public void launchPurchaseFlow(Activity activity, final String sku, final OnPurchaseFinishedListener listener) {
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(sku, answer);
			}
		});
	}
}
