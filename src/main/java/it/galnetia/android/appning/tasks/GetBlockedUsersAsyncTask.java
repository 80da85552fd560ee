/*
 * Posts the getJSon body to the blocked-users endpoint under getEndPointPath and turns the JSON
 * array reply into People objects in list, each marked blocked. sendRequest returns true only
 * after every element parses. A network error or any JSON problem returns false.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  abstract class GetBlockedUsersAsyncTask extends GenericJSONAsyncTask {
	
	/**
	 * Null until a reply parses as an array; a new list replaces it on each call.
	 */
	protected ArrayList<People> list;
	
	public GetBlockedUsersAsyncTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_blocked_users.php";
        try {
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONArray jarr = new JSONArray(res);
			
			
			list = new ArrayList<People>();
			for (int i=0; i<jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				
				People p = new People();
				// getString throws JSONException for any missing required key, which aborts the
				// loop and returns false, with earlier users left in list.
				p.setId(jobj.getString( Constants.JSONParameter.ID.getName()));
				p.setEmail(jobj.getString( Constants.JSONParameter.EMAIL.getName()));
				p.setNickname(jobj.getString( Constants.JSONParameter.NICKNAME.getName()));
				
				try {
					// valueOf is case-sensitive, so any value that does not match a Gender
					// constant exactly, such as "X", becomes M.
					p.setSesso(People.Gender.valueOf(jobj.getString( Constants.JSONParameter.SESSO.getName())));
				} catch(IllegalArgumentException e) {
					p.setSesso(People.Gender.M);
				}

				p.setBirthDate(jobj.getString( Constants.JSONParameter.DATA_NASCITA.getName()));
				p.setCityId(jobj.getString( Constants.JSONParameter.ID_CITTA.getName()));
				p.setCity(jobj.getString( Constants.JSONParameter.NOME_CITTA.getName()));
				p.setImgUrl(jobj.getString( Constants.JSONParameter.LINK_FOTO_PROFILO.getName()));
				try {
					// Likewise, an unknown preference falls back to E.
					p.setInterests(People.Interests.valueOf(jobj.getString( Constants.JSONParameter.SESSO_PREFERITO.getName())));
				} catch(IllegalArgumentException e) {
					p.setInterests(People.Interests.E);
				}
				p.setAge(jobj.getString(Constants.JSONParameter.ETA.getName()));
				
				p.setBloccato(true);
				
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
