/*
 * Shows the people checked in at one place. The place name and id come from the fragment
 * arguments. The list is either downloaded by a background task or restored from the saved state,
 * and tapping a row opens that user's profile. loadData chooses between download and reuse, and
 * fillList installs the adapter. The list is written to the state bundle so that recreating the
 * fragment does not download it again.
 */
package it.galnetia.android.appning.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.adapters.UsersListAdapter;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.tasks.GetCheckinByLocaleAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleInPlaceFragment extends AbstractFragment {
	private ListView lvPeopleInPlaceList;
	private String placeName, placeId, LIST_PEOPLE = "listPeople";
	private ArrayList<People> listPeople;
	private UsersListAdapter adapter;

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		View mainView = inflater.inflate(R.layout.people_in_place_fragment,
				container, false);
		return mainView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no saved state, listPeople stays null, which makes loadData start a download. A
		// list saved as null also comes back null and leads to a download.
		if (savedInstanceState != null)
			listPeople = (ArrayList<People>) savedInstanceState
					.getSerializable(LIST_PEOPLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(LIST_PEOPLE, listPeople);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initializeComponents() {
		Bundle args = getArguments();
		// The place name becomes the action bar title, while placeId is sent in the request built
		// by getJSon.
		placeName = args.getString(Constants.IntentExtras.PLACE_NAME.name());
		placeId = args.getString(Constants.IntentExtras.PLACE_ID.name());
		lvPeopleInPlaceList = (ListView) ViewUtils.prepareObject(ctx, this.rootView,
				R.id.people_in_place_list, true);
		lvPeopleInPlaceList.setEmptyView(this.rootView
				.findViewById(R.id.empty_list_item));
		setActionBar(placeName);
	}

	@Override
	protected void loadData() {
		// Check if we already have the list
		if (listPeople == null)
			// Download the list of people in the selected place and then load
			// into the list
			fillPeopleList();
		else
			fillList(listPeople);
	}

	@Override
	protected void bindEvents() {
		lvPeopleInPlaceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The profile id is read from the row's people_id TextView rather than from the
				// adapter data, so the row layout must contain that view.
				TextView people_id = (TextView) ((LinearLayout) view)
						.findViewById(R.id.people_id);
				// Open the profile of the selected user
				Bundle mybundle = new Bundle();
				mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(),
						people_id.getText().toString());
				callNextFragment(new ProfiloUtenteFragment(), mybundle,
						R.id.content_frame, true);
			}
		});
	}

	/**
	 * This method manage the download of the list of people checked in at the
	 * selected place.
	 */
	private void fillPeopleList() {
		GetCheckinByLocaleAsyncTask task = new GetCheckinByLocaleAsyncTask(ctx) {
			@Override
			protected void onSuccess() {
				uiHandler.sendEmptyMessage(0);
				// Keeping the result in listPeople lets onSaveInstanceState store it, so later
				// loadData calls reuse it instead of downloading.
				listPeople = this.list;
				fillList(listPeople);
			}

			@Override
			protected void onFailure(String msg) {
				uiHandler.sendEmptyMessage(0);
				Commons.showToastLongMessage(ctx, msg);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					// A JSONException is only printed, so a partly filled object is still returned
					// and sent.
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences
							.readStringPreference(ctx,
									Preferences.Preference.CURRENT_USER_EMAIL));
					jobj.put(Constants.JSONParameter.ID_LOCALE_FSQ.getName(), placeId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}
		};
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
		// thread pool lets this download run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(GetCheckinByLocaleAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		this.dlg.show();
	}
	
	/**
	 * Load the specified list into the ListView
	 * 
	 * @param lista
	 *            The ArrayList object used to fill the ListView
	 */
	private void fillList(ArrayList<People> lista) {
		// A null list leaves any previous adapter and the empty view as they are.
		if(lista != null){
			adapter = new UsersListAdapter(ctx, lista);
			lvPeopleInPlaceList.setAdapter(adapter);
        }
	}
}
