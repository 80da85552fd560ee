/*
 * Looks up nearby Foursquare venues for the stored current location with a GET request that has no
 * JSON body, and appends each venue as a Place to placesList. The nested reply is walked from
 * response to venues to each venue's location. Returns false on network or JSON errors, and true
 * otherwise.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.Place;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;
import it.galnetia.android.appning.utils.Preferences;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetFoursquarePlacesAsyncTask extends GenericAsyncTask {
	
	/**
	 * Created with the task and only appended to; sendRequest never clears it.
	 */
	public ArrayList<Place> placesList = new ArrayList<Place>();
	
	public GetFoursquarePlacesAsyncTask(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected Boolean sendRequest() {
		
		// Without a stored location, both values default to -1.0, and the request is still sent
		// with them.
		double lng = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LONGITUDE, -1.0);
		double lat = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LATITUDE, -1.0);
		// Each coordinate is formatted to two decimals in the English locale, so the separator is
		// a dot; latitude 45.4642 becomes 45.46.
		String path = String.format(Locale.ITALY, Constants.FOURSQUARE_API_CHECKIN_PATTERN, String.format(Locale.ENGLISH, "%.2f", lat), String.format(Locale.ENGLISH, "%.2f", lng));

		try {
			String res = Net.makeHTTPGetRequest(ctx, path);
			
			// Creo un json object dalla risposta ricevuta
			JSONObject jobj = new JSONObject(res);
			
			//Estraggo l'oggetto response che contiene la lista dei luoghi trovati
			JSONObject jResponse = jobj.getJSONObject(Constants.JSONParameter.RESPONSE.getName());
			JSONArray jVenues = jResponse.getJSONArray(Constants.JSONParameter.VENUES.getName());
			
			for (int i = 0; i < jVenues.length(); i++) {
				
				JSONObject jsonObject = jVenues.getJSONObject(i);
				JSONObject jLocation = jsonObject.getJSONObject(Constants.JSONParameter.LOCATION.getName());
				
				Place p = new Place();
				p.setId(jsonObject.getString(Constants.JSONParameter.ID.getName()));
				p.setName(jsonObject.getString(Constants.JSONParameter.NAME.getName()));
				
				// The address is optional: a missing one leaves the empty string, while a missing
				// distance, lat or lng aborts the whole parse.
				String address = "";
				try {
					address = jLocation.getString(Constants.JSONParameter.ADDRESS.getName());
				} catch (JSONException e) { 
				}
				
				p.setAddress(address);
				p.setDistance(jLocation.getInt(Constants.JSONParameter.DISTANCE.getName()));
				p.setLat(jLocation.getDouble(Constants.JSONParameter.LAT.getName()));
				p.setLng(jLocation.getDouble(Constants.JSONParameter.LNG.getName()));
				
				placesList.add(p);
				
			}
			
			
		} catch (CustomNetworkException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

}
