/*
 * Posts the request body to the set_login endpoint and reads a JSON object with result and message
 * fields. Success requires result to equal the result_value_ok string resource. Otherwise the
 * server message is passed to setErrorMessage and false is returned.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginAsyncTask extends GenericJSONAsyncTask {

	public LoginAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath()+"/set_login.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONObject obj = new JSONObject(res);
			String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
			String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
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
