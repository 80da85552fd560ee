package it.galnetia.android.appning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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

	@Before
	public void startServerAndDevice() {
		server = StubServer.start(0);
		String base = "http://127.0.0.1:" + server.getPort();
		Constants.END_POINT_PATH = base + "/appning/ws-appning";
		Constants.FOURSQUARE_API_CHECKIN_PATTERN = base + "/v2/venues/search?ll=%s,%sf&intent=browse&radius=500&v=20130904";
		placeDevice(LAT, LNG);
	}

	@After
	public void stopServer() {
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
		waitFor(type.getSimpleName() + " started", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in through the login screen with an account that has a nickname; the main screen. */
	protected static AppningSlideMainActivity login(String email, String password) {
		MainActivity main = launch();
		type(main, R.id.logon_email, email);
		type(main, R.id.logon_password, password);
		click(main, R.id.btn_accedi);
		return next(main, AppningSlideMainActivity.class);
	}
}
