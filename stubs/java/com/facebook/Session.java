// Stand-in for the Facebook SDK 3 Session: a local sign-in for one account, token kept in SharedPreferences, callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final String PREFS = "com.facebook.stub.session";
	private static final String KEY_TOKEN = "token";
	private static Session activeSession;
	/** Callbacks of resumed UiLifecycleHelpers: they follow whichever session is active. */
	private static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();

	private final Context appContext;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	/** A session for this app; a token saved by an earlier login makes it open at once. */
	public Session(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		accessToken = prefs().getString(KEY_TOKEN, "");
		state = accessToken.length() > 0 ? SessionState.OPENED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** A new active session starts with no helper callbacks: those of another application are gone. */
	public static void setActiveSession(Session session) {
		if (session != activeSession)
			helperCallbacks.clear();
		activeSession = session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	/** The token of the open session, "" when not logged in. */
	public final String getAccessToken() {
		return accessToken;
	}

	/** Logs the local account in (what the SDK's login screen would do); status callbacks get OPENED. */
	public final void openForRead(List<String> readPermissions) {
		if (isOpened())
			return;
		accessToken = "stub-" + UUID.randomUUID();
		prefs().edit().putString(KEY_TOKEN, accessToken).commit();
		setState(SessionState.OPENED);
	}

	/** Logs out and forgets the saved token; status callbacks get CLOSED. */
	public final void closeAndClearTokenInformation() {
		prefs().edit().remove(KEY_TOKEN).commit();
		accessToken = "";
		if (!isClosed())
			setState(SessionState.CLOSED);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	static void addHelperCallback(StatusCallback callback) {
		if (callback != null && !helperCallbacks.contains(callback))
			helperCallbacks.add(callback);
	}

	static void removeHelperCallback(StatusCallback callback) {
		helperCallbacks.remove(callback);
	}

	/** True when this session was made for the application of the given context. */
	boolean belongsTo(Context context) {
		return appContext == context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void setState(final SessionState newState) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<StatusCallback> all = new ArrayList<StatusCallback>(callbacks);
				if (activeSession == Session.this)
					for (StatusCallback c : helperCallbacks)
						if (!all.contains(c))
							all.add(c);
				for (StatusCallback c : all)
					c.call(Session.this, newState, null);
			}
		});
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", token:" + (accessToken.length() > 0 ? "ACCESS_TOKEN_REMOVED" : "null") + "}";
	}
}
