/*
 * Posts getJSon to the user-coordinates endpoint, reads lat and lng from the single JSON object
 * returned and exposes them as public fields.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetCoordIdUserAsyncTask extends GenericJSONAsyncTask {
	
	/**
	 * Both stay null until parsed. If lat parses and lng fails, lat keeps its value while
	 * sendRequest returns false.
	 */
	public Double lat;
	public Double lng;
	
	
	public GetCoordIdUserAsyncTask(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_coord_iduser.php";
        try {
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			LogManager.debug("Ho ricevuto " + res);
			JSONObject jobj = new JSONObject(res);
			// getDouble also accepts numeric strings.
			lat = jobj.getDouble(Constants.JSONParameter.LAT.getName());
			lng = jobj.getDouble(Constants.JSONParameter.LNG.getName());
			
		} catch (CustomNetworkException e) {
			e.printStackTrace();
			return false;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	

}
