/*
 * Requests 24-hour premium by posting getJSon to set_premium_h24.php, note the h24 order in the
 * script name. The JSON reply succeeds only when its result equals the result_value_ok resource.
 * Any other result stores the reply's message as the error. Network and parse exceptions print
 * their stack trace and return false without a message.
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
 * Richiede la premium al server per 24h
 */
public abstract class SetPremium24hAsyncTask extends GenericJSONAsyncTask {
    /** Risulato */
    protected ArrayList<People> list;

    /**
     * Costruttore
     * @param context Contesto
     */
    public SetPremium24hAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_premium_h24.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // A reply lacking result or message throws JSONException here and the task returns
            // false.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // The comparison is exact and case-sensitive against the OK resource string.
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
        // true means only that the server answered OK; this method does not fill list.
        return true;
    }
}
