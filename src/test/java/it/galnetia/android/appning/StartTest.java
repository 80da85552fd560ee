/*
 * Checks what a user sees after logging in: the places list and the screen that returns when
 * location is off. Each test creates an account and logs in with the AppTestCase helpers. The
 * first test walks the rows of the places list and checks that their distances never decrease and
 * stay within 500 metres. The second turns every location provider off and rebuilds the main
 * activity, which must still open on the check-in fragment.
 */
package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.fragments.CheckInPeopleFragment;

public class StartTest extends AppTestCase {

	@Test
	public void loginOpensTheCheckInScreenWithTheVenuesNearTheDevice() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		ListView places = rows(app, R.id.places_list, 15);
		// Starting at -1 lets the first row pass with any distance from 0 upward.
		int last = -1;
		for (int i = 0; i < places.getAdapter().getCount(); i++) {
			TextView distance = (TextView) places.getAdapter().getView(i, null, places).findViewById(R.id.place_distance);
			// Only the first space-separated word of the label is parsed, so a label such as "120
			// m" gives 120.
			int metres = Integer.parseInt(distance.getText().toString().split(" ")[0]);
			assertTrue("nearest first", metres >= last && metres <= 500);
			last = metres;
		}
	}

	@Test
	public void theMainScreenComesBackWhileLocationIsOff() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		login("anna@example.com", "segreta");
		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		// The providers are switched off on the Robolectric shadow, so the activity built next
		// starts with no location source at all.
		for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
		AppningSlideMainActivity again = Robolectric.buildActivity(AppningSlideMainActivity.class).setup().get();	// as Android brings it back
		assertTrue(screen(again) instanceof CheckInPeopleFragment);
	}
}
