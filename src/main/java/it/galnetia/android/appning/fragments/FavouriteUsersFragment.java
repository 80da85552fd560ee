/*
 * Shows the user's favourite users in a ListView and opens a user's profile when a row is tapped.
 * The list comes from a GetPreferredUsersAsyncTask request keyed on the stored email. It is kept
 * in listPeople and saved in the instance state, so a recreated fragment shows it again without a
 * new request. loadData chooses between fetching and reusing the saved list.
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
import it.galnetia.android.appning.tasks.GetPreferredUsersAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteUsersFragment extends AbstractFragment {

	private ListView lvFavouriteList;
	private ArrayList<People> listPeople;
	private UsersListAdapter adapter;
	/**
	 * Bundle key under which listPeople is saved and restored.
	 */
	private String LIST_PEOPLE = "listPeople";

	public FavouriteUsersFragment() {}

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.favourite_users_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the list saved by onSaveInstanceState; loadData then reuses it instead of
			// fetching again.
			listPeople = (ArrayList<People>) savedInstanceState.getSerializable(LIST_PEOPLE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null list is saved as null, so the next creation fetches again.
		outState.putSerializable(LIST_PEOPLE, listPeople);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initializeComponents() {
		lvFavouriteList = (ListView) ViewUtils.prepareObject(ctx, rootView, R.id.favourite_list, true);
		// The empty_list_item view appears while the adapter has no rows, including before the
		// request finishes.
		lvFavouriteList.setEmptyView(rootView.findViewById(R.id.empty_list_item));
		setActionBar(getString(R.string.key_int_12));
	}

	@Override
	protected void loadData() {
		// Null means no list has been loaded or restored yet, so it is fetched from the server.
		if (listPeople == null) {
			fillPeopleList();
		} else {
			fillList(listPeople);
		}
	}

	@Override
	protected void bindEvents() {
		lvFavouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener () {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast needs each row's root view to be a LinearLayout. The user id is read
				// from the row's people_id TextView.
				TextView people_id = (TextView) ((LinearLayout) view).findViewById(R.id.people_id);
				// open the profile of the selected user
			    Bundle mybundle = new Bundle();
			    mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), people_id.getText().toString());
			    // Passes the id under the PROFILE_ID key to ProfiloUtenteFragment, which replaces
			    // the content in content_frame.
			    callNextFragment(new ProfiloUtenteFragment(), mybundle, R.id.content_frame, true);
			}
		});
	}
	
	private void fillPeopleList() {
		final GetPreferredUsersAsyncTask task = new GetPreferredUsersAsyncTask(ctx){
			
			@Override
			protected void onSuccess() {
				// Keeping the result in listPeople lets onSaveInstanceState save it.
				listPeople = this.list;
				fillList(listPeople);
				uiHandler.sendEmptyMessage(0);
			}
			
			@Override
			protected void onFailure(String msg) {
				Commons.showToastLongMessage(ctx, msg);
				uiHandler.sendEmptyMessage(0);
			}
			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the thread pool executor is used, so this request does not wait
			// behind other AsyncTasks.
			task.executeOnExecutor(GetPreferredUsersAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void fillList(ArrayList<People> lista) {
		// A new adapter is made on each call, so the list always shows exactly the given rows.
		adapter = new UsersListAdapter(ctx, lista);
		lvFavouriteList.setAdapter(adapter);
	}
}
