// Stand-in for the Facebook SDK 3 Request: only /me, answered on the main thread with the local account (system properties facebook.stub.*).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Settings of the local account, read when /me is answered. An empty email leaves "email" out. */
	public static final String PROP_ID = "facebook.stub.id";
	public static final String PROP_EMAIL = "facebook.stub.email";
	public static final String PROP_FIRST_NAME = "facebook.stub.first_name";
	public static final String PROP_LAST_NAME = "facebook.stub.last_name";
	public static final String PROP_USERNAME = "facebook.stub.username";

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static void executeBatchAsync(final Request... requests) {
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request r : requests)
			main.post(new Runnable() {
				@Override
				public void run() {
					r.answer();
				}
			});
	}

	/**
	 * Builds the user from system properties with built-in defaults, where the SDK queries the
	 * Graph API over the network. A session that is not open gets a null user and an error
	 * response.
	 */
	private void answer() {
		GraphUser user = null;
		Response response;
		if (session != null && session.isOpened()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", System.getProperty(PROP_ID, "100000000000001"));
			String first = System.getProperty(PROP_FIRST_NAME, "Facebook");
			String last = System.getProperty(PROP_LAST_NAME, "User");
			m.put("first_name", first);
			m.put("last_name", last);
			m.put("name", first + " " + last);
			m.put("username", System.getProperty(PROP_USERNAME, "fb.user"));
			String email = System.getProperty(PROP_EMAIL, "fb.user@example.com");
			if (email.length() > 0)
				m.put("email", email);
			user = new User(m);
			response = new Response(user.toString(), null);
		} else {
			response = new Response(null, "An active access token must be used to query information about the current user.");
		}
		if (callback != null)
			callback.onCompleted(user, response);
	}

	private static class User implements GraphUser {
		private final Map<String, Object> map;

		User(Map<String, Object> map) {
			this.map = Collections.unmodifiableMap(map);
		}

		public String getId() {
			return (String) map.get("id");
		}

		public String getFirstName() {
			return (String) map.get("first_name");
		}

		public String getLastName() {
			return (String) map.get("last_name");
		}

		public String getUsername() {
			return (String) map.get("username");
		}

		public Object getProperty(String name) {
			return map.get(name);
		}

		public Map<String, Object> asMap() {
			return map;
		}

		@Override
		public String toString() {
			return "GraphUser" + map;
		}
	}
}
