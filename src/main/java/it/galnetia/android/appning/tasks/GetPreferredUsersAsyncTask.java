/*
 * Posts the request body to the get_preferred_users endpoint and maps each element of the returned
 * JSON array to a People profile in list. Sex and preferred-sex strings are converted to enum
 * constants. Every profile is marked with setBloccato(true) whatever the reply says. A network or
 * JSON exception makes sendRequest return false.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.Net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetPreferredUsersAsyncTask extends GenericJSONAsyncTask {
	
	protected ArrayList<People> list;

	public GetPreferredUsersAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_preferred_users.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONArray jarr = new JSONArray(res);
			list = new ArrayList<People>();
			for(int i=0; i<jarr.length() ; i++ ){
				JSONObject jobj = jarr.getJSONObject(i);
				People p = new People();
				p.setId(jobj.getString(JSONParameter.ID.getName()));
				p.setEmail(jobj.getString(JSONParameter.EMAIL.getName()));
				p.setNickname(jobj.getString(JSONParameter.NICKNAME.getName()));
				// Enum valueOf throws IllegalArgumentException for a string that names no
				// constant, so an unknown sex value falls back to M instead of aborting the whole
				// list.
				try{
					p.setSesso(People.Gender.valueOf(jobj.getString(JSONParameter.SESSO.getName())));
				}catch(IllegalArgumentException e){
					p.setSesso(People.Gender.M);
				}
				p.setBirthDate(jobj.getString(JSONParameter.DATA_NASCITA.getName()));
				p.setCityId(jobj.getString(JSONParameter.ID_CITTA.getName()));
				p.setCity(jobj.getString(JSONParameter.NOME_CITTA.getName()));
				p.setImgUrl(jobj.getString(JSONParameter.LINK_FOTO_PROFILO.getName()));
				// Likewise, a preferred-sex string that names no Interests constant falls back to
				// E.
				try{
					p.setInterests(People.Interests.valueOf(jobj.getString(JSONParameter.SESSO_PREFERITO.getName())));
				}catch(IllegalArgumentException e){
					p.setInterests(People.Interests.E);
				}
				p.setAge(jobj.getString(JSONParameter.ETA.getName()));
				p.setBloccato(true);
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
