/*
 * Posts the request body to the get_user_info_by_id endpoint and builds a People from the first
 * object of the returned JSON array, stored in p. Unlike the list tasks, it also reads credits as
 * an int and takes the blocked and preferred flags from the reply. Returns false on a network or
 * JSON exception.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetUserInfoByIdAsyncTask extends GenericJSONAsyncTask {

	/**
	 * Assigned only once the reply parses and has a first element; a later missing field leaves it
	 * partly filled.
	 */
	protected People p;

	public GetUserInfoByIdAsyncTask(Context context) {
		super(context);
	}


	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath()+"/get_user_info_by_id.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONArray jarr = new JSONArray(res);
			JSONObject jobj = jarr.getJSONObject(0);
			p = new People();
			p.setId(jobj.getString(JSONParameter.ID.getName()));
			p.setEmail(jobj.getString(JSONParameter.EMAIL.getName()));
			p.setNickname(jobj.getString(JSONParameter.NICKNAME.getName()));
			// An unknown sex string falls back to M rather than failing the request.
			try{
				p.setSesso(People.Gender.valueOf(jobj.getString(JSONParameter.SESSO.getName())));
			}catch(IllegalArgumentException e){
				p.setSesso(People.Gender.M);
			}

			p.setBirthDate(jobj.getString(JSONParameter.DATA_NASCITA.getName()));
			p.setCityId(jobj.getString(JSONParameter.ID_CITTA.getName()));
			p.setCity(jobj.getString(JSONParameter.NOME_CITTA.getName()));
			p.setImgUrl(jobj.getString(JSONParameter.LINK_FOTO_PROFILO.getName()));
			// The reply carries credits as a string, so it is converted to an int here.
			p.setCrediti(Integer.parseInt(jobj.getString(JSONParameter.CREDITI.getName())));
			try{
				// As in the list tasks, an unknown preferred-sex value falls back to E.
				p.setInterests(People.Interests.valueOf(jobj.getString(JSONParameter.SESSO_PREFERITO.getName())));
			}catch(IllegalArgumentException e){
				p.setInterests(People.Interests.E);
			}
			p.setAge(jobj.getString(JSONParameter.ETA.getName()));
			String bloccato = jobj.getString(JSONParameter.IS_BLOCCATO.getName());
			String pref = jobj.getString(JSONParameter.IS_PREFERITO.getName());
			// Only the exact string "NO" means false; any other value counts as true, so a
			// lowercase "no" is read as true.
			boolean isBloccato = bloccato.equals("NO")?false:true;
			boolean isPreferito = pref.equals("NO")?false:true;
			p.setBloccato(isBloccato);
			p.setPreferito(isPreferito);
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
