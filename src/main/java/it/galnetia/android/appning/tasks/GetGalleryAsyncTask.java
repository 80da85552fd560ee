/*
 * Posts getJSon to the gallery endpoint and turns each element of the array reply into a Foto with
 * its ids and two image links, collected in list. Returns false on network or JSON errors.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.Foto;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Net;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  abstract class GetGalleryAsyncTask extends GenericJSONAsyncTask {
	
	protected ArrayList<Foto> list;
	
	public GetGalleryAsyncTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_gallery.php";
        try {
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			
			JSONArray jarr = new JSONArray(res);
			
			
			list = new ArrayList<Foto>();
			for (int i=0; i<jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				
				Foto f = new Foto();
				// Two ids are kept, ID and ID_FOTO, each read as a string.
				f.setId(jobj.getString( Constants.JSONParameter.ID.getName()));
				f.setIdFoto(jobj.getString( Constants.JSONParameter.ID_FOTO.getName()));
				// The big image link goes to imgUrl and the thumbnail link to imgThumb. Every
				// field is required, so a missing one fails the request.
				f.setImgUrl(jobj.getString( Constants.JSONParameter.LINK_FOTO_BIG.getName()));
				f.setImgThumb(jobj.getString( Constants.JSONParameter.LINK_FOTO_THUMB.getName()));
				
				list.add(f);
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
