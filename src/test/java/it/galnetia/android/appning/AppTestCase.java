package it.galnetia.android.appning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.Net;
import stubs.server.StubServer;

/**
 * Base of the app's tests: the server stand-in in-process on a free port, the app's two endpoint
 * settings pointed at it, and the device placed in Milan with both location providers on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

	public static final double LAT = 45.4642, LNG = 9.1900;

	protected StubServer server;

	/** The app's screens now resumed: the test's end pauses them, as when the user leaves the app, so their refresh timers stop. */
	private final List<Activity> resumed = new ArrayList<>();

	@Before
	public void startServerAndDevice() {
		server = StubServer.start(0);
		String base = "http://127.0.0.1:" + server.getPort();
		Constants.END_POINT_PATH = base + "/appning/ws-appning";
		Constants.FOURSQUARE_API_CHECKIN_PATTERN = base + "/v2/venues/search?ll=%s,%sf&intent=browse&radius=500&v=20130904";
		placeDevice(LAT, LNG);
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) { resumed.add(a); }
			public void onActivityPaused(Activity a) { resumed.remove(a); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** Once the app's running tasks end here (else they fail in the next test and show their error there). */
	@After
	public void stopServer() {
		for (Activity a : new ArrayList<>(resumed))
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the app's tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		server.stop();
	}

	protected static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void placeDevice(double lat, double lng) {
		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
	}

	/** Posts straight to the server stand-in, as the app's tasks do; key/value pairs. */
	protected static JSONObject post(String endpoint, Object... keyValues) throws Exception {
		JSONObject body = new JSONObject();
		body.put("lingua", "it");
		for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
		String res = Net.makeHTTPPostRequest(null, Constants.END_POINT_PATH + "/" + endpoint, body);
		return res.trim().startsWith("[") ? new JSONObject().put("array", new org.json.JSONArray(res)) : new JSONObject(res);
	}

	/** An account as the register screen makes it (md5 of the password), with a nickname. */
	protected static String account(String email, String password, String nickname) throws Exception {
		post("set_new_user.php", "email", email, "password", DataHelper.md5(password));
		if (nickname != null) post("set_nickname.php", "email", email, "nickname", nickname);
		return post("get_user_info.php", "email", email).getJSONArray("array").getJSONObject(0).getString("id");
	}

	/** Runs the main looper (with its clock) until cond holds, or fails after a while. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs step with the network down, until the app's tasks have failed; then the network is back. */
	protected static void offline(Runnable step) {
		String live = Constants.END_POINT_PATH;
		Constants.END_POINT_PATH = "http://127.0.0.1:1";
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = tasks.getCompletedTaskCount();
		step.run();
		waitFor("the app's tasks to fail", () -> tasks.getCompletedTaskCount() > done && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		Constants.END_POINT_PATH = live;
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static View view(Activity a, int id) {
		return a.findViewById(id);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		assertTrue("click " + a.getResources().getResourceEntryName(id), a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as its launcher does and waits for the login screen. */
	protected static MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("login screen", () -> main.findViewById(R.id.btn_accedi) != null);
		return main;
	}

	/** The activity that a' started last, built and shown as Android would. */
	protected static <T extends Activity> T next(Activity a, Class<T> type) {
		return started(a, type).get();
	}

	/** As next, with the activity's controller, for its lifecycle (stop and start, recreate). */
	protected static <T extends Activity> ActivityController<T> started(Activity a, Class<T> type) {
		waitFor(type.getSimpleName() + " started", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Logs in through the login screen with an account that has a nickname; the main screen. The login
	 * screen is then destroyed, as Android does once it finishes (else its Facebook callback goes on).
	 */
	protected static AppningSlideMainActivity login(String email, String password) {
		return mainScreen(email, password).get();
	}

	/** Logs in on the login screen of main, once it shows; the main screen. */
	protected static AppningSlideMainActivity login(MainActivity main, String email, String password) {
		signIn(main, email, password);
		return next(main, AppningSlideMainActivity.class);
	}

	/** As login, but the main screen comes with its controller, for its lifecycle (stop and start, recreate). */
	protected static ActivityController<AppningSlideMainActivity> mainScreen(String email, String password) {
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		signIn(start.get(), email, password);
		ActivityController<AppningSlideMainActivity> app = started(start.get(), AppningSlideMainActivity.class);
		start.pause().stop().destroy();
		return app;
	}

	/** Types the account on the login screen of main, once it shows, and taps the login button. */
	private static void signIn(MainActivity main, String email, String password) {
		waitFor("login screen", () -> main.findViewById(R.id.btn_accedi) != null);
		type(main, R.id.logon_email, email);
		type(main, R.id.logon_password, password);
		click(main, R.id.btn_accedi);
	}

	/** The fragment in the main screen's content frame. */
	protected static Fragment screen(AppningSlideMainActivity app) {
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The row at position, as the list (or grid) lays it out on the device's screen. */
	protected static View row(AdapterView<?> list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A tap on the row at position that the list (or grid) shows. */
	protected static void tap(AdapterView<?> list, int position) {
		assertTrue(list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up half-way down a laid-out text view: on its right drawable, or else on its text. */
	protected static void touch(View v, boolean drawable) {
		waitFor("layout", () -> v.getWidth() > 0);
		float x = drawable ? v.getWidth() - v.getPaddingRight() - ((TextView) v).getCompoundDrawables()[2].getBounds().width() / 2 : 5;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small PNG uploaded to the endpoint for that account, as the app's own upload does. */
	protected static void upload(String endpoint, String email) throws Exception {
		File f = new File(ctx().getCacheDir(), "upload.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		HashMap<String, String> params = new HashMap<>();
		params.put("lingua", "it");
		params.put("email", email);
		Net.makeHTTPPostMultiPartUploadRequest(null, Constants.END_POINT_PATH + "/" + endpoint, f.getPath(), params);
	}

	/** Another user with details, checked in dLat north of the device (at a venue when given); the id. */
	protected static String other(String email, String nick, String sex, String born, String likes, double dLat, String venue) throws Exception {
		String id = account(email, "segreta", nick);
		post("set_user_details.php", "email", email, "sesso", sex, "nascita", born, "sesso_preferito", likes);
		post("set_checkin.php", "email", email, "lat", String.valueOf(LAT + dLat), "lng", String.valueOf(LNG), "id_locale_fsq", venue);
		return id;
	}

	/** The chats of an account on the server. */
	protected static JSONArray chats(String email) {
		try {
			return post("get_chat_list1.php", "email", email, "text", "").getJSONArray("array");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The list of that id once it holds count rows, its footers left aside. */
	protected static ListView rows(Activity app, int id, int count) {
		waitFor(count + " rows", () -> {
			ListView lv = (ListView) app.findViewById(id);
			return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == count;
		});
		return (ListView) app.findViewById(id);
	}
}
