/*
 * Logs the user out by posting getJSon to set_logout.php and parsing the JSON reply. Success
 * requires the result field to equal the literal "OK" rather than a string resource. Otherwise the
 * reply's message is set as the error. Network and parse exceptions print and return false.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SetLogoutAsyncTask extends GenericJSONAsyncTask {

    public SetLogoutAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath() + "/set_logout.php";
        try {
            // The reply must be a JSON object with both result and message keys, or JSONException
            // leads to false.
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // A hard-coded "OK" is compared here, so this check ignores the result_value_ok
            // resource the other tasks use.
            if(!p_result.equals("OK")){
                this.setErrorMessage(p_message);
                return false;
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
