// Stand-in for Crashlytics: start does nothing, log writes to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, priority)), tag == null ? "Crashlytics" : tag, msg == null ? "null" : msg);
	}
}
