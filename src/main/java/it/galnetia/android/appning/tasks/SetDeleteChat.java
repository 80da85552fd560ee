/*
 * Requests deletion of a chat by posting the getJSon body to set_delete_chat.php. The reply must
 * be a JSON object whose result equals the result_value_ok resource. A different result copies the
 * reply's message into the error message and returns false. Network and JSON exceptions are
 * printed and also return false.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async Task per eliminare una chat
 */
public abstract  class SetDeleteChat extends GenericJSONAsyncTask {
    public SetDeleteChat(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_delete_chat.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // Both result and message must exist in the reply. A missing key throws JSONException
            // and ends in false.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // Only an exact match with the OK resource counts as success.
            if(!p_result.equals(ctx.getString(R.string.result_value_ok))){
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
