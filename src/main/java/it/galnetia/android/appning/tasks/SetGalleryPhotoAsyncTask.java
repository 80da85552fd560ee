package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;

import java.util.HashMap;

/**
 * Async Task per aggiornare la fota segnaluta
 */
public abstract class SetGalleryPhotoAsyncTask extends GenericAsyncTask {

    /**
     * Costruttore
     * @param context Context
     */
    public SetGalleryPhotoAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean sendRequest() {
        // This upload sends multipart form data, not JSON, and never parses the reply.
        String path = getEndPointPath()+"/set_gallery_photo.php";
        try {
            String res= Net.makeHTTPPostMultiPartUploadRequest(ctx, path, getFileName(), getParams());
            // The response is only logged; any server reply, including an error body, returns
            // true.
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
