/*
 * Posts the request body to the set_new_user_fb endpoint and checks the result field of the JSON
 * reply against the result_value_ok string resource. A non-ok result stores the server message via
 * setErrorMessage. Network and JSON failures store the generic_error string instead, so every
 * false return here comes with an error message.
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

public abstract class LoginFacebookAsyncTask extends GenericJSONAsyncTask {

	public LoginFacebookAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/set_new_user_fb.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			LogManager.debug("Ho ricevuto "+res);
			// The raw reply is logged before parsing, so a malformed reply that makes JSONObject
			// throw still appears in the log.
			JSONObject obj = new JSONObject(res);
			String p_result = obj.getString(JSONParameter.RESULT.getName());
			String p_message = obj.getString(JSONParameter.MESSAGE.getName());
			if (!p_result.equals(ctx.getString(R.string.result_value_ok))) {
				setErrorMessage(p_message);
				return false;
			}
		}catch (CustomNetworkException e){
			e.printStackTrace();
			setErrorMessage(ctx.getString(R.string.generic_error));
			return false;
		}catch (JSONException e) {
			e.printStackTrace();
			setErrorMessage(ctx.getString(R.string.generic_error));
			return false;
		}
		return true;
	}

}
