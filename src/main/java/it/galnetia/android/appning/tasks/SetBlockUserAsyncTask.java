/*
 * Asks the server to block a user by posting the JSON from getJSon to set_block_user.php and
 * parsing the reply as a JSON object with result and message fields. Only a result equal to the
 * result_value_ee string resource counts as failure. Any other result string is stored in result
 * for the subclass to read once the call has returned true.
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
 * Effettua la richiesta al server per esegire subBlockUser
 */
public abstract class SetBlockUserAsyncTask extends GenericJSONAsyncTask {

    /** Contiene il risultato della sub */
    protected String result;

    /**
     * Costruttore
     * @param context Context
     */
    public SetBlockUserAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        // The script name is appended to the base path returned by getEndPointPath, so it carries
        // its own leading slash.
        String path = getEndPointPath()+"/set_block_user.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // getString throws JSONException on a missing key, so a reply must carry both result
            // and message or the task returns false before the check.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // The match is exact. A result such as "OK", or any value other than the ee resource,
            // takes the else branch and is kept.
            if(p_result.equals(ctx.getString(R.string.result_value_ee))){
                this.setErrorMessage(p_message);
                return false;
            }else{
                result=p_result;
            }
        } catch (CustomNetworkException e) {
            // Network and parse failures only print the stack trace, so the error message stays
            // unset on these false returns.
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
