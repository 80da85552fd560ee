/*
 * Robolectric tests of the profile screens: viewing another user's profile, favourite and block
 * toggles and their lists, editing one's own details, and setting profile or gallery photos from
 * the picker, crop and camera flows; each checks the screen and then the server through post.
 * Photo flows go through menu, which installs MediaStandIn as the media store, clicks a view,
 * picks an item in its dialog and returns the app it started. pickImage and camera then feed
 * results back through ShadowActivity.receiveResult, idling the main looper after each step.
 * MediaStandIn keeps its files in a list indexed by the ids it hands out, so a query works only on
 * an id returned by an earlier insert. Two tests hold or wait on AsyncTask's executors to check
 * that a server answer arriving after the screen changed is still handled.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.utils.Net;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

public class ProfileTest extends AppTestCase {

	@Test
	public void aProfileShowsTheUserAndItsTogglesReachTheServer() throws Exception {
		String carla = account("carla@example.com", "segreta", "Carla");
		// The birth date is 30 years and one day ago in UTC, so the birthday has just passed and
		// the age shown must be exactly 30.
		String born = LocalDate.now(ZoneOffset.UTC).minusYears(30).minusDays(1).toString();
		// The test expects city id 2 to be shown as Roma and preferred sex M to be shown as
		// Uomini.
		post("set_user_details.php", "email", "carla@example.com", "sesso", "F", "nascita", born, "id_citta", "2", "sesso_preferito", "M");
		// One profile photo and one gallery photo, which the photo wait and the single-cell
		// gallery below both depend on.
		upload("set_profile_photo.php", "carla@example.com");
		upload("set_gallery_photo.php", "carla@example.com");
		post("set_checkin.php", "email", "carla@example.com", "lat", "45.4650", "lng", "9.1905");
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		// checks in at the nearest venue, then opens Carla from the list of people around
		tap(rows(app, R.id.places_list, 15), 0);
		// Checking in at the first venue must bring up a people list with one row, the user set up
		// above.
		ListView people = rows(app, R.id.seek_people_list, 1);
		click(app, R.id.btn_bar_list);
		tap(people, 0);
		// The view is checked for null first because the profile loads asynchronously and the
		// nickname view may not exist yet.
		waitFor("profile", () -> view(app, R.id.profilo_txt_nickname) != null && "Carla".equals(text(app, R.id.profilo_txt_nickname)));
		assertEquals("Donna", text(app, R.id.profilo_txt_gender));
		assertEquals("30", text(app, R.id.profilo_txt_age));
		assertEquals("Roma", text(app, R.id.profilo_txt_city));
		assertEquals("Uomini", text(app, R.id.profilo_txt_interests));
		waitFor("photo", () -> ((ImageView) view(app, R.id.profilo_foto)).getDrawable() instanceof BitmapDrawable);

		// favourite on and off, block on and off: server and screen
		assertFalse(view(app, R.id.profilo_bookmark).isSelected());
		click(app, R.id.profilo_bookmark);
		waitFor("favourite", () -> view(app, R.id.profilo_bookmark).isSelected());
		// The favourite's id on the server must equal the id that account returned when the user
		// was created.
		assertEquals(carla, post("get_preferred_users.php", "email", "anna@example.com").getJSONArray("array").getJSONObject(0).getString("id"));
		click(app, R.id.profilo_bookmark);
		waitFor("not favourite", () -> !view(app, R.id.profilo_bookmark).isSelected());
		assertEquals(0, post("get_preferred_users.php", "email", "anna@example.com").getJSONArray("array").length());
		click(app, R.id.profilo_btn_lock_user);
		waitFor("blocked", () -> "Sblocca utente".equals(text(app, R.id.profilo_btn_lock_user)));
		// The block state is shown by both the label and the icon, so both are checked.
		assertIcon(app, R.drawable.icona_sblocca_utente);
		assertEquals(1, post("get_blocked_users.php", "email", "anna@example.com").getJSONArray("array").length());
		click(app, R.id.profilo_btn_lock_user);
		waitFor("unblocked", () -> "Blocca utente".equals(text(app, R.id.profilo_btn_lock_user)));
		assertIcon(app, R.drawable.icona_blocca_utente);
		assertEquals(0, post("get_blocked_users.php", "email", "anna@example.com").getJSONArray("array").length());

		// her gallery: her photo, no add button, no owner controls on the photo
		click(app, R.id.lyt_img_gallery);
		// The gallery of another user has one photo and no add button.
		waitFor("gallery", () -> view(app, R.id.gridview) != null && ((AdapterView<?>) view(app, R.id.gridview)).getCount() == 1);
		assertEquals(View.GONE, view(app, R.id.gallery_add).getVisibility());
		tap((AdapterView<?>) view(app, R.id.gridview), 0);
		waitFor("photo viewer", () -> view(app, R.id.gallery_image) != null
				&& ((ImageView) view(app, R.id.gallery_image)).getDrawable() instanceof BitmapDrawable);
		// The viewer hides the owner's controls for a photo that belongs to someone else.
		assertEquals(View.GONE, view(app, R.id.controll_surface).getVisibility());

		// back to the profile, then the chat with her
		app.onBackPressed();
		app.onBackPressed();
		waitFor("profile again", () -> view(app, R.id.profilo_btn_send_poke) != null);
		click(app, R.id.profilo_btn_send_poke);
		waitFor("chat", () -> view(app, R.id.chat_message_send) != null && "Carla".equals(text(app, R.id.chat_profile_name)));
	}

	@Test
	public void favouritesAndBlockedListTheirUsersOrShowTheirEmptyView() throws Exception {
		String bruno = account("bruno@example.com", "segreta", "Bruno");
		String carla = account("carla@example.com", "segreta", "Carla");
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		click(app, R.id.left_menu_button_5);
		// A set adapter means the list has loaded, so the empty view is checked only once the
		// answer is in.
		waitFor("empty favourites", () -> view(app, R.id.favourite_list) != null && ((AdapterView<?>) view(app, R.id.favourite_list)).getAdapter() != null);
		assertEquals(View.VISIBLE, view(app, R.id.empty_list_item).getVisibility());
		assertEquals("Non hai ancora utenti preferiti", text(app, R.id.empty_list_item));

		// These are changed on the server after the favourites screen was first shown, so each
		// list opened next must load again.
		post("set_preferred_user.php", "email", "anna@example.com", "id_user", bruno);
		post("set_block_user.php", "email", "anna@example.com", "id_user", carla);
		click(app, R.id.left_menu_button_7);
		// A one-element array lets the lambda keep the list it found, because a lambda cannot
		// assign a local variable.
		AdapterView<?>[] list = new AdapterView<?>[1];
		waitFor("blocked list", () -> (list[0] = (AdapterView<?>) view(app, R.id.blocked_list)) != null && list[0].getCount() == 1);
		assertEquals(View.GONE, view(app, R.id.empty_list_item).getVisibility());
		tap(list[0], 0);
		waitFor("Carla's profile", () -> view(app, R.id.profilo_txt_nickname) != null && "Carla".equals(text(app, R.id.profilo_txt_nickname)));
		// A profile opened from the blocked list must already offer to unblock.
		assertEquals("Sblocca utente", text(app, R.id.profilo_btn_lock_user));

		click(app, R.id.left_menu_button_5);
		waitFor("favourites", () -> (list[0] = (AdapterView<?>) view(app, R.id.favourite_list)) != null && list[0].getCount() == 1);
		assertEquals("Bruno", ((TextView) row(list[0], 0).findViewById(R.id.people_name)).getText().toString());
		tap(list[0], 0);
		waitFor("Bruno's profile", () -> view(app, R.id.profilo_txt_nickname) != null && "Bruno".equals(text(app, R.id.profilo_txt_nickname)));
		// A profile opened from favourites must show its bookmark as selected.
		assertTrue(view(app, R.id.profilo_bookmark).isSelected());
	}

	@Test
	public void aBlockAnsweredOnceTheScreenIsMadeAgainLeavesTheUserBlocked() throws Exception {
		String carla = account("carla@example.com", "segreta", "Carla");
		account("anna@example.com", "segreta", "Anna");
		post("set_preferred_user.php", "email", "anna@example.com", "id_user", carla);
		ActivityController<AppningSlideMainActivity> main = mainScreen("anna@example.com", "segreta");
		AppningSlideMainActivity app = main.get();
		click(app, R.id.left_menu_button_5);
		AdapterView<?>[] list = new AdapterView<?>[1];
		waitFor("favourites", () -> (list[0] = (AdapterView<?>) view(app, R.id.favourite_list)) != null && list[0].getCount() == 1);
		tap(list[0], 0);
		waitFor("Carla's profile", () -> view(app, R.id.profilo_txt_nickname) != null && "Carla".equals(text(app, R.id.profilo_txt_nickname)));
		// performClick returns true only if the view has a click listener, so this also checks
		// that the button is wired.
		assertTrue(view(app, R.id.profilo_btn_lock_user).performClick());
		// Polls up to 500 times at 20 ms, about 10 seconds, until no AsyncTask thread is busy, so
		// the request has reached the server.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500 && tasks.getActiveCount() > 0; i++)
			Thread.sleep(20);	// the answer waits on the main thread
		main.recreate();	// a configuration change, e.g. of the system language
		// After the rebuild, the server must still list exactly one blocked user.
		assertEquals(1, post("get_blocked_users.php", "email", "anna@example.com").getJSONArray("array").length());
	}

	@Test
	public void theEditedProfileIsSavedAndShownAfterTheNextLogin() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		// The city dialog matches names against the cached cities, so they must be loaded before
		// it is used.
		waitFor("cities", () -> !Preferences.getCities(app).isEmpty());
		Preferences.savePreferences(app, Preference.CURRENT_USER_SESSO, "");	// none stored yet
		Preferences.savePreferences(app, Preference.CURRENT_USER_SESSO_PREFERITO, "");
		click(app, R.id.left_menu_button_3);
		waitFor("edit screen", () -> view(app, R.id.profilo_txt_gender) != null);
		click(app, R.id.btn_save);	// nothing picked yet
		waitForToast("Profilo salvato");
		// Cleared so that the toasts checked below come only from the steps that follow.
		ShadowToast.reset();

		touch(view(app, R.id.profilo_txt_gender), true);
		AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) shadowOf(gender).getView()).setSelection(1);
		press(gender, DialogInterface.BUTTON_POSITIVE);
		// Item 1 of the gender spinner is shown as Donna and is sent as F.
		assertEquals("Donna", text(app, R.id.profilo_txt_gender));

		touch(view(app, R.id.profilo_txt_birthDate), true);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 1 is February: the screen shows 07/02/1990
		// and the server gets 1990-02-07.
		date.updateDate(1990, 1, 7);
		press(date, DialogInterface.BUTTON_POSITIVE);
		assertEquals("07/02/1990", text(app, R.id.profilo_txt_birthDate));

		touch(view(app, R.id.profilo_txt_city), true);
		AlertDialog city = ShadowAlertDialog.getLatestAlertDialog();
		AutoCompleteTextView name = (AutoCompleteTextView) shadowOf(city).getView();
		// An unknown city keeps the dialog open with a toast.
		name.setText("Atlantide");
		press(city, DialogInterface.BUTTON_POSITIVE);
		waitForToast("non conosco la citta'");
		assertTrue(city.isShowing());
		// A lower-case name is accepted and then shown as Roma, so the test expects the lookup to
		// ignore case.
		name.setText("roma");
		press(city, DialogInterface.BUTTON_POSITIVE);
		assertFalse(city.isShowing());
		assertEquals("Roma", text(app, R.id.profilo_txt_city));

		touch(view(app, R.id.profilo_txt_interests), true);
		AlertDialog interests = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) shadowOf(interests).getView()).setSelection(0);
		press(interests, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Uomini", text(app, R.id.profilo_txt_interests));

		click(app, R.id.btn_save);
		waitForToast("Profilo salvato");
		JSONObject me = post("get_user_info.php", "email", "anna@example.com").getJSONArray("array").getJSONObject(0);
		// The four saved fields are joined into one string, so a single assert compares them all
		// in order: sex, birth date, city id and preferred sex.
		assertEquals("F 1990-02-07 2 M", me.getString("sesso") + " " + me.getString("data_nascita") + " " + me.getString("id_citta") + " " + me.getString("sesso_preferito"));

		// logs out and in again, then opens the edit screen
		click(app, R.id.left_menu_button_11);
		// Logging out starts the login activity, which is taken from the app and logged in again.
		AppningSlideMainActivity again = login(next(app, MainActivity.class), "anna@example.com", "segreta");
		click(again, R.id.left_menu_button_3);
		waitFor("edit screen", () -> view(again, R.id.profilo_txt_gender) != null);
		assertEquals("Donna 07/02/1990 Roma Uomini", text(again, R.id.profilo_txt_gender) + " " + text(again, R.id.profilo_txt_birthDate)
				+ " " + text(again, R.id.profilo_txt_city) + " " + text(again, R.id.profilo_txt_interests));
	}

	@Test
	public void aPhotoFromThePickerBecomesTheProfilePhoto() throws Exception {
		AppningSlideMainActivity app = editScreen(R.id.profilo_foto);

		pickImage(app, R.id.profilo_foto, photo());
		waitForToast("Immagine caricata");
		assertTrue(((ImageView) view(app, R.id.profilo_foto)).getDrawable() instanceof BitmapDrawable);
		String link = post("get_user_info.php", "email", "anna@example.com").getJSONArray("array").getJSONObject(0).getString("link_foto_profilo");
		// The link must point at the loopback host, and a GET on it must return content.
		assertTrue(link, link.startsWith("http://127.0.0.1:"));
		assertTrue(Net.makeHTTPGetRequest(null, link).length() > 0);
	}

	@Test
	public void aPhotoTheServerRefusesShowsItsMessage() throws Exception {
		AppningSlideMainActivity app = editScreen(R.id.profilo_foto);
		post("set_delete_user.php", "email", "anna@example.com", "password", "segreta");	// the account goes, from another phone
		pickImage(app, R.id.profilo_foto, photo());
		// When the upload fails, the server's own message is shown to the user.
		waitForToast("Utente non trovato");
	}

	@Test
	public void theOwnerAddsOpensSetsAsProfileAndDeletesAGalleryPhoto() throws Exception {
		AppningSlideMainActivity app = editScreen(R.id.img_gallery);
		click(app, R.id.img_gallery);
		waitFor("own gallery", () -> view(app, R.id.gridview) != null && ((AdapterView<?>) view(app, R.id.gridview)).getAdapter() != null);
		assertEquals(View.VISIBLE, view(app, R.id.gallery_add).getVisibility());

		pickImage(app, R.id.gallery_add, new Intent());	// the crop answers no image
		// A crop answer with no image data is refused with a toast, and nothing is uploaded.
		waitForToast("Impossibile caricare l'immagine");
		pickImage(app, R.id.gallery_add, photo());
		waitForToast("Immagine caricata");
		AdapterView<?>[] grid = new AdapterView<?>[1];
		waitFor("photo in the grid", () -> (grid[0] = (AdapterView<?>) view(app, R.id.gridview)).getCount() == 1
				&& ((ImageView) row(grid[0], 0).findViewById(R.id.grid_image)).getDrawable() instanceof BitmapDrawable);
		tap(grid[0], 0);
		waitFor("photo viewer", () -> view(app, R.id.gallery_image) != null
				&& ((ImageView) view(app, R.id.gallery_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, view(app, R.id.controll_surface).getVisibility());

		// Cleared so that the upload toast from before cannot satisfy the next wait.
		ShadowToast.reset();
		click(app, R.id.img_set_profile_picture);
		waitForToast("Immagine caricata");
		JSONObject me = post("get_user_info.php", "email", "anna@example.com").getJSONArray("array").getJSONObject(0);
		assertTrue(me.getString("link_foto_profilo").length() > 0);

		click(app, R.id.img_delete_photo);
		// The delete asks for confirmation; only the positive button sends it.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("grid again, empty", () -> view(app, R.id.gridview) != null && ((AdapterView<?>) view(app, R.id.gridview)).getAdapter() != null
				&& ((AdapterView<?>) view(app, R.id.gridview)).getCount() == 0);
		// The server's gallery must be empty for the owner's own id.
		assertEquals(0, post("get_gallery.php", "email", "anna@example.com", "id_user", me.getString("id")).getJSONArray("array").length());
	}

	@Test
	public void aCameraThumbnailBecomesTheProfilePhotoAndAGalleryPhoto() throws Exception {
		AppningSlideMainActivity app = editScreen(R.id.profilo_foto);
		camera(app, R.id.profilo_foto);
		waitForToast("Immagine caricata");
		assertTrue(post("get_user_info.php", "email", "anna@example.com").getJSONArray("array").getJSONObject(0).getString("link_foto_profilo").length() > 0);

		ShadowToast.reset();
		click(app, R.id.img_gallery);
		waitFor("own gallery", () -> view(app, R.id.gridview) != null && ((AdapterView<?>) view(app, R.id.gridview)).getAdapter() != null);
		camera(app, R.id.gallery_add);
		waitForToast("Immagine caricata");
		waitFor("photo in the grid", () -> ((AdapterView<?>) view(app, R.id.gridview)).getCount() == 1);
	}

	@Test
	public void leavingThePhotoViewerBeforeItsDeleteIsAnsweredKeepsTheGrid() throws Exception {
		AppningSlideMainActivity app = editScreen(R.id.img_gallery);
		upload("set_gallery_photo.php", "anna@example.com");
		click(app, R.id.img_gallery);
		waitFor("own gallery", () -> view(app, R.id.gridview) != null && ((AdapterView<?>) view(app, R.id.gridview)).getCount() == 1);
		tap((AdapterView<?>) view(app, R.id.gridview), 0);
		waitFor("photo viewer", () -> view(app, R.id.gallery_image) != null
				&& ((ImageView) view(app, R.id.gallery_image)).getDrawable() instanceof BitmapDrawable);
		click(app, R.id.img_delete_photo);
		CountDownLatch answer = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this latch-blocked task keeps the executor
		// busy until the latch is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {	// the delete queues behind this until the user has left
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		app.onBackPressed();
		// Releases the blocked task only after the back press, so the delete's answer arrives once
		// the viewer has gone.
		answer.countDown();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until the pool has no busy thread and no queued task, so the delete's answer has
		// been handled.
		waitFor("the delete answered", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		assertTrue(view(app, R.id.gridview).isShown());
		String me = post("get_user_info.php", "email", "anna@example.com").getJSONArray("array").getJSONObject(0).getString("id");
		assertEquals(0, post("get_gallery.php", "email", "anna@example.com", "id_user", me).getJSONArray("array").length());
	}

	// ---- helpers

	/** Anna's new account, logged in, on its profile edit screen once the view shows. */
	private static AppningSlideMainActivity editScreen(int id) throws Exception {
		// Every test that uses this helper acts as the same new account.
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		click(app, R.id.left_menu_button_3);
		// Waits for the given view, because the edit screen loads asynchronously.
		waitFor("edit screen", () -> view(app, id) != null);
		return app;
	}

	private static void press(Dialog d, int which) {
		// Asserts that the button has a click listener, then idles so the dialog's handler runs
		// before the caller asserts.
		assertTrue(((AlertDialog) d).getButton(which).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertIcon(Activity a, int drawable) {
		// Index 0 of the compound drawables is the left one, where the lock button shows its icon.
		Drawable left = ((TextView) view(a, R.id.profilo_btn_lock_user)).getCompoundDrawables()[0];
		// The drawables are separate instances, so they are compared by constant state, which is
		// shared by drawables loaded from the same resource.
		assertEquals(a.getResources().getDrawable(drawable).getConstantState(), left.getConstantState());
	}

	/**
	 * Opens the photo menu of a view, picks "Gallery" and answers the device's picker and crop apps,
	 * as the device would, the crop with the answer given; the device's media store keeps the image.
	 */
	private static void pickImage(Activity a, int id, Intent cropped) {
		ShadowActivity device = shadowOf(a);
		// Item 1 of the photo menu is the gallery choice, which must start a chooser.
		ShadowActivity.IntentForResult picker = menu(a, id, 1);
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		// Answers the chooser with a media store uri, as if the user had picked an image; the
		// activity must then start a crop.
		device.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/77")));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult crop = device.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop's answer is whatever the caller passes, so an empty intent tests the case where
		// no image comes back.
		device.receiveResult(crop.intent, Activity.RESULT_OK, cropped);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks "Camera" in the photo menu of a view; the camera answers, given no output uri, only a thumbnail. */
	private static void camera(Activity a, int id) {
		// Item 0 of the photo menu is the camera choice, which must start an image capture.
		ShadowActivity.IntentForResult camera = menu(a, id, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The result holds only the bitmap in "data", which is the thumbnail the javadoc
		// describes.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, photo());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the photo menu of a view and picks an item: the device's app that it starts. */
	private static ShadowActivity.IntentForResult menu(Activity a, int id, int item) {
		// Registers a new MediaStandIn before each photo flow, so its file list starts empty and
		// the activity's media store calls reach it.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		click(a, id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** A small image in "data", as the crop (or the camera) answers it. */
	private static Intent photo() {
		// A 16 by 16 bitmap filled with red, so the image has real pixels to upload.
		Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		return new Intent().putExtra("data", image);
	}

	/** The device's media store: keeps each inserted image in a file and tells its path. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * The file at position i belongs to the uri with id i + 1.
		 */
		private final List<File> files = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file name comes from the count before adding: the first insert writes media0.jpg
			// and returns id 1.
			File f = new File(getContext().getCacheDir(), "media" + files.size() + ".jpg");
			files.add(f);
			Uri item = ContentUris.withAppendedId(uri, files.size());
			// Registers a stream for the new uri, so an openOutputStream on it writes to the file
			// that query later reports.
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
				try {
					return new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			});
			return item;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// Maps the id back to its file: id 1 reads position 0, so an id that was never
			// inserted raises IndexOutOfBoundsException.
			c.addRow(new Object[] { files.get((int) ContentUris.parseId(uri) - 1).getPath() });
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one changed row and stores nothing.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Reports one deleted row and leaves the files list unchanged.
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}
}
