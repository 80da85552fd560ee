/*
 * Fetches the chat list by posting getJSon to the chat-list endpoint and builds one Chat per array
 * element, with the other user as its People. While parsing, it also records each chat's last
 * message id in preferences, under a key derived from that id, unless the stored value already
 * marks it as checked. Returns false on network errors or JSON errors in required fields, and true
 * otherwise.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.Chat;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;
import it.galnetia.android.appning.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  abstract class GetChatListAsyncTask extends GenericJSONAsyncTask {
	
	protected ArrayList<Chat> list;
	
	public GetChatListAsyncTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_chat_list1.php";
        try {
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			
			// Logs the whole raw reply at info level.
			LogManager.info("Ho ricevuto chatlist"+res);
			
			JSONArray jarr = new JSONArray(res);
			
			
			list = new ArrayList<Chat>();
			for (int i=0; i<jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				
				
				People p = new People();
				Chat c = new Chat();
			
				c.setId(jobj.getString( Constants.JSONParameter.ID.getName()));
				// The chat id comes from ID, while the other participant's id comes from
				// ID_UTENTE_END.
				p.setId(jobj.getString( Constants.JSONParameter.ID_UTENTE_END.getName()));
				
				c.setDataUpdate(jobj.getString( Constants.JSONParameter.DATA_UPDATE.getName()));
				c.setLastMsgId(jobj.getString( Constants.JSONParameter.LAST_MSG_ID.getName()));
				
				p.setNickname(jobj.getString( Constants.JSONParameter.NICKNAME.getName()));
				
				try {
					p.setSesso(People.Gender.valueOf(jobj.getString( Constants.JSONParameter.SESSO.getName())));
				} catch(IllegalArgumentException e) {
					p.setSesso(People.Gender.M);
				}
				
				// Each flag is true only for the exact string YES; any other value, a missing key
				// or any exception leaves it false.
				boolean isMiracolo = false;
				boolean isBomba = false;
				boolean isPreferito = false;
				
				try {
					if ( jobj.getString( Constants.JSONParameter.IS_MIRACOLO.getName() ).equals("YES") ) {
						isMiracolo = true;
					} else {
						isMiracolo = false;
					}
				} catch (Exception e ) {
					
				}
				
				try {
					if ( jobj.getString( Constants.JSONParameter.IS_BOMBA.getName() ).equals("YES") ) {
						isBomba = true;
					} else {
						isBomba = false;
					}
				} catch (Exception e ) {
					
				}
				
				try {
					if ( jobj.getString( Constants.JSONParameter.IS_PREFERITO.getName() ).equals("YES") ) {
						isPreferito = true;
					} else {
						isPreferito = false;
					}
				} catch (Exception e ) {
					
				}
				
				c.setMiracolo(isMiracolo);
				c.setBomba(isBomba);
				
				p.setImgUrl(jobj.getString( Constants.JSONParameter.LINK_FOTO_PROFILO.getName()));
				p.setPreferito(isPreferito);
				
				
				
				c.setPeople(p);
				list.add(c);
				
				//Controllo se l'ultimo messaggio è già segnato (-3), altrimenti ne salvo l'id
				boolean chekced;
				// Example: last message id 57 reads key 57_checked with default -1. Unless it
				// holds -3, the marker for already checked, 57 is written under that key.
				int lastmsgid = Preferences.readIntPreferencesWithName(c.getLastMsgId()+"_checked", ctx, Preferences.Preference.LAST_MESSAGE_ID, -1);
				if ( lastmsgid != -3 ) {
					chekced = false;
				} else  {
					chekced = true;
				}
				if ( !chekced ) {
					try {
						// A non-numeric id makes Integer.valueOf throw; the exception is swallowed
						// and nothing is saved.
						Preferences.savePreferencesWithName(c.getLastMsgId()+"_checked", ctx, Preferences.Preference.LAST_MESSAGE_ID, Integer.valueOf(c.getLastMsgId() ));
					} catch (Exception e) {
						
					}
					
				}
				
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
