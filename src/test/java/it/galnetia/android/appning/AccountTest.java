/*
 * Robolectric tests of the account flows, driven through the real screens against the in-process
 * server that AppTestCase starts: email login, registration, password retrieval, nickname choice,
 * social login, saved session, logout and account deletion. Each test seeds accounts by posting
 * straight to the server, types into fields and taps buttons, then runs the main looper until a
 * toast or view shows up. Results are checked on screen and on the server, and through the session
 * file and preferences. The private helpers at the end read strings, the last toast and the
 * session file, and press a dialog's positive button.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

public class AccountTest extends AppTestCase {

	@Test
	public void emailLoginChecksTheFormThenLoadsTheUserAndAsksForANickname() throws Exception {
		// No nickname, so a good login ends on the nickname screen instead of the main screen; the
		// returned id is the server's.
		String id = account("bea@example.com", "Caffè-latte1", null);
		MainActivity main = launch();
		type(main, R.id.logon_email, "bea@example");
		type(main, R.id.logon_password, "segreta");
		click(main, R.id.btn_accedi);
		// Form errors are read right after the click with no wait, so these checks run before
		// anything reaches the network.
		assertEquals(str(R.string.key_email_correct), toast());
		type(main, R.id.logon_email, "bea@example.com");
		type(main, R.id.logon_password, "");
		click(main, R.id.btn_accedi);
		assertEquals(str(R.string.logon_password_error), toast());
		assertNull("nothing posted", ShadowDialog.getLatestDialog());

		type(main, R.id.logon_password, "Caffè-latte9");	// differs only after the accented letter
		click(main, R.id.btn_accedi);
		waitForToast("Email o password errati");
		// A refused login must leave no session file behind.
		assertFalse(session().exists());

		type(main, R.id.logon_password, "Caffè-latte1");
		click(main, R.id.btn_accedi);
		waitFor("nickname screen", () -> main.findViewById(R.id.choose_nickname) != null);
		// The saved session keeps the email and the md5 of the password, never the typed text.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(session().toPath())));
		assertEquals("bea@example.com", saved.getString("email"));
		assertEquals(DataHelper.md5("Caffè-latte1"), saved.getString("passwd"));
		// The server id from account() must become the current user.
		assertEquals(id, Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_ID));
	}

	@Test
	public void aPasswordTheServerKeepsAsTypedLogsInAfterAMistypeAndIsSavedInItsMd5Form() throws Exception {
		post("set_new_user.php", "email", "lia@example.com", "password", "la \"mia\" pw");	// the server keeps this password as typed
		MainActivity main = launch();
		type(main, R.id.logon_email, "lia@example.com");
		// The same password without its quotes is refused, so the typed text is compared exactly.
		type(main, R.id.logon_password, "la mia pw");
		click(main, R.id.btn_accedi);
		waitForToast("Email o password errati");
		type(main, R.id.logon_password, "la \"mia\" pw");
		click(main, R.id.btn_accedi);
		waitFor("nickname screen", () -> main.findViewById(R.id.choose_nickname) != null);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(session().toPath())));
		assertEquals("lia@example.com", saved.getString("email"));
		// Even though the server stored this password as typed, the session keeps its md5.
		assertEquals(DataHelper.md5("la \"mia\" pw"), saved.getString("passwd"));
	}

	@Test
	public void registerChecksTheFormAndCreatesTheAccountAfterTheTerms() throws Exception {
		MainActivity main = launch();
		click(main, R.id.btn_registra);
		waitFor("register screen", () -> main.findViewById(R.id.register_email) != null);
		// Each row holds email, password, repeated password and the expected toast; the rows cover
		// a bad email, an empty password and two passwords that differ.
		String[][] cases = { { "carlo@", "pw", "pw", str(R.string.key_email_correct) },
				{ "carlo@example.com", "", "", str(R.string.register_password_error) },
				{ "carlo@example.com", "pw1", "pw2", str(R.string.key_pass_notsame) } };
		for (String[] c : cases) {
			type(main, R.id.register_email, c[0]);
			type(main, R.id.register_password, c[1]);
			type(main, R.id.register_password_re, c[2]);
			click(main, R.id.btn_registra);
			assertEquals(c[3], toast());
			// No terms dialog means a failed check stops the flow before the terms are shown.
			assertNull("no terms dialog", ShadowAlertDialog.getLatestAlertDialog());
		}
		type(main, R.id.register_password, "mia pw");
		type(main, R.id.register_password_re, "mia pw");
		click(main, R.id.btn_registra);
		// The account is created only after the terms are accepted.
		accept();
		waitForToast(str(R.string.register_complete));
		// Logging in on the server with the md5 proves the screen sends the md5 of the password.
		assertEquals("OK", post("set_login.php", "email", "carlo@example.com", "password", DataHelper.md5("mia pw")).getString("result"));

		// Same fields again: the server refuses the second account for that email.
		click(main, R.id.btn_registra);
		accept();
		waitForToast("Email già registrata");
	}

	@Test
	public void retrievePasswordGivesANewPasswordThatLogsIn() throws Exception {
		account("dora@example.com", "vecchia", "Dora");
		MainActivity main = launch();
		click(main, R.id.btn_recupera_password);
		waitFor("retrieve screen", () -> main.findViewById(R.id.retrieve_pwd_email) != null);
		// An email with no domain fails the format check before any request.
		type(main, R.id.retrieve_pwd_email, "dora");
		click(main, R.id.btn_recupera);
		assertEquals(str(R.string.key_email_correct), toast());
		type(main, R.id.retrieve_pwd_email, "nessuno@example.com");
		click(main, R.id.btn_recupera);
		waitForToast("Email non registrata");

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// The new password reaches the test only through standard output, which is captured here
		// and restored in finally so later output is not swallowed.
		System.setOut(new PrintStream(console, true));
		try {
			type(main, R.id.retrieve_pwd_email, "dora@example.com");
			click(main, R.id.btn_recupera);
			waitForToast(str(R.string.retrieve_password_complete));
		} finally {
			System.setOut(out);
		}
		// \S+ takes the password up to the first whitespace after the prefix.
		Matcher m = Pattern.compile("new password for dora@example.com: (\\S+)").matcher(console.toString());
		assertTrue(console.toString(), m.find());
		// Back on the login screen; login(main, ...) succeeds only if the main screen starts,
		// which needs this account's nickname.
		click(main, R.id.btn_logon);
		login(main, "dora@example.com", m.group(1));
	}

	@Test
	public void aPasswordWhoseMd5BeginsWithAZeroLogsIn() throws Exception {
		// the server keeps the standard md5 of "segreta2", 32 hex digits, as for a new password
		post("set_new_user.php", "email", "ugo@example.com", "password", "0419b7f34d7412ed63c6ff5dc84daf65");
		post("set_nickname.php", "email", "ugo@example.com", "nickname", "Ugo");
		// This login passes only if the md5 the app computes from the typed password matches the
		// stored 32-digit value.
		login("ugo@example.com", "segreta2");
	}

	@Test
	public void leavingTheSplashScreenAtOnceAndComingBackShowsTheLoginScreen() {
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		// Leaves the splash while it is still waiting; the 3 s idle below then runs past its delay
		// while the screen is stopped.
		start.pause().stop().saveInstanceState(new Bundle());	// within the splash's 2 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// On return the login screen must still appear.
		start.restart().resume();
		waitFor("login screen", () -> start.get().findViewById(R.id.btn_accedi) != null);
	}

	@Test
	public void chooseNicknameSavesItAndOpensTheMainScreen() throws Exception {
		account("elio@example.com", "segreta", null);
		account("zeno@example.com", "segreta", "Zeno");
		MainActivity main = launch();
		type(main, R.id.logon_email, "elio@example.com");
		type(main, R.id.logon_password, "segreta");
		click(main, R.id.btn_accedi);
		waitFor("nickname screen", () -> main.findViewById(R.id.choose_nickname) != null);
		EditText nick = (EditText) view(main, R.id.choose_nickname);
		nick.setText("El");
		// A two-letter nickname shows an error and disables saving.
		assertTrue(nick.getError() != null);
		assertFalse(view(main, R.id.btn_save).isEnabled());
		// Differs from the taken nickname only in case: the field accepts it, but the server
		// refuses it, as the toast below shows.
		nick.setText("zeno");
		assertNull(nick.getError());
		click(main, R.id.btn_save);
		waitForToast("Nickname già in uso");
		assertTrue("still choosing", nick.isShown());
		nick.setText("Elio");
		click(main, R.id.btn_save);
		next(main, AppningSlideMainActivity.class);
		// The chosen nickname must be saved both on the server and in the preferences.
		assertEquals("Elio", post("get_user_info.php", "email", "elio@example.com").getJSONArray("array").getJSONObject(0).getString("nickname"));
		assertEquals("Elio", Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_NICKNAME));
	}

	@Test
	public void facebookLoginCreatesTheAccountAndAsksForANickname() throws Exception {
		MainActivity main = launch();
		click(main, R.id.btn_facebook_login);
		// Accepts the dialog the social login shows; the server then holds an account for the user
		// it returned.
		accept();
		waitFor("nickname screen", () -> main.findViewById(R.id.choose_nickname) != null);
		JSONObject user = post("get_user_info.php", "email", "fb.user@example.com").getJSONArray("array").getJSONObject(0);
		assertEquals(user.getString("id"), Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_ID));
		// The account has no nickname yet, so no toast and no further screen are expected.
		assertEquals("no error shown", 0, ShadowToast.shownToastCount());
		assertNull("the login screen alone goes on", shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void aSavedSessionLogsInByItself() throws Exception {
		account("fede@example.com", "segreta", "Fede");
		login("fede@example.com", "segreta");
		// A new launch with the saved session reaches the main screen without typing.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(again, AppningSlideMainActivity.class);
		assertEquals("Fede", Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_NICKNAME));
	}

	@Test
	public void logoutForgetsTheSessionAndShowsTheLoginScreen() throws Exception {
		account("gino@example.com", "segreta", "Gino");
		AppningSlideMainActivity app = login("gino@example.com", "segreta");
		assertTrue(session().exists());
		offline(() -> click(app, R.id.left_menu_button_11));	// a logout that fails is tried again
		click(app, R.id.left_menu_button_11); // the app leaves only on the server's OK to set_logout
		MainActivity main = next(app, MainActivity.class);
		waitFor("login screen", () -> main.findViewById(R.id.btn_accedi) != null);
		assertFalse(session().exists());
		// The login field comes back filled with the last email used.
		assertEquals("gino@example.com", text(main, R.id.logon_email));	// the email last used
	}

	@Test
	public void aSavedSessionThatTheServerRefusesShowsTheLoginScreen() throws Exception {
		account("fede@example.com", "segreta", "Fede");
		login("fede@example.com", "segreta");
		post("set_new_pass.php", "email", "fede@example.com");	// as another phone asking for one would
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The saved md5 no longer matches the server's password, so the refusal toast shows and
		// then the login screen.
		waitForToast("Email o password errati");
		waitFor("login screen", () -> again.findViewById(R.id.btn_accedi) != null);
	}

	@Test
	public void deleteAccountRemovesItOnTheServer() throws Exception {
		account("ivo@example.com", "segreta", "Ivo");
		AppningSlideMainActivity app = login("ivo@example.com", "segreta");
		// This menu entry opens the profile edit screen, where the delete button lives.
		click(app, R.id.left_menu_button_3);
		waitFor("profile edit screen", () -> app.findViewById(R.id.delete_account_btn) != null);
		click(app, R.id.delete_account_btn);
		accept();
		MainActivity main = next(app, MainActivity.class);
		waitFor("login screen", () -> main.findViewById(R.id.btn_accedi) != null);
		// An empty user array means the account is gone from the server.
		assertEquals(0, post("get_user_info.php", "email", "ivo@example.com").getJSONArray("array").length());
	}

	private static String str(int id) {
		return ctx().getString(id);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static File session() {
		// The session file sits in the app's private files directory; tests check it exists or
		// read it as JSON.
		return ctx().getFileStreamPath("appning_session.json");
	}

	/** Presses the positive button of the dialog on screen (terms, confirmation). */
	private static void accept() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test when no dialog is showing to accept.
		assertTrue("dialog shown", d != null && d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dismissal so the caller's next wait sees what the button started.
		waitFor("dialog closed", () -> !d.isShowing());
	}
}
