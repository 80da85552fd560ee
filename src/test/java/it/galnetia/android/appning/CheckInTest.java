/*
 * Robolectric tests of the check-in flow: the nearby venue list and its map, checking in at a
 * venue or at the current position, the people search with its filter, list and map, the place
 * search and the bomb, which are limited to premium users, the profile's map, and the touch
 * listener for a field's right icon. Other users are created with the inherited other(...), placed
 * by a latitude offset from the base position LAT, LNG. Expected markers and distances are derived
 * from those offsets. Navigation waits through screen(app, type), which returns only once the
 * fragment and its view exist. A @Before step resets the left menu's static selection, so that
 * each test starts on the first entry.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.fragments.CheckInPeopleFragment;
import it.galnetia.android.appning.fragments.CheckInPlacesFragment;
import it.galnetia.android.appning.fragments.DropBombFragment;
import it.galnetia.android.appning.fragments.LeftMenuFragment;
import it.galnetia.android.appning.fragments.PeopleInPlaceFragment;
import it.galnetia.android.appning.fragments.PlacesListFragment;
import it.galnetia.android.appning.fragments.PremiumFragment;
import it.galnetia.android.appning.fragments.ProfiloUtenteFragment;
import it.galnetia.android.appning.fragments.SeekPeopleFragment;
import it.galnetia.android.appning.fragments.ShowUserInMapFragment;
import it.galnetia.android.appning.listeners.RightDrawableOnTouchListener;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

public class CheckInTest extends AppTestCase {

	/**
	 * The touch helper's flag picks the spot: true hits the refresh icon and reloads the venues on
	 * the same screen, while false hits the text and checks in at the current position, moving to
	 * the people search.
	 */
	@Test
	public void checkInScreenShowsTheVenuesNearestFirstFiltersThemReloadsAndChecksInAtTheCurrentPosition() throws Exception {
		String me = account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		ListView places = rows(app, R.id.places_list, 15);
		assertEquals("Sushi Missori", cell(places, 0, R.id.place_name));	// nearest the searched point, 45.46,9.19
		// Distances are the leading number of each "N m" label and must not decrease down the
		// list.
		for (int i = 1; i < 15; i++)
			assertTrue(metres(places, i - 1) <= metres(places, i));
		GoogleMap map = map(screen(app), R.id.map_people);
		waitFor("own marker", () -> map.getMarkers().size() == 1);
		assertEquals(new LatLng(LAT, LNG), map.getMarkers().get(0).getPosition());

		// Only two of the fifteen venues match "libreria".
		type(app, R.id.checkin_places_filter, "libreria");
		rows(app, R.id.places_list, 2);
		assertEquals("Libreria Velasca", cell(places, 0, R.id.place_name));
		ListAdapter before = places.getAdapter();
		View here = view(app, R.id.checkin_currentpos);
		touch(here, true);
		// The reload is recognised by a new adapter, which still keeps the current filter's two
		// rows.
		waitFor("reloaded venues", () -> places.getAdapter() != before && places.getAdapter().getCount() == 2);
		assertTrue(screen(app) instanceof CheckInPeopleFragment);

		touch(here, false);
		screen(app, SeekPeopleFragment.class);
		// The check-in stored on the server carries the base position to within 1e-6 degrees.
		assertEquals(LAT, post("get_coord_iduser.php", "id_user", me).getDouble("lat"), 1e-6);
		assertEquals(LNG, post("get_coord_iduser.php", "id_user", me).getDouble("lng"), 1e-6);
	}

	@Test
	public void checkInAtATappedVenueReachesTheServerAndThePeopleScreenOpensAProfileFromItsFilteredListAndBackShowsItAgain() throws Exception {
		String me = account("anna@example.com", "segreta", "Anna");
		// Bruno and Bea are 0.0005 and 0.001 degrees north, close enough to appear in the people
		// list after the check-in.
		String bruno = other("bruno@example.com", "Bruno", "M", "1990-01-01", "E", 0.0005, null);
		other("bea@example.com", "Bea", "F", "1990-01-01", "E", 0.001, null);
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		ListView places = rows(app, R.id.places_list, 15);
		String venue = cell(places, 0, R.id.place_id);
		tap(places, 0);
		screen(app, SeekPeopleFragment.class);
		// The server's check-ins at the tapped venue list Anna first.
		JSONArray there = post("get_checkin_by_locale.php", "email", "bruno@example.com", "id_locale_fsq", venue).getJSONArray("array");
		assertEquals(me, there.getJSONObject(0).getString("id_utente"));

		ListView people = rows(app, R.id.seek_people_list, 2);
		// "BR" keeps only Bruno, so the filter ignores case.
		type(app, R.id.seek_people_filter, "BR");
		people = rows(app, R.id.seek_people_list, 1);
		assertEquals(bruno, cell(people, 0, R.id.people_id));
		tap(people, 0);
		assertEquals("Bruno", profileNickname(app));
		// Going back must restore both the filter text and the filtered list it produced.
		app.onBackPressed();
		screen(app, SeekPeopleFragment.class);
		assertEquals("BR", text(app, R.id.seek_people_filter));	// the filter as it was left
		assertEquals(bruno, cell(rows(app, R.id.seek_people_list, 1), 0, R.id.people_id));
	}

	@Test
	public void peopleNearAreTheOthersWithinTheRadiusMatchingTheSettingsNearestFirstInListAndMap() throws Exception {
		// Only Bea and Carla pass the search. Dario is "M" while the search looks for "F". Elena,
		// at 0.02 degrees (about 2.2 km), is outside the radius. Fede, born in 1960, is outside
		// ages 18 to 40. Gina has "F" in the fifth field, where the two kept have "E" or "M".
		String bea = other("bea@example.com", "Bea", "F", "1994-03-01", "E", 0.0009, null);
		String carla = other("carla@example.com", "Carla", "F", "1990-05-02", "M", 0.0027, null);
		other("dario@example.com", "Dario", "M", "1994-03-01", "E", 0.0018, null);
		other("elena@example.com", "Elena", "F", "1994-03-01", "E", 0.02, null);
		other("fede@example.com", "Fede", "F", "1960-01-01", "E", 0.001, null);
		other("gina@example.com", "Gina", "F", "1994-03-01", "F", 0.001, null);
		account("anna@example.com", "segreta", "Anna");
		Preferences.savePreferences(ctx(), Preference.SETTINGS_LOOK_FOR_KEY, "F");
		Preferences.savePreferences(ctx(), Preference.SETTINGS_INTERESTED_IN_KEY, "M");
		Preferences.savePreferences(ctx(), Preference.SETTINGS_SEARCH_AGE_START, 18);
		Preferences.savePreferences(ctx(), Preference.SETTINGS_SEARCH_AGE_END, 40);
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		rows(app, R.id.places_list, 15);
		touch(view(app, R.id.checkin_currentpos), false);
		SeekPeopleFragment seek = screen(app, SeekPeopleFragment.class);
		ListView people = rows(app, R.id.seek_people_list, 2);
		assertEquals("Bea", cell(people, 0, R.id.people_name));
		assertEquals("Carla", cell(people, 1, R.id.people_name));
		// Bea is 0.0009 degrees of latitude north, and 0.0009 × about 111 km per degree is about
		// 100 m.
		assertEquals("100 m", cell(people, 0, R.id.people_distance));

		click(app, R.id.btn_bar_map);
		assertEquals(View.VISIBLE, view(app, R.id.lyt_map).getVisibility());
		GoogleMap map = map(seek, R.id.seek_map);
		waitFor("two markers", () -> map.getMarkers().size() == 2);
		click(app, R.id.btn_bar_list);
		// Switching to the list and back to the map must refill the markers rather than add a
		// second set, so the count stays at 2.
		click(app, R.id.btn_bar_map);
		assertEquals(2, map.getMarkers().size());	// filled again, not twice
		Marker first = map.getMarkers().get(0), second = map.getMarkers().get(1);
		// Each marker's snippet holds the user's id, which tells Carla's marker from Bea's
		// whatever their order.
		Marker carlaMarker = carla.equals(first.getSnippet()) ? first : second;
		assertEquals(bea, (carlaMarker == first ? second : first).getSnippet());
		assertEquals(LAT + 0.0027, carlaMarker.getPosition().latitude, 1e-6);
		assertTrue(map.clickMarker(carlaMarker));
		assertEquals("Carla", profileNickname(app));
	}

	@Test
	public void withNoFixYetATouchOnTheCurrentPositionChecksInNowhere() throws Exception {
		// The location providers stay enabled but have no last fix, so a check-in at the current
		// position can only fail with the error toast.
		noCachedFix();
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		touch(view(app, R.id.checkin_currentpos), false);
		waitForToast(app.getString(R.string.checkin_set_error));
		assertTrue(screen(app) instanceof CheckInPeopleFragment);
	}

	@Test
	public void theCheckInScreenStoppedAndStartedAgainKeepsOneOwnMarker() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		ActivityController<AppningSlideMainActivity> main = mainScreen("anna@example.com", "segreta");
		GoogleMap map = map(screen(main.get(), CheckInPeopleFragment.class), R.id.map_people);
		waitFor("own marker", () -> map.getMarkers().size() == 1);
		Marker first = map.getMarkers().get(0);
		// A full stop and restart must redraw the own marker as a new Marker object, and still
		// leave only one.
		main.pause().stop().restart().resume();
		waitFor("own marker drawn again", () -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != first);
	}

	@Test
	public void typingInThePlacesFilterAfterTheVenueSearchFailedKeepsThePlacesScreen() throws Exception {
		AppningSlideMainActivity app = premiumLogin("anna@example.com");
		rows(app, R.id.places_list, 15);
		// The venue-search URL pattern is pointed at an unreachable local port, so the places
		// screen's search fails with the "Errore" toast.
		Constants.FOURSQUARE_API_CHECKIN_PATTERN = "http://127.0.0.1:1/v2/venues/search?ll=%s,%sf";	// out of reach
		click(app, R.id.left_menu_button_2);
		screen(app, CheckInPlacesFragment.class);
		waitForToast("Errore");
		type(app, R.id.checkin_places_filter, "libreria");
		assertTrue(screen(app) instanceof CheckInPlacesFragment);
	}

	/**
	 * The places screen opens with no cached fix and still draws one own marker. Fixes from both
	 * providers at LAT + 0.01 must then move that marker there.
	 */
	@Test
	public void thePlacesScreenWithNoCachedFixMovesItsMarkerToTheFirstFix() throws Exception {
		AppningSlideMainActivity app = premiumLogin("anna@example.com");
		rows(app, R.id.places_list, 15);
		noCachedFix();
		click(app, R.id.left_menu_button_2);
		GoogleMap map = map(screen(app, CheckInPlacesFragment.class), R.id.map_places);
		waitFor("own marker", () -> map.getMarkers().size() == 1);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(LAT + 0.01);
			fix.setLongitude(LNG);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations()).simulateLocation(fix);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new LatLng(LAT + 0.01, LNG), map.getMarkers().get(0).getPosition());
	}

	@Test
	public void aProfileThatFailedToLoadStillShowsTheUserOnTheMap() throws Exception {
		other("bea@example.com", "Bea", "F", "1990-01-01", "E", 0.002, null);
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		checkInHere(app);
		// The profile is tapped while the server is out of reach, so the profile fails to load.
		// The map button must still place Bea at her list position, 0.002 degrees north.
		offline(() -> tap(rows(app, R.id.seek_people_list, 1), 0));	// out of reach while the profile loads
		screen(app, ProfiloUtenteFragment.class);
		waitForToast(app.getString(R.string.generic_error));
		click(app, R.id.profilo_btn_showOnMap);
		GoogleMap map = map(screen(app, ShowUserInMapFragment.class), R.id.map_people);
		waitFor("marker", () -> map.getMarkers().size() == 1);
		assertEquals(new LatLng(LAT + 0.002, LNG), map.getMarkers().get(0).getPosition());
	}

	/**
	 * For a standard user the bomb and place search, whether reached by the buttons or by menu
	 * entries 2 and 4, lead to the premium screen, and each shows its own dialog message.
	 */
	@Test
	public void theBombAndPlaceSearchButtonsAndMenuEntriesSendAStandardUserToThePremiumScreen() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		checkInHere(app);
		assertEquals(View.VISIBLE, view(app, R.id.img_bomba_lock).getVisibility());
		click(app, R.id.btn_bomba);
		assertPremium(app, R.string.key_non_puoi_lanciare_bombe);
		click(app, R.id.left_menu_button_2);
		assertPremium(app, R.string.key_non_puoi_cercare_locale);
		// Menu entry 1 returns to the check-in screen, where a new check-in reaches the people
		// search and its search button.
		click(app, R.id.left_menu_button_1);
		checkInHere(app);
		click(app, R.id.btn_cerca);
		assertPremium(app, R.string.key_non_puoi_cercare_locale);
		click(app, R.id.left_menu_button_4);
		assertPremium(app, R.string.key_non_puoi_lanciare_bombe);
	}

	@Test
	public void searchByPlaceShowsWhoIsCheckedInAtTheChosenVenueAndOpensTheirProfile() throws Exception {
		// Bea and Bruno are at the same spot, but only Bea is checked in at a venue, so only she
		// is listed at it.
		other("bea@example.com", "Bea", "F", "1990-01-01", "E", 0.0011, "53d8e9f0a1b2c3d4e5f60709");
		other("bruno@example.com", "Bruno", "M", "1990-01-01", "E", 0.0011, null);
		AppningSlideMainActivity app = premiumLogin("anna@example.com");
		checkInHere(app);
		// For a premium user the lock on the search button is hidden, and the search opens the
		// places screen directly.
		assertEquals(View.INVISIBLE, view(app, R.id.img_cerca_lock).getVisibility());
		click(app, R.id.btn_cerca);
		CheckInPlacesFragment places = screen(app, CheckInPlacesFragment.class);
		waitFor("own marker", () -> map(places, R.id.map_places).getMarkers().size() == 1);
		tap(rows(app, R.id.places_list, 15), 0);
		screen(app, PlacesListFragment.class);
		rows(app, R.id.places_list, 15);
		type(app, R.id.places_list_filter, "enoteca");
		tap(rows(app, R.id.places_list, 1), 0);
		screen(app, PeopleInPlaceFragment.class);
		ListView people = rows(app, R.id.people_in_place_list, 1);
		assertEquals("Bea", cell(people, 0, R.id.people_name));
		tap(people, 0);
		assertEquals("Bea", profileNickname(app));
	}

	/**
	 * The bomb circle starts at 500 m, centred on the base position. Seek bar step 3 of 0 to 4
	 * gives 1600 m, replacing the circle rather than adding one. At roughly 111 km per degree, Bea
	 * (0.003, about 330 m) and Carla (0.012, about 1.3 km) fall inside and get a bomb chat, while
	 * Dario (0.03, about 3.3 km) does not.
	 */
	@Test
	public void aBombWithinTheChosenRadiusReachesEveryOtherUserCheckedInThereAsABombChat() throws Exception {
		other("bea@example.com", "Bea", "F", "1990-01-01", "E", 0.003, null);
		other("carla@example.com", "Carla", "F", "1990-01-01", "E", 0.012, null);
		other("dario@example.com", "Dario", "M", "1990-01-01", "E", 0.03, null);
		AppningSlideMainActivity app = premiumLogin("anna@example.com");
		click(app, R.id.left_menu_button_4);
		DropBombFragment bomb = screen(app, DropBombFragment.class);
		GoogleMap map = map(bomb, R.id.bomb_map);
		assertEquals(1, map.getCircles().size());
		assertEquals(500, map.getCircles().get(0).getRadius(), 0);
		assertEquals(new LatLng(LAT, LNG), map.getCircles().get(0).getCenter());
		SeekBar radius = (SeekBar) view(app, R.id.drop_bomb_distance_radius);
		assertEquals(4, radius.getMax());
		radius.setProgress(3);
		assertEquals(1, map.getCircles().size());
		assertEquals(1600, map.getCircles().get(0).getRadius(), 0);

		// A send with empty text creates no chat, even after two seconds of looper time.
		click(app, R.id.drop_bomb_send);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, chats("bea@example.com").length());
		type(app, R.id.drop_bomb_text, "Aperitivo in piazza!");
		click(app, R.id.drop_bomb_send);
		waitForToast(app.getString(R.string.drop_bomb_send_result_ok));
		for (String email : new String[] { "bea@example.com", "carla@example.com" }) {
			JSONObject chat = chats(email).getJSONObject(0);
			assertEquals("YES", chat.getString("is_bomba"));
			JSONArray msgs = post("get_message.php", "email", email, "id_user_end", chat.getString("id_utente_end"), "number_rows", 10).getJSONArray("array");
			assertEquals("Aperitivo in piazza!", msgs.getJSONObject(0).getString("testo"));
			// In this test a bomb message is stored with type "3", while say() in ChatTest posts
			// type "1".
			assertEquals("3", msgs.getJSONObject(0).getString("id_tipologia_msg"));
		}
		assertEquals(0, chats("dario@example.com").length());
	}

	@Test
	public void theProfileShowsTheUserOnTheMapAtTheirLastCheckIn() throws Exception {
		other("bea@example.com", "Bea", "F", "1990-01-01", "E", 0.002, null);
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");
		checkInHere(app);
		tap(rows(app, R.id.seek_people_list, 1), 0);
		assertEquals("Bea", profileNickname(app));
		click(app, R.id.profilo_btn_showOnMap);
		ShowUserInMapFragment shown = screen(app, ShowUserInMapFragment.class);
		GoogleMap map = map(shown, R.id.map_people);
		waitFor("marker", () -> map.getMarkers().size() == 1);
		assertEquals(new LatLng(LAT + 0.002, LNG), map.getMarkers().get(0).getPosition());
		// The camera must also be centred on the user's marker, not just show it.
		assertEquals(new LatLng(LAT + 0.002, LNG), map.getCameraPosition().target);
	}

	@Test
	public void theRightIconOfAFieldAwayFromItsParentsLeftEdgeIsStillHit() {
		FrameLayout parent = new FrameLayout(ctx());
		parent.setPadding(200, 0, 0, 0);
		TextView field = new TextView(ctx());
		field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_refresh, 0);
		parent.addView(field, new FrameLayout.LayoutParams(300, 80));
		// Measure and layout give the field its 300 × 80 size and place it after the padding,
		// which the touch coordinates need.
		parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 720, 200);
		StringBuilder hits = new StringBuilder();
		field.setOnTouchListener(new RightDrawableOnTouchListener(field) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				hits.append("icon ");
				return true;
			}

			@Override
			public boolean onTextTouch(MotionEvent event) {
				hits.append("text ");
				return true;
			}
		});
		touch(field, true);
		touch(field, false);
		assertEquals("icon text ", hits.toString());
	}

	// ---- helpers

	private static LocationManager locations() {
		return (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The providers stay on, but the device has no fix yet. */
	private static void noCachedFix() {
		// The providers stay enabled and only their last known fixes are cleared.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(locations()).setLastKnownLocation(provider, null);
	}

	/** A new process starts with the left menu's first entry selected. */
	@Before
	public void freshMenu() throws Exception {
		// BUTTON_SELECTED is a static field, so its value would survive from one test to the next
		// in the same process. Setting it to 1 by reflection restores the first entry.
		Field selected = LeftMenuFragment.class.getDeclaredField("BUTTON_SELECTED");
		selected.setAccessible(true);
		selected.setInt(null, 1);
	}

	private static AppningSlideMainActivity premiumLogin(String email) throws Exception {
		account(email, "segreta", "Anna");
		// Premium is set on the server before login. The flag reaches preferences asynchronously,
		// hence the wait.
		post("set_always_premium.php", "email", email);
		AppningSlideMainActivity app = login(email, "segreta");
		waitFor("premium", () -> Preferences.readBooleanPreference(ctx(), Preference.CURRENT_USER_IS_PREMIUM));
		return app;
	}

	/** From the check-in screen: a touch on the current-position text, then the people screen. */
	private static void checkInHere(AppningSlideMainActivity app) {
		screen(app, CheckInPeopleFragment.class);
		// The fifteen venues must have loaded before the current-position text is touched.
		rows(app, R.id.places_list, 15);
		touch(view(app, R.id.checkin_currentpos), false);
		screen(app, SeekPeopleFragment.class);
	}

	private static void assertPremium(AppningSlideMainActivity app, int message) {
		screen(app, PremiumFragment.class);
		assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The dialog is dismissed so that the next navigation runs with no dialog left open.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	private static <T extends Fragment> T screen(AppningSlideMainActivity app, Class<T> type) {
		// Both the fragment type and its view are required, because callers look up views by id
		// right after.
		waitFor(type.getSimpleName(), () -> type.isInstance(screen(app)) && screen(app).getView() != null);
		return type.cast(screen(app));
	}

	private static View view(View root, int id) {
		return root.findViewById(id);
	}

	private static GoogleMap map(Fragment screen, int id) {
		// The map fragment is a child of the screen's fragment, so it is found through the child
		// fragment manager.
		return ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(id)).getMap();
	}

	private static String cell(ListView lv, int row, int id) {
		// The row is built directly from the adapter with no view to reuse, so it can be read even
		// when the ListView has not laid it out.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	private static int metres(ListView lv, int row) {
		return Integer.parseInt(cell(lv, row, R.id.place_distance).split(" ")[0]);
	}

	private static String profileNickname(AppningSlideMainActivity app) {
		screen(app, ProfiloUtenteFragment.class);
		waitFor("profile", () -> text(app, R.id.profilo_txt_nickname).length() > 0);
		return text(app, R.id.profilo_txt_nickname);
	}
}
