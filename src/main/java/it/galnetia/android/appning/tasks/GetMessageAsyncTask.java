/*
 * Posts the request body to the get_message endpoint, parses the reply as a JSON array and turns
 * each element into a Message stored in list. If the network call or JSON parsing throws,
 * sendRequest returns false. Each message's text is rewritten so that every escaped code sequence
 * becomes its matching character. Each message's direction is set by comparing its sender id with
 * the current user id saved in preferences.
 */
package it.galnetia.android.appning.tasks;

import android.content.Context;

import it.galnetia.android.appning.exceptions.CustomNetworkException;
import it.galnetia.android.appning.models.Message;
import it.galnetia.android.appning.utils.Constants.JSONParameter;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Net;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetMessageAsyncTask extends GenericJSONAsyncTask {

	// escaped octal sequences sent by the server and their replacement characters
	private String[] codes = new String[] { "\\350", "\\351", "\\371", "\\372",
			"\\362", "\\363", "\\340", "\\341", "\\331", "\\332", "\\322",
			"\\323", "\\310", "\\311" };
	/**
	 * Paired with codes by index, so characters[j] replaces codes[j]; both arrays must keep the
	 * same length and order.
	 */
	private String[] characters = new String[] { "\u00e8", "\u00e9", "\u00f9", "\u00fa", "\u00f2", "\u00f3",
			"\u00e0", "\u00e1", "\u00d9", "\u00da", "\u00d2", "\u00d3", "\u00c8", "\u00c9" };
	/**
	 * A new list is created only after the reply parses as an array; if a later element fails, the
	 * list keeps just the messages read before the failure.
	 */
	protected ArrayList<Message> list;

	public GetMessageAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean sendRequest() {
		String path = getEndPointPath() + "/get_message.php";
		try {
			String res = Net.makeHTTPPostRequest(ctx, path, getJSon());
			LogManager.info("Ho ricevuto message" + res);
			JSONArray jarr = new JSONArray(res);
			list = new ArrayList<Message>();
			String id = Preferences.readStringPreference(ctx,
					Preference.CURRENT_USER_ID);
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				Message m = new Message();
				m.setId(jobj.getString(JSONParameter.ID.getName()));
				String msgText = jobj.getString(JSONParameter.TESTO.getName());
				// Each code is four characters long, a backslash and three digits, which is why
				// the match is cut out up to index + 4. The while loop searches again from the
				// start until no occurrence of that code remains.
				for (int j = 0; j < codes.length; j++) {
					int index;
					while ((index = msgText.indexOf(codes[j])) != -1) {
						msgText = msgText.substring(0, index) + characters[j]
								+ msgText.substring(index + 4);
					}
				}
				m.setMessage(msgText);
				m.setTime(jobj.getString(JSONParameter.DATA.getName()));
				m.setMessageType(jobj.getString("id_tipologia_msg"));
				String idFrom = jobj.getString(JSONParameter.ID_UTENTE_START
						.getName());
				Message.Direction dir;
				// Messages whose sender id equals the stored current user id are OUT; any other
				// sender id gives IN.
				if (idFrom.equals(id)) {
					dir = Message.Direction.OUT;
				} else {
					dir = Message.Direction.IN;
				}
				m.setDirection(dir);
				list.add(m);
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
