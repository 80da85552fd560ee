/*
 * Sends a chat message by posting getJSon to set_message_v2.php. The raw reply is logged and then
 * parsed as JSON. The task returns true only when result equals the result_value_ok resource. Any
 * other result sets the reply's message as the error. Network failures and malformed replies print
 * their trace and return false without a message.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Effettua la richiesta al server di inviare un messaggio
 */
public abstract class SetMessageV2AsyncTask extends GenericJSONAsyncTask {

    /**
     * Costruttore
     * @param context Context
     */
    public SetMessageV2AsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_message_v2.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            // The reply is logged before parsing, so malformed replies still show up in debug
            // output.
            LogManager.debug("Ho ricevuto "+res);
            JSONObject obj = new JSONObject(res);
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            // The message is required even on success, because a missing key throws JSONException.
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // An exact match with the OK resource is needed; anything else returns false with the
            // server's text.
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
