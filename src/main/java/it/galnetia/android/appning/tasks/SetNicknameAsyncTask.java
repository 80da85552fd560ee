/*
 * Updates the nickname by posting the JSON body from getJSon to set_nickname.php and checking the
 * reply. True requires the reply's result to equal the result_value_ok resource. On any other
 * result the server's message becomes the error message. Transport and JSON exceptions are printed
 * and give false with no message.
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
 * Async task per la richiesta di aggiornare il nickname
 */
public abstract class SetNicknameAsyncTask extends GenericJSONAsyncTask {

    /**
     * Costruttore
     * @param context Context
     */
    public SetNicknameAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_nickname.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // Both keys are mandatory: getString throws on a missing one, which ends in the
            // JSONException branch.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // The server's message is passed through unchanged, so the text the user sees comes
            // from the reply.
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
