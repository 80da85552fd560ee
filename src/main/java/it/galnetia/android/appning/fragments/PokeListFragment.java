package it.galnetia.android.appning.fragments;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.adapters.PokeListAdapter;
import it.galnetia.android.appning.db.DataSource;
import it.galnetia.android.appning.models.Poke;
import it.galnetia.android.appning.tasks.GetPokeListAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the pokes the user received and reloads them every 30 seconds. Tapping a poke opens a chat
 * for premium users and the premium screen for everyone else.
 */
public class PokeListFragment extends AbstractFragment {

	private PokeListAdapter adapter;
	private ArrayList<Poke> listPoke;
	private ListView lvPokeList;
	private String LIST_POKE = "listPoke";
	private Timer myTimer;
	private MyTimerTask myTimerTask;
	private AlertDialog.Builder builder;
	private AlertDialog alert;

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		View mainView = inflater
				.inflate(R.layout.poke_list_fragment, container, false);
		return mainView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			listPoke = (ArrayList<Poke>) savedInstanceState
					.getSerializable(LIST_POKE);
	}

	/**
	 * Reads the whole stream line by line and adds "\n" after every line, including the last. Any
	 * line endings of "\r\n" come back as "\n". The stream is closed at the end.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		// If reading throws, fin is not closed.
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(LIST_POKE, listPoke);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initializeComponents() {

		lvPokeList = (ListView) ViewUtils.prepareObject(ctx, this.rootView,
				R.id.poke_list, true);
		setActionBar(getString(R.string.key_int_9));

		// Reset the poke counter
		Preferences.savePreferences(ctx, Preferences.Preference.POKE_COUNTER, 0);
		try {
			DataSource.updatePokeCounter(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Timer for the poke list refresh
		myTimer = new Timer();
		// A new Timer is made each time the list shows, and cancelled when it leaves. The first run
		// fires at once (delay 0), then every 30000 ms = 30 s, on the timer's own thread.
		myTimerTask = new MyTimerTask();

		// Scheduling the task at fixed rate delay
		myTimer.scheduleAtFixedRate(myTimerTask, 0, 30000);
	}

	@Override
	public void onPause() {
		myTimer.cancel();
		super.onPause();
	}

	@Override
	protected void loadData() {
		if (listPoke == null)
			// Download the list of poke
			fillPokeList();
		else
			fillList(listPoke);
	}

	@Override
	protected void bindEvents() {

	}

	/**
	 * This method manage the download of the list of pokes received by the
	 * user.
	 */
	private void fillPokeList() {
		// Unlike the place lists, no progress dialog is shown here, because the download repeats
		// every 30 seconds.
		GetPokeListAsyncTask task = new GetPokeListAsyncTask(ctx) {
			@Override
			protected void onSuccess() {
				listPoke = this.list;
				fillList(listPoke);
			}

			@Override
			protected void onFailure(String msg) {
				Commons.showToastLongMessage(ctx, msg);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences
							.readStringPreference(ctx,
									Preferences.Preference.CURRENT_USER_EMAIL));
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				LogManager.debug("Sto per inviare " + jobj.toString());
				return jobj;
			}
		};
		// From API 11 the task goes to the thread pool, so the repeated refreshes do not queue
		// behind other serial tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(GetPokeListAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Load the specified list into the ListView
	 * 
	 * @param lista
	 *            The ArrayList object used to fill the ListView
	 */
	private void fillList(ArrayList<Poke> lista) {
		adapter = new PokeListAdapter(ctx, lista);
		lvPokeList.setAdapter(adapter);
		// The click listener is set only after the adapter exists, because onItemClick reads from
		// the adapter.
		lvPokeList.setOnItemClickListener(itemClickListener);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The builder is used only in the non-premium branch.
			builder = new AlertDialog.Builder(getActivity());

			// Check if user is premium and act accordingly
			if (Preferences.readBooleanPreference(ctx,
					Preferences.Preference.CURRENT_USER_IS_PREMIUM)) {
				// Store the poke time in the preferences if it is not there
				// yet or it is older than 24 hours
				String user_id = ((Poke) adapter.getItem(position)).getIdUser();
				// The key is the user id itself, and -1 means no time is stored. A time is written
				// only when it is missing or at least 24 h old, so opening the same poke again
				// within a day keeps the first time.
				long time = Preferences.readLongPreference(ctx, user_id);
				if (time == -1 || (time != -1 && checkPokeDate(time))) {
					LogManager.warn("POKE SAVED WITH ID: " + user_id);
					Preferences.savePreferences(ctx, user_id,
							new Date().getTime());
				}
				openChatFragment(((Poke) adapter.getItem(position)).getIdUser());
			} else { // If the user is not premium, send him to PremiumFragment
						// class
				((AppningSlideMainActivity) getActivity())
						.switchContent_noToggle(FragmentFactory.newFragment(FragmentFactory.FragmentSet.PremiumFragment));
				builder.setMessage(getActivity().getResources().getString(
						R.string.key_non_puoi_vedere_poke));
				builder.setTitle("Ops!");
				builder.setPositiveButton("Ok", null);
				builder.setCancelable(true);
				alert = builder.create();
				alert.show();
				// This records which left-menu entry counts as selected after the switch to the
				// premium screen.
				LeftMenuFragment.BUTTON_SELECTED = 8;
			}
		}
	};

	/**
	 * Returns true when at least 24 h have passed since the given epoch time in milliseconds. For
	 * example, 24 * 60 * 60 * 1000 = 86,400,000 ms; despite the names, both values are
	 * milliseconds.
	 */
	private boolean checkPokeDate(long long_date_start) {
		// Now
		long nowSeconds = (new Date()).getTime();
		// 24 hours
		long twoMinSec = 24 * 1000 * 60 * 60;

		if ((nowSeconds - long_date_start) >= twoMinSec)
			return true;
		return false;

	}

	private void openChatFragment(String idProfile) {
		Bundle mybundle = new Bundle();
		mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), idProfile);
		// This flag tells ChatFragment that the chat was opened from a poke.
		mybundle.putBoolean("is_poke", true);
		callNextFragment(
				FragmentFactory.newFragment(FragmentFactory.FragmentSet.ChatFragment), mybundle,
				R.id.content_frame, false);

	}

	/** ---------------------- INNER CLASS ---------------------------------- **/

	private class MyTimerTask extends TimerTask {

		/**
		 * Runs on the Timer thread, so the task is handed to the main thread to be created and
		 * started there.
		 */
		@Override
		public void run() {
			LogManager.debug("aggiorno la lista poke");
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					fillPokeList();
				}
			});
		}

	}

}
