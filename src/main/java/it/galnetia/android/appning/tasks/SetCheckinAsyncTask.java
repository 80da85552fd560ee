/*
 * Sends a check-in request by posting the JSON built by getJSon to set_checkin.php and reading the
 * reply's result and message fields. The call succeeds only when result equals the result_value_ok
 * string resource. Any other result stores the server's message through setErrorMessage. A
 * CustomNetworkException or a malformed reply prints its stack trace and returns false without
 * setting a message.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task per la richiesta del checkin al server
 */
public abstract class SetCheckinAsyncTask extends GenericJSONAsyncTask {

    /** Lista di chi è stato trovato */
    protected ArrayList<People> list;

    /**
     * Costruttore
     * @param context Context
     */
    public SetCheckinAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_checkin.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            // Both fields are read before the comparison, so a reply that lacks message fails
            // through JSONException even when its result is OK.
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // The comparison is exact and case-sensitive. Any result differing from the resource
            // string, even only in letter case, is treated as a failure.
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
        // Reached only after the request, the parse and the OK check have all passed.
        return true;
    }
}
