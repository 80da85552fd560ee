/*
 * Shows the current user's blocked users in a list. On first display, loadData starts
 * GetBlockedUsersAsyncTask with language "it" and the stored user email. On success, the returned
 * list is kept in listPeople, bound through UsersListAdapter, and the dialog handler is signalled.
 * On failure, a long toast shows the message. listPeople is saved to and restored from the
 * instance state, so a recreated fragment shows the stored list without a new request. Tapping a
 * row opens the profile for the id read from that row.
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
import it.galnetia.android.appning.tasks.GetBlockedUsersAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Fragment che visualizza la lista degli utenti bloccati
 *
 */
public class BlockedUsersFragment extends AbstractFragment
{
	private ArrayList<People> listPeople;
	private ListView lvBlockedList;
	/**
	 * Bundle key for saving and restoring listPeople.
	 */
	private String LIST_PEOPLE = "listPeople";
	
	private UsersListAdapter adapter;
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.blocked_users_fragment, container,false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			// Restored before onCreateView runs, so loadData finds the list and skips the network
			// call.
			listPeople = (ArrayList<People>) savedInstanceState.getSerializable(LIST_PEOPLE);
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// If the task has not finished, listPeople is still null and null is stored.
		// getSerializable then returns null, so the next creation fetches again.
		outState.putSerializable(LIST_PEOPLE, listPeople);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void initializeComponents()
	{
		lvBlockedList = (ListView) ViewUtils.prepareObject(ctx, rootView, R.id.blocked_list, true);
		
				
		// The ListView shows empty_list_item when the adapter has no rows, as with an empty
		// result.
		lvBlockedList.setEmptyView(rootView.findViewById(R.id.empty_list_item));
		
		// Safe to call here because the base class sets bar before initializeComponents.
		setActionBar(getString(R.string.key_int_7));
	}
	
	@Override
	protected void loadData()
	{
		if(listPeople == null)
		{
			fillPeopleList();
		}
		else
			fillList(listPeople);
	}
	
	@Override
	protected void bindEvents()
	{
		lvBlockedList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				// The profile id is read from the people_id TextView in the row, not from the
				// position. The cast assumes each row's root is a LinearLayout.
				TextView people_id = (TextView)((LinearLayout)view).findViewById(R.id.people_id);
				
				Bundle mybundle = new Bundle();
				
				mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), people_id.getText().toString());
				
				// Added to the back stack, so Back returns to this list.
				callNextFragment(new ProfiloUtenteFragment(), mybundle, R.id.content_frame, true);
			}
		});
	}
	
	private void fillPeopleList()
	{
		GetBlockedUsersAsyncTask task = new GetBlockedUsersAsyncTask(ctx)
		{
			@Override
			protected void onSuccess()
			{
				// Keeps the task's list so onSaveInstanceState can store it.
				listPeople = list;
				
				fillList(listPeople);
				// The empty message makes UIHandler dismiss the progress dialog if it is showing.
				uiHandler.sendEmptyMessage(0);
			}
			
			@Override
			protected void onFailure(String msg)
			{
				Commons.showToastLongMessage(ctx, msg);
				uiHandler.sendEmptyMessage(0);
			}
			
			@Override
			protected JSONObject getJSon()
			{
				JSONObject jobj = new JSONObject();
				try
				{
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				return jobj;
			}
		};
		
		// From Honeycomb on, execute runs tasks one at a time on a serial executor. The thread
		// pool lets this request run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(GetBlockedUsersAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
		
		if (!dlg.isShowing())
		{
		}
	}
	
	private void fillList(ArrayList<People> lista)
	{
		// Each call builds a new adapter instead of updating the previous one.
		adapter = new UsersListAdapter(ctx, lista);
		lvBlockedList.setAdapter(adapter);
	}
}
