/*
 * Robolectric tests that drive the chat screen, the chat list, the poke list and push handling,
 * then check what the views show and what the server stores. Each test first creates accounts and
 * messages through server endpoints with the inherited helpers, then logs in, so the screens load
 * data that already exists. Loading is asynchronous, so each step that opens a screen waits for
 * its adapter or text before asserting. The private helpers at the end open screens from the
 * action bar and read rows, badges and counters. Those that read the action bar idle the main
 * looper first, so that posted UI updates have run.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.fragments.ChatFragment;
import it.galnetia.android.appning.fragments.PokeListFragment;
import it.galnetia.android.appning.fragments.PremiumFragment;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.Preferences;

public class ChatTest extends AppTestCase {

	/**
	 * One conversation with three messages from two senders, checked for order and side, then a
	 * send, then the favourite star switched on and off, with each change confirmed on the server.
	 */
	@Test
	public void chatShowsTheOtherUserAndTheMessagesInOrderSendsAndTogglesTheFavourite() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		String bruno = account("bruno@example.com", "segreta", "Bruno");
		// Bruno gets a profile photo so that the chat header has a bitmap to load; the wait on the
		// photo below needs a BitmapDrawable.
		upload("set_profile_photo.php", "bruno@example.com");
		// The senders alternate, so from Anna's side rows 0 and 2 are received and sit on the
		// LEFT, and row 1 is her own and sits on the RIGHT.
		say("bruno@example.com", anna, "Ciao Anna");
		say("anna@example.com", bruno, "Ciao Bruno");
		say("bruno@example.com", anna, "Come stai?");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		ListView chats = openChatList(app);
		// Anna has only this one chat, so position 0 is Bruno's.
		tap(chats, 0);
		assertTrue(screen(app) instanceof ChatFragment);
		waitFor("the other user's name", () -> "Bruno".equals(text(app, R.id.chat_profile_name)));
		ImageView photo = (ImageView) view(app, R.id.chat_profile_picture);
		waitFor("the other user's photo", () -> photo.getDrawable() instanceof BitmapDrawable);
		ListView messages = (ListView) view(app, R.id.lista_chat);
		waitFor("messages", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 3);
		assertRow(messages, 0, "Ciao Anna", Gravity.LEFT);
		assertRow(messages, 1, "Ciao Bruno", Gravity.RIGHT);
		assertRow(messages, 2, "Come stai?", Gravity.LEFT);

		// A send with an empty field must add no row, otherwise row 3 would not hold the typed
		// text once the count reaches 4.
		click(app, R.id.chat_message_send);
		type(app, R.id.chat_message_text, "Tutto bene");	// no view has focus: the keyboard is hidden all the same
		click(app, R.id.chat_message_send);
		waitFor("the sent message", () -> messages.getAdapter().getCount() == 4);
		assertRow(messages, 3, "Tutto bene", Gravity.RIGHT);
		// A just-sent message is labelled "adesso", the same label that estimateTime gives for the
		// current time.
		assertEquals("adesso", ((TextView) row(messages, 3).findViewById(R.id.chat_message_time)).getText().toString());
		assertEquals("", text(app, R.id.chat_message_text));
		// number_rows is 50, more than the four messages stored, so all of them come back and
		// index 3 is the one just sent.
		JSONArray stored = post("get_message.php", "email", "anna@example.com", "id_user_end", bruno, "number_rows", 50).getJSONArray("array");
		assertEquals(4, stored.length());
		assertEquals("Tutto bene", stored.getJSONObject(3).getString("testo"));

		// The star's state is read from the drawable resource its background was created from:
		// preferito_on after the first click, preferito_off after the second.
		View star = view(app, R.id.chat_profile_bookmark);
		click(app, R.id.chat_profile_bookmark);
		waitFor("favourite on", () -> shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.preferito_on);
		assertTrue(favourites("anna@example.com").contains("Bruno"));
		click(app, R.id.chat_profile_bookmark);
		waitFor("favourite off", () -> shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.preferito_off);
		assertFalse(favourites("anna@example.com").contains("Bruno"));

		post("set_delete_user.php", "email", "bruno@example.com", "password", DataHelper.md5("segreta"));	// Bruno leaves meanwhile
		// Toggling the favourite of a user who no longer exists must still end with the loading
		// dialog closed.
		click(app, R.id.chat_profile_bookmark);
		waitFor("the loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The chat opens while the server is out of reach, so its first load fails, and a message
	 * typed afterwards must still appear as the only row.
	 */
	@Test
	public void aMessageSentWhenTheChatCouldNotLoadIsShown() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		account("bruno@example.com", "segreta", "Bruno");
		say("bruno@example.com", anna, "Ciao Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		ListView chats = openChatList(app);
		offline(() -> tap(chats, 0));
		// Unlike the first test, a view has focus here, so hiding the keyboard has a window to act
		// on.
		shadowOf(app).setCurrentFocus(view(app, R.id.chat_message_text));
		type(app, R.id.chat_message_text, "Ci sei?");
		click(app, R.id.chat_message_send);
		ListView messages = (ListView) view(app, R.id.lista_chat);
		waitFor("the sent message", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		assertRow(messages, 0, "Ci sei?", Gravity.RIGHT);
	}

	/**
	 * timers() counts live refresh threads. The baseline already includes the chat list's timer.
	 * Opening the pokes adds one (shown + 1), leaving them for menu entry 5 removes it, pausing
	 * the activity stops the chat list's timer (shown - 1), and resuming starts it again.
	 */
	@Test
	public void thePokeAndChatListsRefreshOnlyWhileShown() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		int shown = timers();
		assertTrue(app.getSupportActionBar().getCustomView().findViewById(R.id.img_poke).performClick());
		waitFor("the poke list's refresh", () -> timers() == shown + 1);
		click(app, R.id.left_menu_button_5);
		waitFor("the poke list's refresh to stop", () -> timers() == shown);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);	// the user leaves the app
		waitFor("the chat list's refresh to stop", () -> timers() == shown - 1);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(app);	// and comes back
		waitFor("the chat list's refresh again", () -> timers() == shown);
	}

	/**
	 * Carla wrote last, so her chat is row 0 and Bruno's is row 1. Both start with the unread
	 * badge.
	 */
	@Test
	public void chatListShowsEachChatWithABadgeUntilOpenedAndDeletesInEditModeEvenAfterARefresh() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		account("bruno@example.com", "segreta", "Bruno");
		account("carla@example.com", "segreta", "Carla");
		say("bruno@example.com", anna, "Ciao da Bruno");
		say("carla@example.com", anna, "Ciao da Carla");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		ListView chats = openChatList(app);
		assertEquals(2, chats.getAdapter().getCount());
		assertEquals("Carla", chatName(chats, 0));
		assertEquals("Bruno", chatName(chats, 1));
		assertTrue(badge(chats, 0) && badge(chats, 1));

		// edit mode, then a refresh (a push) before the tap: the tap opens the chat and deletes nothing
		click(app, R.id.text_edit);
		assertEquals("Chiudi", text(app, R.id.text_edit));
		// The push refreshes the list, and the refresh leaves edit mode (the button reads
		// "Modifica" again), so the next tap opens a chat instead of deleting it.
		push("Hai un nuovo messaggio");
		waitFor("refresh out of edit mode", () -> "Modifica".equals(text(app, R.id.text_edit)));
		tap(chats, 1);
		assertTrue(screen(app) instanceof ChatFragment);
		waitFor("Bruno's chat", () -> "Bruno".equals(text(app, R.id.chat_profile_name)));
		// The server still has both chats, so nothing was deleted.
		assertEquals(2, chats("anna@example.com").length());
		waitFor("Bruno's badge gone", () -> !badge(chats, 1));
		assertTrue("Carla's badge stays", badge(chats, 0));

		// in edit mode a tap deletes the chat, on the server too
		openChatList(app);
		click(app, R.id.text_edit);
		tap(chats, 0);
		assertEquals(1, chats.getAdapter().getCount());
		assertEquals("Bruno", chatName(chats, 0));
		waitFor("Carla's chat deleted on the server", () -> chats("anna@example.com").length() == 1);
		assertEquals("Bruno", chats("anna@example.com").getJSONObject(0).getString("nickname"));
	}

	/**
	 * The ten senders write in order 0 to 9, and the newest chat comes first, so row 0 is Utente9
	 * and row 9 is Utente0. Opening row 0 hides its badge. Scrolling one row height plus a pixel
	 * pushes that row off the top, so its view is reused for position 9, which must show Utente0's
	 * own unread badge rather than the hidden one it carried.
	 */
	@Test
	public void aRowScrolledBackIntoTheListShowsTheBadgeOfItsOwnChat() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		for (int i = 0; i < 10; i++) {	// more chats than the screen holds
			account("u" + i + "@example.com", "segreta", "Utente" + i);
			say("u" + i + "@example.com", anna, "Ciao");
		}
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		ListView chats = openChatList(app);
		tap(chats, 0);
		waitFor("the opened chat's badge gone", () -> chats.getAdapter().getCount() == 10 && !badge(chats, 0));
		chats.scrollListBy(row(chats, 0).getHeight() + 1);	// its row leaves at the top and shows the last chat
		assertEquals("Utente0", chatName(chats, 9));
		assertTrue(badge(chats, 9));
	}

	@Test
	public void accentedLettersThatTheServerSendsEscapedShowAsSent() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		account("bruno@example.com", "segreta", "Bruno");
		// The text is sent in escaped form, and the row must show it unescaped.
		say("bruno@example.com", anna, "Perch\\351 no? Caff\\350 e citt\\340");	// as the server escapes é, è, à
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		tap(openChatList(app), 0);
		ListView messages = (ListView) view(app, R.id.lista_chat);
		waitFor("messages", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		assertRow(messages, 0, "Perché no? Caffè e città", Gravity.LEFT);
	}

	/**
	 * A chat started by someone else shows up as a poke. Without premium it shows no sender name,
	 * and a tap leads to the premium screen. After premium is granted and the app restarts, it
	 * shows the name and a tap opens the chat.
	 */
	@Test
	public void aNewChatIsAPokeThatOnlyAPremiumUserOpens() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		account("bruno@example.com", "segreta", "Bruno");
		say("bruno@example.com", anna, "Ciao, ci conosciamo?");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		click(app, R.id.left_menu_button_5);
		assertEquals("Preferiti", barText(app, R.id.text_title));

		// not premium: no sender name, and a tap gives the premium screen and its dialog
		ListView pokes = openPokes(app);
		// Without premium the poke's text is only the time label, with no sender name.
		assertEquals("adesso", pokeText(pokes));
		click(app, R.id.left_menu_button_5);
		assertEquals("the menu entry left behind opens again", "Preferiti", barText(app, R.id.text_title));
		pokes = openPokes(app);
		tap(pokes, 0);
		assertTrue(screen(app) instanceof PremiumFragment);
		assertEquals(ctx().getString(R.string.key_non_puoi_vedere_poke), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// premium (from its next start): the sender's name, and a tap opens the chat with him
		post("set_always_premium.php", "email", "anna@example.com");
		// Premium is granted on the server and read on a fresh start: a new MainActivity is set up
		// and followed to the main activity. The flag reaches preferences asynchronously, hence
		// the wait below.
		AppningSlideMainActivity again = next(Robolectric.buildActivity(MainActivity.class).setup().get(), AppningSlideMainActivity.class);
		waitFor("premium status", () -> Preferences.readBooleanPreference(ctx(), Preferences.Preference.CURRENT_USER_IS_PREMIUM));
		pokes = openPokes(again);
		assertTrue(pokeText(pokes), pokeText(pokes).startsWith("Bruno - "));
		tap(pokes, 0);
		assertTrue(screen(again) instanceof ChatFragment);
		waitFor("Bruno's chat", () -> "Bruno".equals(text(again, R.id.chat_profile_name)));
		ListView messages = (ListView) view(again, R.id.lista_chat);
		waitFor("the poke's message", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		assertRow(messages, 0, "Ciao, ci conosciamo?", Gravity.LEFT);
	}

	/**
	 * In this test a push whose text has no "Name: " prefix raises the poke counter, and the two
	 * "Bruno: ..." pushes raise the message counter to 2. Opening the pokes clears only the poke
	 * counter, and opening a chat clears the message counter. An empty string means the counter is
	 * hidden.
	 */
	@Test
	public void aPushPostsANotificationAndRaisesTheCounterThatOpeningResets() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		account("bruno@example.com", "segreta", "Bruno");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);

		push("Qualcuno ti ha scritto");
		assertEquals("Qualcuno ti ha scritto", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
		assertEquals("1", counter(app, R.id.txt_poke_counter));
		assertEquals("", counter(app, R.id.txt_msg_counter));
		say("bruno@example.com", anna, "Ciao Anna");
		push("Bruno: Ciao Anna");
		push("Bruno: ci sei?");
		assertEquals("1", counter(app, R.id.txt_poke_counter));
		assertEquals("2", counter(app, R.id.txt_msg_counter));

		openPokes(app);
		assertEquals("", counter(app, R.id.txt_poke_counter));
		assertEquals("2", counter(app, R.id.txt_msg_counter));
		tap(openChatList(app), 0);
		assertTrue(screen(app) instanceof ChatFragment);
		assertEquals("", counter(app, R.id.txt_msg_counter));
	}

	/**
	 * Bruno's and Carla's chats are marked as opened 25 hours earlier, more than a day. Bruno is a
	 * favourite, so he stays. Carla's chat leaves the list and the server, so the server's count
	 * drops from 3 to 2. Dario's chat has no stored time and stays too.
	 */
	@Test
	public void aChatOpenedFromAPokeADayAgoLeavesTheListAndTheServerUnlessAFavourite() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		String bruno = account("bruno@example.com", "segreta", "Bruno");
		String carla = account("carla@example.com", "segreta", "Carla");
		account("dario@example.com", "segreta", "Dario");
		for (String who : new String[] { "bruno", "carla", "dario" }) say(who + "@example.com", anna, "Ciao");
		post("set_preferred_user.php", "email", "anna@example.com", "id_user", bruno);
		long dayAgo = System.currentTimeMillis() - 25 * 3600000L; // both pokes opened a day ago
		// The opening time is saved under the other user's id, in milliseconds.
		Preferences.savePreferences(ctx(), bruno, dayAgo);
		Preferences.savePreferences(ctx(), carla, dayAgo);
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		ListView chats = openChatList(app);
		assertEquals(2, chats.getAdapter().getCount());
		assertEquals("Dario", chatName(chats, 0));
		assertEquals("Bruno", chatName(chats, 1));
		waitFor("Carla's chat deleted on the server", () -> chats("anna@example.com").length() == 2);
	}

	@Test
	public void aMessageTheServerRefusesShowsAnErrorAndIsNotAdded() throws Exception {
		String anna = account("anna@example.com", "segreta", "Anna");
		account("bruno@example.com", "segreta", "Bruno");
		say("bruno@example.com", anna, "Ciao Anna");
		// Bruno blocks Anna before she logs in, so her reply is refused by the server.
		post("set_block_user.php", "email", "bruno@example.com", "id_user", anna);
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		tap(openChatList(app), 0);
		ListView messages = (ListView) view(app, R.id.lista_chat);
		waitFor("messages", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);

		type(app, R.id.chat_message_text, "Ci sei?");
		click(app, R.id.chat_message_send);
		// After the refusal the row count stays at 1, the typed text stays in the field for a
		// retry, and no dialog remains open.
		waitForToast("Messaggio non inviato, riprova");
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("Ci sei?", text(app, R.id.chat_message_text));
		assertFalse("no dialog left", ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * estimateTime reads UTC timestamps. The current time gives "adesso", and 5 minutes or 3 hours
	 * back, each plus one second past the boundary, give "5 minuti fa" and "3 ore fa". Three days
	 * back, the result is the local date and time: the input is formatted in UTC, while the
	 * expected "yyyy-MM-dd 09:05" is local, so the helper must convert.
	 */
	@Test
	public void timeLabelsOfChatsAndPokes() {
		DataHelper helper = new DataHelper(ctx());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		assertEquals("adesso", helper.estimateTime(ctx().getString(R.string.chat_text_message_date_now)));
		assertEquals("adesso", helper.estimateTime(utc.format(new Date(now))));
		assertEquals("5 minuti fa", helper.estimateTime(utc.format(new Date(now - 5 * 60000 - 1000))));
		assertEquals("3 ore fa", helper.estimateTime(utc.format(new Date(now - 3 * 3600000 - 1000))));
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DAY_OF_MONTH, -3);
		old.set(Calendar.HOUR_OF_DAY, 9);
		old.set(Calendar.MINUTE, 5);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(old.getTime());
		assertEquals(day + " 09:05", helper.estimateTime(utc.format(old.getTime())));
	}

	/** The refresh timers running (their threads). */
	private static int timers() {
		// java.util.Timer names its thread "Timer-" followed by a number, so each live refresh
		// timer counts once.
		return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
	}

	private static void say(String from, String to, String text) throws Exception {
		// Stores a message on the server as sent by the account with email `from` to the user with
		// id `to`.
		post("set_message_v2.php", "email", from, "id_user_end", to, "type", "1", "txt", text);
	}

	/** A GCM push as Play Services delivers it to the receiver in the manifest. */
	private static void push(String msg) {
		// The category carries the app's package, so that the manifest's receiver matches. Idling
		// the main looper lets the receiver and the UI updates it posts run before the caller
		// asserts.
		ctx().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(ctx().getPackageName()).putExtra("msg", msg));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for exactly one poke: each caller has set up a single one.
	 */
	private static ListView openPokes(AppningSlideMainActivity app) {
		assertTrue(app.getSupportActionBar().getCustomView().findViewById(R.id.img_poke).performClick());
		assertTrue(screen(app) instanceof PokeListFragment);
		assertEquals("Poke", barText(app, R.id.text_title));
		ListView list = (ListView) view(app, R.id.poke_list);
		waitFor("pokes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return list;
	}

	private static String pokeText(ListView pokes) {
		return ((TextView) row(pokes, 0).findViewById(R.id.poke_text)).getText().toString();
	}

	private static String barText(AppningSlideMainActivity app, int id) {
		// The title is set through posted UI work, so the looper is idled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) app.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
	}

	/** An action-bar counter as shown: its number, or "" while hidden. */
	private static String counter(AppningSlideMainActivity app, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		TextView c = (TextView) app.getSupportActionBar().getCustomView().findViewById(id);
		// Returns the empty string when the counter is not visible, whatever text it still holds.
		return c.getVisibility() == View.VISIBLE ? c.getText().toString() : "";
	}

	private static String chatName(ListView chats, int position) {
		return ((TextView) row(chats, position).findViewById(R.id.people_name)).getText().toString();
	}

	private static boolean badge(ListView chats, int position) {
		TextView badge = (TextView) row(chats, position).findViewById(R.id.people_notif);
		// A row counts as unread only if its badge is both visible and reads "1".
		return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
	}

	private static String favourites(String email) {
		try {
			// The whole response is returned as a string, so callers check for a nickname anywhere
			// in it. Checked exceptions are rethrown unchecked.
			return post("get_preferred_users.php", "email", email).toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the right menu from the action bar and waits for its chats. */
	private static ListView openChatList(AppningSlideMainActivity app) {
		assertTrue(app.getSupportActionBar().getCustomView().findViewById(R.id.img_chat).performClick());
		ListView list = (ListView) view(app, R.id.chat_list);
		// Waits for at least one row, so it only suits a user who has chats.
		waitFor("chat list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static void assertRow(ListView list, int position, String text, int side) {
		TextView message = (TextView) row(list, position).findViewById(R.id.chat_message);
		assertEquals(text, message.getText().toString());
		// The side of a message is the gravity in its LinearLayout parameters: LEFT for received,
		// RIGHT for sent.
		assertEquals(side, ((LinearLayout.LayoutParams) message.getLayoutParams()).gravity);
	}
}
