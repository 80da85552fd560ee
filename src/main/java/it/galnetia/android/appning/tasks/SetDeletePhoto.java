/*
 * Requests deletion of a photo by posting the JSON from getJSon to set_delete_photo.php. The
 * reply's result must equal the result_value_ok resource for true. Otherwise the reply's message
 * is set as the error and false is returned. A network failure or an unparsable reply prints its
 * trace and returns false, leaving the error message unset.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SetDeletePhoto extends GenericJSONAsyncTask {
    public SetDeletePhoto(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_delete_photo.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // A missing result or message key throws here and takes the JSONException path.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // On a non-OK result, the message read above is the text handed to setErrorMessage.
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
