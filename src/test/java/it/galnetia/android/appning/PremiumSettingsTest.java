/*
 * Robolectric tests that drive the main activity through its premium screen, store, invites,
 * search settings, credits page and back key, checking both the screen and what the server
 * reports. Each test starts with enter, which creates and logs in an account and waits for its
 * premium data, and moves between screens with menu. status reads the server's premium record for
 * an email, so an assert can compare it with the screen. Dialog and key helpers idle the main
 * looper after acting, so posted work and toasts are done before the asserts run.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.PaidBilling;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.PlayStoreActivity;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

public class PremiumSettingsTest extends AppTestCase {

	/**
	 * Runs after every test so that a test which turned paid billing on does not leave it on for
	 * the next one.
	 */
	@After
	public void unpaid() {
		PaidBilling.set(false);
	}

	@Test
	public void premium24hTakesOneCoinOnTheServerAndTheScreenKeepsWorking() throws Exception {
		AppningSlideMainActivity app = enter("pia@example.com", "Pia", 2);
		menu(app, R.id.left_menu_button_8);
		assertEquals("Utente standard", text(app, R.id.premium_image_text_type));
		assertEquals("2", text(app, R.id.premium_text_coin_current));

		click(app, R.id.premium_btn_premium24h);
		waitForToast("Ora sei Premium per 24 ore!");
		assertEquals("1", text(app, R.id.premium_text_coin_current));
		JSONObject status = status("pia@example.com");
		assertEquals("1", status.getString("coins"));
		assertEquals("1", status.getString("is_premium"));
		assertEquals("0", status.getString("is_always_premium"));

		// Going to another entry and back rebuilds the premium screen, so the type text and the
		// hidden 24-hour button must come from the stored status, not from the click.
		menu(app, R.id.left_menu_button_10);
		menu(app, R.id.left_menu_button_8);
		assertEquals("Premium per 24 ore", text(app, R.id.premium_image_text_type));
		assertEquals("1", text(app, R.id.premium_text_coin_current));
		assertEquals(View.GONE, view(app, R.id.premium_btn_premium24h).getVisibility());
	}

	@Test
	public void theStoreCreditsOnlyPaidPurchases() throws Exception {
		AppningSlideMainActivity app = enter("sara@example.com", "Sara", 0);
		menu(app, R.id.left_menu_button_8);
		assertEquals("0", text(app, R.id.premium_text_coin_current));
		click(app, R.id.premium_btn_premium24h);
		waitForToast("Non hai abbastanza crediti");
		assertEquals("0", status("sara@example.com").getString("is_premium"));

		click(app, R.id.premium_add_button);
		PlayStoreActivity store = next(app, PlayStoreActivity.class);
		ListView packs = (ListView) view(store, R.id.store_list);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < packs.getAdapter().getCount(); i++) labels.add(packs.getAdapter().getItem(i).toString());
		// The store must list exactly these four packs, in this order, so index 1 is the 5-credit
		// pack and index 3 is lifetime premium.
		assertEquals(Arrays.asList("1 credito", "5 crediti", "10 crediti", "Premium per sempre"), labels);

		// Billing is still unpaid, so the purchase fails and the same message must appear both as
		// a toast and in the store's message view.
		tap(packs, 1);
		waitForToast("Pagamento non riuscito: nessun credito è stato aggiunto");
		assertEquals("Pagamento non riuscito: nessun credito è stato aggiunto", text(store, R.id.store_message));
		tap(packs, 3);
		// Three toasts in all: the refused 24-hour purchase, then one for each failed pack, so the
		// second failure must toast too while the server stays unchanged.
		assertEquals(3, ShadowToast.shownToastCount());
		JSONObject status = status("sara@example.com");
		assertEquals("0", status.getString("coins"));
		assertEquals("0", status.getString("is_always_premium"));

		// Once paid, the 5-credit pack raises the coins from 0 to 5, and lifetime premium then
		// sets its flag while leaving the coins at 5.
		PaidBilling.set(true);
		tap(packs, 1);
		waitForToast("Acquisto riuscito: 5 crediti aggiunti");
		assertEquals("5", status("sara@example.com").getString("coins"));
		tap(packs, 3);
		waitForToast("Acquisto riuscito: ora sei Premium per sempre!");
		status = status("sara@example.com");
		assertEquals("1", status.getString("is_always_premium"));
		assertEquals("5", status.getString("coins"));

		// The store is closed before the premium screen is reopened, so the main activity must
		// show lifetime premium and the new coin count.
		store.finish();
		menu(app, R.id.left_menu_button_10);
		menu(app, R.id.left_menu_button_8);
		assertEquals("Premium per sempre", text(app, R.id.premium_image_text_type));
		assertEquals("5", text(app, R.id.premium_text_coin_current));
	}

	@Test
	public void inviteByEmailReachesTheServerAndByFacebookNeedsASession() throws Exception {
		AppningSlideMainActivity app = enter("ivo@example.com", "Ivo", 0);
		menu(app, R.id.left_menu_button_6);
		assertEquals("Invita amici", text(app, R.id.text_title));
		type(app, R.id.invite_email, "amico@example.com");
		click(app, R.id.invite_send);
		waitForToast("Invio la mail");
		// An address without an at sign must be refused with its own toast.
		type(app, R.id.invite_email, "amico.example.com");
		click(app, R.id.invite_send);
		waitForToast("Indirizzo email non valido");

		// Without an open session the click shows only a toast, and no request dialog is expected.
		click(app, R.id.invite_facebook);
		assertEquals("Session is null", ShadowToast.getTextOfLatestToast());
		Session.getActiveSession().openForRead(null);
		click(app, R.id.invite_facebook);
		// Once the session is open, the click must show a Facebook requests dialog; pressing its
		// first button must report that the request was sent.
		Dialog requests = ShadowDialog.getLatestDialog();
		assertTrue(requests instanceof WebDialog && requests.isShowing());
		requests.findViewById(android.R.id.button1).performClick();
		waitForToast("request has been sent");
	}

	@Test
	public void settingsAreSavedAtOnceAndThePeopleScreenUsesThem() throws Exception {
		// Only this first user meets every filter set below; each of the users after it fails
		// exactly one of them.
		other("bea@example.com", "Bea", "F", "2000-01-01", "M", 3000 / 111195.0, null);
		other("carla@example.com", "Carla", "F", "2000-01-01", "M", 8000 / 111195.0, null);	// beyond 5 km
		other("dario@example.com", "Dario", "M", "2000-01-01", "F", 3000 / 111195.0, null);	// not a woman
		other("elena@example.com", "Elena", "F", "1980-01-01", "M", 3000 / 111195.0, null);	// older than 30
		other("franca@example.com", "Franca", "F", "2000-01-01", "F", 3000 / 111195.0, null);	// likes women
		AppningSlideMainActivity app = enter("leo@example.com", "Leo", 0);
		menu(app, R.id.left_menu_button_9);
		((SeekBar) view(app, R.id.settings_distance_radius)).setProgress(1);
		// Picks the second option of the first group and the first option of the second; after
		// reloading, the third option of each must be unselected.
		click(app, R.id.settings_seek_val2);
		click(app, R.id.settings_interested_val1);

		// The dialog must first open on the default range, from 18 to 70.
		AlertDialog ages = ageDialog(app, "18", "70");
		// A maximum below the minimum is refused with a toast, and the dialog stays open so the
		// user can correct it.
		ages(ages, "30", "20");
		waitForToast("L'età massima non può essere minore di quella minima");
		assertTrue(ages.isShowing());
		ages(ages, "20", "30");
		assertFalse(ages.isShowing());
		assertEquals("da 20 a 30 anni", text(app, R.id.settings_age_range_val));
		// Reopening must show the saved range of 20 to 30; the dialog is then only dismissed.
		ageDialog(app, "20", "30").dismiss();

		// Leaving and returning rebuilds the settings screen, so the asserts below read the saved
		// settings, not the views that were just touched.
		menu(app, R.id.left_menu_button_10);
		menu(app, R.id.left_menu_button_9);
		assertEquals(1, ((SeekBar) view(app, R.id.settings_distance_radius)).getProgress());
		assertTrue(view(app, R.id.settings_seek_val2).isSelected() && !view(app, R.id.settings_seek_val3).isSelected());
		assertTrue(view(app, R.id.settings_interested_val1).isSelected() && !view(app, R.id.settings_interested_val3).isSelected());
		assertEquals("da 20 a 30 anni", text(app, R.id.settings_age_range_val));

		menu(app, R.id.left_menu_button_1);
		touch(view(app, R.id.checkin_currentpos), false);
		// Waits for the people list to hold exactly one row, proving that the distance, sex, age
		// and preference filters were all applied.
		ListView people = rows(app, R.id.seek_people_list, 1);	// Bea alone
		assertEquals("Bea", ((TextView) people.getAdapter().getView(0, null, people).findViewById(R.id.people_name)).getText().toString());
	}

	@Test
	public void creditsOpenTheirPage() throws Exception {
		AppningSlideMainActivity app = enter("cleo@example.com", "Cleo", 0);
		menu(app, R.id.left_menu_button_10);
		assertEquals("Info e crediti", text(app, R.id.text_title));
		assertTrue(text(app, R.id.credits_text).startsWith("appNing"));
	}

	@Test
	public void backWarnsOnceAndASecondPressWithinTheTimeoutLeaves() throws Exception {
		AppningSlideMainActivity app = enter("bruno@example.com", "Bruno", 0);
		back(app);
		assertEquals("Premi di nuovo Indietro per uscire", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		// Lets 2.1 seconds pass, so the next press counts as a first press again: it toasts once
		// more, bringing the count to 2, and does not finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back(app);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(app.isFinishing());
		// This press comes without any waiting, inside the timeout, so the activity must finish.
		back(app);
		assertTrue(app.isFinishing());
	}

	/** A new account (with coins put on the server, if any), logged in, once the main screen has its premium status. */
	private static AppningSlideMainActivity enter(String email, String nickname, int coins) throws Exception {
		// Every account in this file uses the same password, which the login below repeats.
		account(email, "segreta", nickname);
		// Coins are written on the server only when positive; a count of zero leaves the new
		// account as created, and the tests read it back as "0".
		if (coins > 0) post("set_credit.php", "email", email, "coins", coins);
		AppningSlideMainActivity app = login(email, "segreta");
		// Waits until the premium expiry preference is stored, so the main screen has its premium
		// status before any test reads it.
		waitFor("premium status", () -> Preferences.readStringPreference(ctx(), Preference.CURRENT_USER_DATA_SCADENZA_PREMIUM) != null);
		return app;
	}

	private static JSONObject status(String email) throws Exception {
		// The answer holds its record as the first element of "array"; the tests read coins and
		// both premium flags from it as strings.
		return post("get_premium_user_status.php", "email", email).getJSONArray("array").getJSONObject(0);
	}

	/** Opens the left menu from the bar and taps the entry. */
	private static void menu(AppningSlideMainActivity app, int entry) {
		// The menu button must be clicked first, so that the entry is on screen when it is
		// clicked.
		click(app, R.id.img_menu);
		click(app, entry);
	}

	/** Taps the age range's drawable; the dialog must open on from..to. */
	private static AlertDialog ageDialog(Activity a, String from, String to) {
		touch(view(a, R.id.settings_age_range_val), true);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The spinners hold strings from the age array, so their selected items are compared as
		// strings.
		assertEquals(from, ((Spinner) d.findViewById(R.id.age_range_spinner_start)).getSelectedItem());
		assertEquals(to, ((Spinner) d.findViewById(R.id.age_range_spinner_end)).getSelectedItem());
		return d;
	}

	private static void ages(AlertDialog d, String from, String to) {
		for (int id : new int[] { R.id.age_range_spinner_start, R.id.age_range_spinner_end }) {
			Spinner s = (Spinner) d.findViewById(id);
			// Each spinner is set to the position of the wanted string in the same age array that
			// fills it; the start spinner gets from and the end spinner gets to.
			s.setSelection(Arrays.asList(s.getResources().getStringArray(R.array.ageSpinnerItems)).indexOf(id == R.id.age_range_spinner_start ? from : to));
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper after the positive click, so the dialog's check, toast and
		// dismissal have run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity a) {
		// Sends a full key press, down and then up, as a hardware back key would send it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
