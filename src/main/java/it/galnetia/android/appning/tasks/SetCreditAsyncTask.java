/*
 * Sends the credit request by posting the body from getJSon to set_credit.php and turning the JSON
 * reply into a Boolean. It returns true only when the result field matches the result_value_ok
 * resource. On any other result the server's message becomes the error message. Transport and
 * parse exceptions are printed and return false with no message set.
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
 * Async task per ottenere il credito per l'utente
 */
public abstract class SetCreditAsyncTask extends GenericJSONAsyncTask {

    /**
     * Costruttore
     */
    public SetCreditAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_credit.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            // Read before the check, so the message key is required even on a successful reply.
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // On failure the server's own text is passed up through setErrorMessage for the caller
            // to show.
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
