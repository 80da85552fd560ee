// Stand-in for Google Play Services' GoogleCloudMessaging: register() returns an id made once for this install (kept in SharedPreferences).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS = "com.google.android.gms.gcm.stub";
	private static final String KEY_ID = "registration_id";
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The id is made locally and kept for reuse, whereas the library fetches it from Google's
	 * servers over the network.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_ID, null);
			if (id == null) {
				id = "stub-" + UUID.randomUUID();
				prefs.edit().putString(KEY_ID, id).commit();
			}
			return id;
		}
	}
}
