/*
 * Sends a user invitation by posting getJSon to set_user_invite.php and checking the JSON reply's
 * result against the result_value_ok resource. A matching result returns true. Otherwise the
 * reply's message is set as the error and false is returned. Network and parsing exceptions are
 * printed and return false without setting a message.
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
 * Chiamata al server per eseguire l'invito dell'utente
 */
public abstract class SetUserInviteAsyncTask extends GenericJSONAsyncTask {

    /**
     * Costruttore
     * @param context Context
     */
    public SetUserInviteAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_user_invite.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // getString requires both keys; a missing one throws and takes the JSONException path.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // Only an exact match with the OK resource string counts as success.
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
