/*
 * Asks the server to delete the user's account by posting getJSon to set_delete_user.php. The raw
 * reply is logged and then parsed for its result and message fields. Only a result equal to the
 * result_value_ee resource fails, with the reply's message as the error. Any other result string
 * is saved in result, so callers distinguish outcomes by reading that field after a true return.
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
 * Effettua la richiesta al server di eliminare l'utente
 */
public abstract class SetDeleteUserAccountAsyncTask extends GenericJSONAsyncTask {

    /** Contiene il risultato della cancellazione */
    protected String result;

    /**
     * Costruttore
     * @param context Context
     */
    public SetDeleteUserAccountAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_delete_user.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            // Logs the full reply before parsing, so even replies that fail JSON parsing appear in
            // the debug output.
            LogManager.debug("Ho ricevuto "+res);
            JSONObject obj = new JSONObject(res);
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // This is failure-by-ee, not success-by-OK: an unrecognised result value still returns
            // true and lands in result.
            if(p_result.equals(ctx.getString(R.string.result_value_ee))){
                this.setErrorMessage(p_message);
                return false;
            }else{
                result=p_result;
            }
        } catch (CustomNetworkException e) {
            // Exceptions only print, so the error message is left unset on these false returns.
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
