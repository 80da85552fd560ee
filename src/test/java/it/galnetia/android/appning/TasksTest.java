/*
 * Runs the app's server tasks and checks their results, each through an anonymous subclass that
 * supplies getJSon and records its outcome. onSuccess and onFailure write to the shared outcome
 * field, which run() waits on. Lists a task delivers in onSuccess are copied into the fields
 * found, messages and chats so the assertions can read them after run returns. The tests cover
 * registration and login with an MD5 password, the user data saved to Preferences, a radius search
 * filtered by gender, messages and the chat list between two accounts, and a stopped server.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import it.galnetia.android.appning.models.Chat;
import it.galnetia.android.appning.models.Message;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.tasks.GenericAsyncTask;
import it.galnetia.android.appning.tasks.GetChatListAsyncTask;
import it.galnetia.android.appning.tasks.GetCheckinByRadiusAsyncTask;
import it.galnetia.android.appning.tasks.GetMessageAsyncTask;
import it.galnetia.android.appning.tasks.GetUserInfoAsyncTask;
import it.galnetia.android.appning.tasks.LoginAsyncTask;
import it.galnetia.android.appning.tasks.RegisterAsyncTask;
import it.galnetia.android.appning.tasks.SetCheckinAsyncTask;
import it.galnetia.android.appning.tasks.SetMessageV2AsyncTask;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

/** The data layer: the app's own tasks, as the screens subclass them, against the server stand-in. */
public class TasksTest extends AppTestCase {

	/** What onSuccess / onFailure reported: null for success, else the failure message. */
	private String outcome;

	/**
	 * Sets outcome to a sentinel, runs the task, and waits up to 20 seconds for its background
	 * result. It then waits until a callback has replaced the sentinel, because onSuccess and
	 * onFailure run on the main thread in onPostExecute and may not have run yet when get()
	 * returns. Returns null on success or the message passed to onFailure.
	 */
	private String run(GenericAsyncTask task) throws Exception {
		outcome = "not finished";
		task.execute();
		task.get(20, TimeUnit.SECONDS);
		waitFor("onPostExecute", () -> !"not finished".equals(outcome));
		return outcome;
	}

	/**
	 * Builds a request whose "lingua" is "it", followed by the arguments read as key, value pairs.
	 * For example, json("email", "a@b") gives {"lingua":"it","email":"a@b"}. Checked
	 * JSONExceptions, and any error from a bad key or an odd argument count, come out as a
	 * RuntimeException.
	 */
	private static JSONObject json(Object... keyValues) {
		try {
			JSONObject o = new JSONObject().put("lingua", "it");
			for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
			return o;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null when the server accepts the email and password, otherwise the server's refusal
	 * message. The token is always the fixed "t".
	 */
	private String loginTask(String email, String password) throws Exception {
		return run(new LoginAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", email, "password", password, "token", "t"); }
		});
	}

	/**
	 * A successful call is what stores the account's id, email, nickname and credits in
	 * Preferences, as the first test checks.
	 */
	private String userInfo(String email) throws Exception {
		return run(new GetUserInfoAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", email); }
		});
	}

	@Test
	public void registerThenLoginWithTheMd5ThenTheUserInfoIsStored() throws Exception {
		// Registration stores the MD5 of the password, so below only the hash logs in and the
		// typed text is refused.
		String md5 = DataHelper.md5("segreta");
		RegisterAsyncTask register = new RegisterAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", "luca@example.com", "password", md5); }
		};
		assertNull(run(register));

		// the login screen tries the typed text first: refused with the server's message
		String refused = loginTask("luca@example.com", "segreta");
		assertTrue(refused, refused != null && !refused.isEmpty());
		assertNull(loginTask("luca@example.com", md5));

		assertNull(userInfo("luca@example.com"));
		assertEquals("luca@example.com", Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_EMAIL));
		// A new account has an empty nickname and "0" credits until its details are set.
		assertEquals("", Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_NICKNAME));
		assertEquals("0", Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_CREDITI));
		assertFalse(Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_ID).isEmpty());

		// an unknown account answers an empty array: the task fails
		assertNotEquals(null, userInfo("nobody@example.com"));
	}

	/**
	 * Filled by the radius task's onSuccess from its protected list field.
	 */
	private ArrayList<People> found;

	@Test
	public void aRadiusSearchFindsWhoIsInsideAndMatchesTheGender() throws Exception {
		account("me@example.com", "pw", "Me");
		String near = account("giulia@example.com", "pw", "Giulia");
		account("marco@example.com", "pw", "Marco");
		account("far@example.com", "pw", "Far");
		// Only Giulia and Far get gender F and a birth date. Marco, with none, is left out even
		// though he is within the radius.
		post("set_user_details.php", "email", "giulia@example.com", "sesso", "F", "nascita", "1990-05-01", "sesso_preferito", "E");
		post("set_user_details.php", "email", "far@example.com", "sesso", "F", "nascita", "1990-05-01", "sesso_preferito", "E");
		// about 300 m north, 300 m south, and 3 km north of the device
		post("set_checkin.php", "email", "giulia@example.com", "lat", "45.4669", "lng", "9.19");
		post("set_checkin.php", "email", "marco@example.com", "lat", "45.4615", "lng", "9.19");
		post("set_checkin.php", "email", "far@example.com", "lat", "45.4912", "lng", "9.19");

		assertNull(run(new SetCheckinAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", "me@example.com", "lat", String.valueOf(LAT), "lng", String.valueOf(LNG)); }
		}));
		// The radius is a tenth of Constants.RADIUS_1. Exactly one hit means it reaches Giulia at
		// about 300 m but not Far at about 3 km.
		assertNull(run(new GetCheckinByRadiusAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; found = list; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() {
				return json("email", "me@example.com", "lat", String.valueOf(LAT), "lng", String.valueOf(LNG),
						"radius", Constants.RADIUS_1 / 10, "sesso", "F", "age_start", 18, "age_end", 70);
			}
		}));
		assertEquals(1, found.size());
		assertEquals(near, found.get(0).getId());
		assertEquals(People.Gender.F, found.get(0).getSesso());
		// The distance must be within 10 m of 300, which allows for rounding of the coordinate
		// offsets.
		assertTrue(String.valueOf(found.get(0).getDistance()), Math.abs(found.get(0).getDistance() - 300) < 10);
	}

	private ArrayList<Message> messages;
	private ArrayList<Chat> chats;

	/**
	 * Running user info first puts this reader's account into Preferences before up to 50 messages
	 * with the other user are fetched. The test then shows that each message's direction is
	 * relative to the reader.
	 */
	private void readChat(String meEmail, String otherId) throws Exception {
		assertNull(userInfo(meEmail));
		assertNull(run(new GetMessageAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; messages = list; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", meEmail, "id_user_end", otherId, "number_rows", 50); }
		}));
	}

	@Test
	public void aMessageIsOutForTheSenderAndInForTheReceiverAndStartsAChat() throws Exception {
		String anna = account("anna@example.com", "pw", "Anna");
		String bruno = account("bruno@example.com", "pw", "Bruno");
		assertNull(run(new SetMessageV2AsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", "anna@example.com", "id_user_end", bruno, "type", "1", "txt", "Ciao Bruno"); }
		}));

		readChat("anna@example.com", bruno);
		assertEquals(1, messages.size());
		assertEquals("Ciao Bruno", messages.get(0).getMessage());
		assertEquals(Message.Direction.OUT, messages.get(0).getDirection());
		readChat("bruno@example.com", anna);
		assertEquals(Message.Direction.IN, messages.get(0).getDirection());

		// The chat list is asked for with an empty search text and must hold the single
		// conversation Anna started.
		assertNull(run(new GetChatListAsyncTask(ctx()) {
			protected void onSuccess() { outcome = null; chats = list; }
			protected void onFailure(String msg) { outcome = msg; }
			protected JSONObject getJSon() { return json("email", "bruno@example.com", "text", ""); }
		}));
		assertEquals(1, chats.size());
		assertEquals(anna, chats.get(0).getPeople().getId());
		assertEquals("Anna", chats.get(0).getPeople().getNickname());
		assertFalse(chats.get(0).isBomba());
		assertFalse(chats.get(0).getPeople().isPreferito());
	}

	@Test
	public void aNetworkFailureReachesOnFailureWithTheGenericMessage() throws Exception {
		// With the server stopped the connection fails, and the task reports the app's
		// generic_error string rather than a network message.
		server.stop();
		assertEquals(ctx().getString(R.string.generic_error), loginTask("anna@example.com", "pw"));
	}
}
