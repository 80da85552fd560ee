/*
 * Posts the body from getJSon to get_city.php under the endpoint path, then turns the JSON array
 * reply into the cities map, from name to id.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetCityAsyncTask extends GenericJSONAsyncTask {
	
	/**
	 * Nome della città -> id della città
	 */
	protected HashMap<String, String> cities;
	
	public GetCityAsyncTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_city.php";
		try {
			// A network error or a malformed reply returns false; if parsing fails midway, cities
			// keeps the entries read so far.
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONArray jarr = new JSONArray(res);
			
			cities = new HashMap<String, String>();
			for (int i=0; i<jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				// A repeated city name keeps the id of its last occurrence.
				cities.put(jobj.getString(Constants.JSONParameter.NOME.getName()),
						jobj.getString(Constants.JSONParameter.ID.getName()));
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
