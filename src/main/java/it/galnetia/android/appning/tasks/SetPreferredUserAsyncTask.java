/*
 * Sets the preferred user by posting getJSon to set_preferred_user.php and reading result and
 * message from the JSON reply. Only a result equal to the result_value_ee resource is a failure,
 * reported with the reply's message. Every other result string is stored in result and the task
 * returns true, so callers inspect result to know which outcome the server chose.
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
 * Effettua la richeista al server di settare
 * l'utente preferito
 */
public abstract class SetPreferredUserAsyncTask extends GenericJSONAsyncTask {

    /** CONtiene il risultato della sub */
    protected String result;

    /**
     * Costruttore
     * @param context Context
     */
    public SetPreferredUserAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_preferred_user.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // The test looks for the ee value, not for OK, so unexpected results are accepted and
            // stored.
            if(p_result.equals(ctx.getString(R.string.result_value_ee))){
                this.setErrorMessage(p_message);
                return false;
            }else{
                // result is written only on this path, so it keeps its previous value, null at
                // first, after any false return.
                result=p_result;
            }
        } catch (CustomNetworkException e) {
            // Exceptions are printed only; no error message is set for them.
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
