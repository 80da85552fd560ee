package it.galnetia.android.appning.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.adapters.CheckInPlacesAdapter;
import it.galnetia.android.appning.tasks.GetFoursquarePlacesAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.ViewUtils;

/**
 * Lists nearby Foursquare places, filtered by the text in the search box. Choosing one opens the
 * list of people checked in there.
 */
public class PlacesListFragment extends AbstractFragment {

	private ListView lvPlacesList;
	private EditText etSearchPlaces;
	private CheckInPlacesAdapter adapter;

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		View mainView = inflater.inflate(R.layout.places_list_fragment,
				container, false);
		return mainView;
	}

	@Override
	protected void initializeComponents() {
		lvPlacesList = (ListView) ViewUtils.prepareObject(ctx, this.rootView, R.id.places_list, true);
		// The last argument of prepareObject differs from the list (true vs false); its meaning
		// lies in ViewUtils.
		etSearchPlaces = (EditText) ViewUtils.prepareObject(ctx, this.rootView, R.id.places_list_filter, false);
		lvPlacesList.setEmptyView(this.rootView
				.findViewById(R.id.empty_list_item));
		setActionBar(getString(R.string.key_cl_titolo));
	}

	@Override
	protected void loadData() {
		// Load the places list
		this.loadPlaces();
	}

	@Override
	protected void bindEvents() {
		// Set listener per place selection
		lvPlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row layout must be a LinearLayout with place_name, place_lat, place_lng and
				// place_id views; all details are read back from the row views.
				TextView place_name = (TextView) ((LinearLayout) view)
						.findViewById(R.id.place_name);
				TextView place_lat = (TextView) ((LinearLayout) view)
						.findViewById(R.id.place_lat);
				TextView place_lng = (TextView) ((LinearLayout) view)
						.findViewById(R.id.place_lng);
				TextView place_id = (TextView) ((LinearLayout) view)
						.findViewById(R.id.place_id);
				// Get text from TextViews
				String name = place_name.getText().toString();
				String pId = place_id.getText().toString();
				// parseDouble throws on empty or non-numeric text, so the adapter must always fill
				// the coordinate views.
				double lat = Double.parseDouble(place_lat.getText().toString());
				double lng = Double.parseDouble(place_lng.getText().toString());

				// Start new PeopleInPlaceFragment with extra Parameters
				callSeekPeopleList(name, pId, lng, lat);
			}
		});

		// Set TextWatcher for search filter
		etSearchPlaces.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter exists only once the places have been loaded
				if (adapter != null)
					adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing to do
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing to do
			}
		});
	}

	/**
	 * Manage the download of the foursquare list of places in the neighbor of
	 * the user.
	 */
	private void loadPlaces() {
		GetFoursquarePlacesAsyncTask task = new GetFoursquarePlacesAsyncTask(
				ctx) {
			@Override
			protected void onSuccess() {
				// The current search text is applied at once, so text typed during the download
				// still filters the new list.
				adapter = new CheckInPlacesAdapter(ctx, placesList);
				adapter.getFilter().filter(etSearchPlaces.getText());
				lvPlacesList.setAdapter(adapter);
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected void onFailure(String msg) {
				// The message is fixed and ignores msg.
				Commons.showToastMessage(ctx,
						"Errore");
				uiHandler.sendEmptyMessage(0);
			}
		};
		// From API 11 the task runs on the thread pool instead of the default serial executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(GetFoursquarePlacesAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		this.dlg.show();
	}

	/**
	 * Call the new fragment (the place has been selected)
	 * 
	 * @param name
	 *            The name of the selected place
	 * @param id
	 *            the place id
	 * @param lng
	 *            The longitude of the selected place
	 * @param lat
	 *            the latitude of the selected place
	 */
	private void callSeekPeopleList(String name, String id, double lng,
			double lat) {
		Bundle mybundle = new Bundle();
		mybundle.putString(Constants.IntentExtras.PLACE_NAME.name(), name);
		mybundle.putString(Constants.IntentExtras.PLACE_ID.name(), id);

		// Only the name and id are passed on; lat and lng are not put in the bundle.
		callNextFragment(
				FragmentFactory
						.newFragment(FragmentFactory.FragmentSet.PeopleInPlaceFragment),
				mybundle, R.id.content_frame, true);
	}
}
