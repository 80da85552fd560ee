/*
 * Posts the request body to the set_always_premium endpoint, logs the raw reply, and checks its
 * result field against the result_value_ok string resource. It changes no local preferences. A
 * non-ok result passes the server message to setErrorMessage, and exceptions return false without
 * setting one.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SetAllwaysPremiumAsyncTask extends	GenericJSONAsyncTask {

	public SetAllwaysPremiumAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/set_always_premium.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			LogManager.debug("Ho ricevuto "+res);
			JSONObject obj = new JSONObject(res);
			String p_result = obj.getString(JSONParameter.RESULT.getName());
			String p_message = obj.getString(JSONParameter.MESSAGE.getName());
			// This is exact, case-sensitive string equality, so any difference from the resource
			// value counts as failure.
			if (!p_result.equals(ctx.getString(R.string.result_value_ok))) {
				setErrorMessage(p_message);
				return false;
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
