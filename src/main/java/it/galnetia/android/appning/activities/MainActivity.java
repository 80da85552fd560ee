/*
 * Decides how the user is signed in before the main app opens, then launches
 * AppningSlideMainActivity. onCreate shows either a splash fragment or, when started with a CALLER
 * extra, the login fragment, which also disables automatic re-login. Each onResume first requires
 * both GPS and network location providers, and shows a dialog if either is off. Otherwise, 2000 ms
 * later, it tries an open Facebook session, then a saved session file, and falls back to the login
 * screen. Both sign-in paths store the current user email in preferences and then fetch user info,
 * whose success starts the app. The logInProgress flag is shared by the delayed check and the
 * Facebook status callback, so whichever sets it first blocks the other.
 */
package it.galnetia.android.appning.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.fragments.LoginFragment;
import it.galnetia.android.appning.fragments.SplashScreenFragment;
import it.galnetia.android.appning.tasks.GetUserInfoAsyncTask;
import it.galnetia.android.appning.tasks.LoginAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Keys for the maps passed between sign-in steps: readUserProfile fills the FACEBOOK_ keys and
	 * rePrepareLogin fills USER_EMAIL and USER_PASSWORD; reLoginFacebook reads only
	 * FACEBOOK_EMAIL.
	 */
	private enum TaskParam {
		FACEBOOK_TOKEN, FACEBOOK_USER_ID, FACEBOOK_EMAIL, USER_EMAIL, USER_PASSWORD
	};

	private Context ctx;

	/**
	 * Set through setFragmentState and carried across instance-state saves under the key
	 * "mContent"; when it is null nothing is saved.
	 */
	private Fragment mContent;
	private UiLifecycleHelper uiHelper;

	/**
	 * Only ever set to true in this class, so once any path starts, neither onResume nor the
	 * session callback starts another.
	 */
	private boolean logInProgress;
	/**
	 * Copied from the saved file's not_id by rePrepareLogin and sent as the token field when login
	 * builds its request.
	 */
	private String NOTIFICATION_REG_ID;
	/**
	 * True when the activity was started with a CALLER extra; onResume then never schedules the
	 * automatic session check.
	 */
	private boolean loggedOut;
	private Handler handler = new Handler(); // runs the session check of onResume; emptied in onPause

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		Crashlytics.start(this);
		setTheme(R.style.Theme_Sherlock);
		setContentView(R.layout.activity_main);
		ctx = getApplicationContext();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().hide();
		LogManager.warn("MainActivity On Create");

		// Any non-null CALLER value selects the login screen. Without it the splash stays up until
		// onResume's delayed check picks the next screen.
		if (extras != null && extras.getString(Constants.IntentExtras.CALLER.name()) != null) {
			checkLogonStatus();
			loggedOut = true;
		} else {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new SplashScreenFragment())
					.commit();
		}

		// The callback field is an instance initializer, so it is already set here; uiHelper gets
		// every lifecycle event below and reports session changes to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mContent != null)
			getSupportFragmentManager().putFragment(outState, "mContent",
					mContent);

		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mContent = getSupportFragmentManager().getFragment(savedInstanceState,
				"mContent");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);

	}

	private void checkLogonStatus() {
		logInProgress = true; // the login screen logs in (Facebook too) from here on
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new LoginFragment()).commit();
	}

	public void setFragmentState(Fragment f) {
		mContent = f;
	}

	public Fragment getFragmentState() {
		return mContent;
	}

	/**
	 * Returns null only when both providers report enabled. An exception from isProviderEnabled
	 * leaves that flag false, so it counts as disabled; for example GPS on and network off gives
	 * true and false and a builder is returned. The positive button opens location settings and
	 * the negative one finishes the activity.
	 */
	private AlertDialog.Builder checkLocationServices() {
		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;
		AlertDialog.Builder builder = null;
		if (lm == null)
			lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (!gps_enabled || !network_enabled) {
			// notify user
			builder = new AlertDialog.Builder(this);
			builder.setMessage("appNing ha bisogno di GPS e Google Location services per continuare.");
			builder.setPositiveButton("Attivare",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface paramDialogInterface,
								int paramInt) {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);

						}
					});
			builder.setNegativeButton("Piu tardi",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface paramDialogInterface,
								int paramInt) {
							finish();
						}
					});

		}
		return builder;

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogManager.warn("MainActivity onResume");
		// Returning from location settings calls onResume again, so the check repeats until both
		// providers are on; only then can the session check be scheduled.
		AlertDialog.Builder dialog = checkLocationServices();
		if (dialog != null) {
			dialog.show();
		} else {
			if (!loggedOut) {
				if (!logInProgress)
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// The session file is read even when a Facebook session is open, but
							// the open session takes priority.
							JSONObject jsSession = checkAppningSession();
							Session session = Session.getActiveSession();
							if (session != null && session.isOpened()) {
								logInProgress = true;
								LogManager.warn("Login in progress");
								readUserProfile(session);
							} else if (jsSession != null) {
								logInProgress = true;
								try {
									// The file must hold strings under email, passwd and not_id; a
									// missing key throws JSONException, which is printed, while
									// logInProgress stays true and the screen does not change.
									rePrepareLogin(jsSession.getString("email")
											.toString(), jsSession.getString(
											"passwd").toString(), jsSession
											.getString("not_id").toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else if (!loggedOut)
								checkLogonStatus();
						}
					}, 2000);
			}
		}
		uiHelper.onResume();
	}

	/**
	 * The id goes into the field before login runs because the task's getJSon reads the field when
	 * it builds the request.
	 */
	private void rePrepareLogin(String email, String passwd,
			String NOTIFICATION_REG_ID) {
		HashMap<TaskParam, String> params = new HashMap<TaskParam, String>();
		params.put(TaskParam.USER_EMAIL, email);
		LogManager.warn("relog password");
		params.put(TaskParam.USER_PASSWORD, passwd);
		this.NOTIFICATION_REG_ID = NOTIFICATION_REG_ID;
		login(params);
	}

	/**
	 * On success the email is stored as the current user before getUserInfo, which sends that
	 * stored value. The request body carries the language "it", email, password and notification
	 * token.
	 */
	private void login(final HashMap<TaskParam, String> params) {

		LoginAsyncTask task = new LoginAsyncTask(ctx) {

			@Override
			protected void onSuccess() {
				Preferences
						.savePreferences(ctx,
								Preferences.Preference.CURRENT_USER_EMAIL,
								params.get(TaskParam.USER_EMAIL));
				getUserInfo();

			}

			@Override
			protected void onFailure(String msg) {
				Commons.showToastLongMessage(ctx, msg);
				checkLogonStatus(); // a refused saved session: the user logs in again
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();

				try {

					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(Constants.JSONParameter.EMAIL.getName(),
							params.get(TaskParam.USER_EMAIL));
					jobj.put(Constants.JSONParameter.PASSWORD.getName(),
							params.get(TaskParam.USER_PASSWORD));
					jobj.put(Constants.JSONParameter.TOKEN.getName(), NOTIFICATION_REG_ID);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return jobj;
			}
		};

		// On API 11 and later the task runs on the shared thread pool; on earlier versions it uses
		// plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

	}

	/**
	 * Reads the whole private file, joining lines with no separator, and parses it as JSON.
	 * Returns the object only when "email" is non-empty: {"email":""}, a missing file, a missing
	 * email key or any read or parse error all give null.
	 */
	private JSONObject checkAppningSession() {
		JSONObject json = null;
		File jsSession = getBaseContext().getFileStreamPath(
				"appning_session.json");
		if (jsSession.exists()) {
			StringBuilder sb = new StringBuilder();
			BufferedReader bufferedReader;
			try {
				FileInputStream in = openFileInput("appning_session.json");
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				bufferedReader = new BufferedReader(inputStreamReader);

				String line;

				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				bufferedReader.close();
				json = new JSONObject(sb.toString());
				if (json.getString("email").toString().length() > 0) {
					return json;
				} else
					return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	/**
	 * Issues an asynchronous profile request for the session's user. When a user comes back, the
	 * email param falls back to the user id if the profile has no email property. A null user is
	 * only logged, and logInProgress stays true.
	 */
	private void readUserProfile(final Session session) {

		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {

							LogManager.debug("Logged in...");
							LogManager.debug("user fname:"
									+ user.getFirstName());
							LogManager.debug("user lname:" + user.getLastName());
							LogManager.debug("user id:" + user.getId());
							LogManager.debug("user username:"
									+ user.getUsername());
							LogManager.debug("user email:"
									+ user.getProperty("email"));

							HashMap<TaskParam, String> params = new HashMap<TaskParam, String>();
							params.put(TaskParam.FACEBOOK_TOKEN, session
									.getAccessToken());
							if (user.getProperty("email") != null) {
								params.put(TaskParam.FACEBOOK_EMAIL, user
										.getProperty("email").toString());
							} else
								params.put(TaskParam.FACEBOOK_EMAIL,
										user.getId());
							params.put(TaskParam.FACEBOOK_USER_ID, user.getId());
							reLoginFacebook(params);
						} else {
							LogManager.debug("-Logged out...");

						}
					}
				});

		Request.executeBatchAsync(request);
	}

	/**
	 * Only FACEBOOK_EMAIL is used; storing it as the current user email is what getUserInfo then
	 * sends to the server.
	 */
	private void reLoginFacebook(HashMap<TaskParam, String> params) {
		LogManager.warn(
				"Hopefully my email " + params.get(TaskParam.FACEBOOK_EMAIL));
		Preferences.savePreferences(ctx,
				Preferences.Preference.CURRENT_USER_EMAIL,
				params.get(TaskParam.FACEBOOK_EMAIL));
		getUserInfo();

	}

	/**
	 * The request sends the language and the stored current user email, so callers must save that
	 * preference first. Success opens the app; failure only shows a toast and leaves the current
	 * screen in place.
	 */
	private void getUserInfo() {
		GetUserInfoAsyncTask task = new GetUserInfoAsyncTask(ctx) {

			@Override
			protected void onSuccess() {
				startApplication();
			}

			@Override
			protected void onFailure(String msg) {
				Commons.showToastLongMessage(ctx, msg);

			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();

				try {

					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences
							.readStringPreference(ctx,
									Preferences.Preference.CURRENT_USER_EMAIL));

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return jobj;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

	}

	private void startApplication() {
		Intent i = new Intent(MainActivity.this,
				AppningSlideMainActivity.class);
		// finish() follows, so this activity leaves the back stack once the main app starts.
		i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	// This is method implementation of Session.StatusCallback interface
	Session.StatusCallback callback = new Session.StatusCallback() {

		// Runs on Facebook session state changes reported through uiHelper; it reads the profile
		// only for an opened session when no sign-in is already running, setting the shared flag
		// first.
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			LogManager.warn("Facebook callback main activity");
			if (session != null && session.isOpened()) {
				if (!logInProgress) {
					logInProgress = true;
					LogManager.warn("Session is not null! main activity callback!");
					readUserProfile(session);
				}
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null); // onResume posts the session check again

		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		uiHelper.onDestroy();
	}

}
