/*
 * Posts the getJSon body to set_lancia_bomba.php and checks the JSON reply. The request succeeds
 * only when the result field equals the result_value_ok resource. Otherwise the reply's message is
 * stored as the error message and false is returned. CustomNetworkException and JSONException are
 * printed and return false without a message, so a caller cannot tell them apart from the return
 * value alone.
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
 * Effettua la richeista al server di lanciare la bomba
 */
public abstract class SetLanciaBombaAsyncTask extends GenericJSONAsyncTask {

    /**
     * Costruttore
     * @param context Context Context
     */
    public SetLanciaBombaAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        String path = getEndPointPath()+"/set_lancia_bomba.php";
        try {
            String res= Net.makeHTTPPostRequest(ctx, path, getJSon());
            JSONObject obj = new JSONObject(res);
            // Both fields are read before the comparison, so a reply without message fails even
            // when its result is OK.
            String p_result = obj.getString(Constants.JSONParameter.RESULT.getName());
            String p_message = obj.getString(Constants.JSONParameter.MESSAGE.getName());
            // The comparison is exact. Any other result, including differences in letter case, is
            // treated as a failure.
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
