package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task per aggiornare la foto profilo
 */
public abstract class SetProfilePhotoAsyncTask extends GenericAsyncTask {

    /**
     * Costruttore
     * @param context Context
     */
    public SetProfilePhotoAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        // The photo goes up as a multipart upload built from getFileName and getParams.
        String path = getEndPointPath()+"/set_profile_photo.php";
        try {
            String res= Net.makeHTTPPostMultiPartUploadRequest(ctx, path, getFileName(), getParams());

            LogManager.debug("Ho ricevuto "+res);
            // A result other than OK fails with the server's message.
            JSONObject obj = new JSONObject(res);
            if (!obj.getString(Constants.JSONParameter.RESULT.getName()).equals(ctx.getString(R.string.result_value_ok))) {
                setErrorMessage(obj.getString(Constants.JSONParameter.MESSAGE.getName()));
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

    /**
     * GetParams
     * @return Restituiamo i parametri
     */
    protected abstract HashMap<String, String> getParams();

    /**
     * GetfileNamePhoto
     * @return Restituiamo il nome del file
     */
    protected abstract String getFileName();
}
