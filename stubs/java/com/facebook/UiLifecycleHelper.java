// Stand-in for the Facebook SDK 3 UiLifecycleHelper: makes sure an active Session exists and hands status changes to the callback while resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		if (activity == null)
			throw new IllegalArgumentException("activity cannot be null");
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null || !session.belongsTo(activity))
			Session.setActiveSession(new Session(activity));
	}

	public void onResume() {
		Session.addHelperCallback(callback);
	}

	/**
	 * Ignores the result here, whereas the SDK's helper passes it on to the active Session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		Session.removeHelperCallback(callback);
	}

	public void onStop() {
	}

	public void onDestroy() {
		Session.removeHelperCallback(callback);
	}
}
