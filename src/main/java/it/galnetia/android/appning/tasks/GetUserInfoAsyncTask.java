/*
 * Posts the request body to the get_user_info endpoint and copies the first object of the returned
 * JSON array into the current-user preferences. The saved fields are id, email, nickname, sex,
 * birth date, city id and name, profile photo link, credits and preferred sex. The birth date goes
 * through Commons.formatDateForClient before saving, while the other values are stored as the
 * strings received. Returns false on a network or JSON exception.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.Net;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetUserInfoAsyncTask extends GenericJSONAsyncTask {
	
	public GetUserInfoAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath()+"/get_user_info.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONArray jarr = new JSONArray(res);
			// An empty array or a missing field throws JSONException. Because the saves run one
			// after another, fields saved before the missing one stay updated while later ones
			// keep their old values.
			JSONObject obj = jarr.getJSONObject(0);
			// This is the CURRENT_USER_ID that GetMessageAsyncTask compares with each message's
			// sender to decide its direction.
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_ID, obj.getString(JSONParameter.ID.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_EMAIL, obj.getString(JSONParameter.EMAIL.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_NICKNAME, obj.getString(JSONParameter.NICKNAME.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_SESSO, obj.getString(JSONParameter.SESSO.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_DATA_NASCITA, Commons.formatDateForClient(obj.getString(JSONParameter.DATA_NASCITA.getName())));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_ID_CITTA, obj.getString(JSONParameter.ID_CITTA.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_NOME_CITTA, obj.getString(JSONParameter.NOME_CITTA.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_LINK_FOTO_PROFILO, obj.getString(JSONParameter.LINK_FOTO_PROFILO.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_CREDITI, obj.getString(JSONParameter.CREDITI.getName()));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_SESSO_PREFERITO, obj.getString(JSONParameter.SESSO_PREFERITO.getName()));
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
