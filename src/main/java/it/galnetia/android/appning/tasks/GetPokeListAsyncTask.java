/*
 * Posts the request body to the get_poke_list1 endpoint and turns each element of the returned
 * JSON array into a Poke. Each Poke carries its id, sender nickname, sender user id, date and chat
 * id, and the results go into list. A network or JSON exception is logged and makes sendRequest
 * return false.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.Poke;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetPokeListAsyncTask extends GenericJSONAsyncTask {
	
	protected ArrayList<Poke> list;

	public GetPokeListAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_poke_list1.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());		
			LogManager.debug("Ho ricevuto "+res);
			JSONArray jarr = new JSONArray(res);
			// An empty array yields an empty list. An element missing a field stops the loop, and
			// the pokes read before it stay in the list.
			list = new ArrayList<Poke>();
			for(int i=0; i<jarr.length() ; i++ ){
				JSONObject jobj = jarr.getJSONObject(i);
				Poke p = new Poke();
				p.setId(jobj.getString(JSONParameter.ID.getName()));
				p.setSender(jobj.getString(JSONParameter.NICKNAME.getName()));
				p.setIdUser(jobj.getString(JSONParameter.ID_USER_START.getName()));
				p.setDate(jobj.getString(JSONParameter.DATA.getName()));
				p.setChatId(jobj.getString("id_chat"));
				list.add(p);
			}
		}catch (CustomNetworkException e){
			e.printStackTrace();
			return false;
		}catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
