/*
 * Posts the request body to the get_premium_user_status endpoint and reads the first object of the
 * returned JSON array. It stores the user's coins, premium flag, always-premium flag and premium
 * expiry in preferences, and returns only a success flag. When the always-premium field is
 * anything other than "0", the premium flag is forced to true and the expiry is overwritten with a
 * fixed value.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract  class GetPremiumUserStatusAsyncTask extends GenericJSONAsyncTask {

	public GetPremiumUserStatusAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_premium_user_status.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			LogManager.debug("Ho ricevuto "+res);
			JSONArray jarr = new JSONArray(res);
			// An empty array makes getJSONObject(0) throw JSONException, so the method returns
			// false before saving anything.
			JSONObject obj = jarr.getJSONObject(0);
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_CREDITI, obj.getString(JSONParameter.COINS.getName()));
			// The always-premium value written here is replaced by the branch below, which writes
			// false when the field equals "0" and true otherwise.
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_ALWAYS_PREMIUM, obj.getString(JSONParameter.IS_ALWAYS_PREMIUM.getName())!="0");
			// Only the exact string "0" means not premium; "1" or any other string counts as
			// premium.
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_PREMIUM, !obj.getString(JSONParameter.IS_PREMIUM.getName()).equals("0"));
			LogManager.warn("SOno premium ? "+ !obj.getString(JSONParameter.IS_PREMIUM.getName()).equals("0"));
			LogManager.warn("Sono sempre premium"+ !obj.getString(JSONParameter.IS_ALWAYS_PREMIUM.getName()).equals("0"));
			Preferences.savePreferences(ctx, Preference.CURRENT_USER_DATA_SCADENZA_PREMIUM, obj.getString(JSONParameter.DATA_SCADENZA_PREMIUM.getName()));
			// This branch runs after the earlier saves, so for an always-premium user it overrides
			// the premium flag and expiry just read from the reply.
			if(obj.getString(JSONParameter.IS_ALWAYS_PREMIUM.getName()).equals("0")){
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_ALWAYS_PREMIUM, false);
			}else{
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_ALWAYS_PREMIUM, true);
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_PREMIUM, true);
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_DATA_SCADENZA_PREMIUM, "2115-01-13 10:41:54");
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
