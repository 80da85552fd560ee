package it.galnetia.android.appning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import it.galnetia.android.appning.activities.AppningSlideMainActivity;

public class StartTest extends AppTestCase {

	@Test
	public void loginOpensTheCheckInScreenWithTheVenuesNearTheDevice() throws Exception {
		account("anna@example.com", "segreta", "Anna");
		AppningSlideMainActivity app = login("anna@example.com", "segreta");

		ListView places = rows(app, R.id.places_list, 15);
		int last = -1;
		for (int i = 0; i < places.getAdapter().getCount(); i++) {
			TextView distance = (TextView) places.getAdapter().getView(i, null, places).findViewById(R.id.place_distance);
			int metres = Integer.parseInt(distance.getText().toString().split(" ")[0]);
			assertTrue("nearest first", metres >= last && metres <= 500);
			last = metres;
		}
	}
}
