/*
 * Posts getJSon to the check-in-by-venue endpoint and maps each element of the array reply to a
 * People carrying id, nickname, gender, photo link, age and coordinates. Any network error or
 * missing field returns false.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  abstract class GetCheckinByLocaleAsyncTask extends GenericJSONAsyncTask {
	
	protected ArrayList<People> list;
	
	public GetCheckinByLocaleAsyncTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_checkin_by_locale.php";
        try {
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			// Runs after the request and calls getJSon again to log the body sent, then the raw
			// reply.
			LogManager.debug("Ho inviato " + getJSon().toString());
			LogManager.debug("Ho ricevuto " + res);
			
			JSONArray jarr = new JSONArray(res);
			
			
			list = new ArrayList<People>();
			for (int i=0; i<jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				
				People p = new People();
				// The user id is read from ID_UTENTE here, not ID.
				p.setId(jobj.getString( Constants.JSONParameter.ID_UTENTE.getName()));
				p.setNickname(jobj.getString( Constants.JSONParameter.NICKNAME.getName()));
				
				try {
					// Unknown gender strings fall back to M.
					p.setSesso(People.Gender.valueOf(jobj.getString( Constants.JSONParameter.SESSO.getName())));
				} catch(IllegalArgumentException e) {
					p.setSesso(People.Gender.M);
				}

				p.setImgUrl(jobj.getString( Constants.JSONParameter.LINK_FOTO_PROFILO.getName()));
				// Distance is set to 0 rather than read from the reply.
				p.setDistance(0);
				p.setAge(jobj.getString(Constants.JSONParameter.ETA.getName()));
				// Coordinates stay strings, as received.
				p.setLat(jobj.getString( Constants.JSONParameter.LAT.getName() ));
				p.setLng(jobj.getString( Constants.JSONParameter.LNG.getName() ));
				
				list.add(p);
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
