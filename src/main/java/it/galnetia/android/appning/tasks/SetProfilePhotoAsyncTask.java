package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import java.util.HashMap;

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
        // The photo goes up as a multipart upload built from getFileName and getParams; the reply
        // is not parsed.
        String path = getEndPointPath()+"/set_profile_photo.php";
        try {
            String res= Net.makeHTTPPostMultiPartUploadRequest(ctx, path, getFileName(), getParams());

            // The response is only logged, so any reply the server gives returns true.
            LogManager.debug("Ho ricevuto "+res);
        } catch (CustomNetworkException e) {
            // Only a network exception makes this return false.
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
