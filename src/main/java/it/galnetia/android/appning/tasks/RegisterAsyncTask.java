/*
 * Posts the request body to the set_new_user endpoint and succeeds only when the reply's result
 * field equals the result_value_ok string resource. A different result sets the server's message
 * as the error and returns false. Network or JSON exceptions return false with no message set.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterAsyncTask extends GenericJSONAsyncTask {

	public RegisterAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/set_new_user.php";
		try{
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			JSONObject obj = new JSONObject(res);
			String p_result = obj.getString(JSONParameter.RESULT.getName());
			String p_message = obj.getString(JSONParameter.MESSAGE.getName());
			// A reply missing the result or message key throws JSONException before this check, so
			// both keys are required even on success.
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
