/*
 * Shows the user's own position as a custom map marker and lists nearby places that can be picked
 * for a check-in. initializeComponents finds the views and the nested map, sets up the image
 * loader, and reads a cached location fix. loadData then draws the marker and starts the places
 * task. Each fix goes through onLocationChanged, which stores it in myLat/myLng and in
 * preferences, where loadPeople and the current-position touch handler read it back. Tapping a
 * list row, or the position text, opens PlacesListFragment with a name and coordinates.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.adapters.CheckInPlacesAdapter;
import it.galnetia.android.appning.comparators.PlaceDistanceComparator;
import it.galnetia.android.appning.fragments.FragmentFactory.FragmentSet;
import it.galnetia.android.appning.listeners.RightDrawableOnTouchListener;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.models.People.Gender;
import it.galnetia.android.appning.models.People.Interests;
import it.galnetia.android.appning.tasks.GetFoursquarePlacesAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;
import it.galnetia.android.appning.utils.ViewUtils;
import it.galnetia.android.appning.views.RoundedImageView;

import java.util.Collections;

public class CheckInPlacesFragment extends AbstractFragment implements LocationListener {
	
	/**
	 * Null when the map cannot be shown; drawMarker then returns early and the padding step is
	 * skipped.
	 */
	private GoogleMap mMap;
	//------------------------------------//
	private ListView lvPlacesList;
	private TextView tvCurrentPos;
	private CheckInPlacesAdapter adapter;
	private EditText etSearchPlaces;
	private SupportMapFragment smf;
	//------------------------------------//
	private LocationManager locationManager;
	/**
	 * Stays null until one of drawMarker's image-loader callbacks adds the marker, so earlier
	 * fixes only update myLat/myLng and preferences.
	 */
	private Marker myMarker;
	private String provider;
	/**
	 * Boxed so that null can mean no fix received yet, which loadPeople tells apart from a real
	 * zero coordinate.
	 */
	private Double myLat, myLng;
	//-------------------------------------//
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.checkin_fragment_places, container, false);
	}

	@Override
	protected void initializeComponents() {
		// The map lives in a child fragment of this one, so it is looked up through the child
		// manager and removed the same way in onDestroyView.
		smf = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_places));
		mMap = smf.getMap();
		
		// zoom control repositioning is switched off, only the map padding is applied
		View zoomControls = null;
		// This condition is always false, so only the else branch runs and the map gets an 80px
		// bottom padding. zoomControls is null, so that branch would throw if it were ever
		// enabled. getMap is null when the map cannot be shown (no Google Play services).
		if (0 != 0 && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();

			// align it to top right
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// 10dp margin on every side
			int marginDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			params.setMargins(marginDp, marginDp, marginDp, marginDp);
		} else if (mMap != null) {
			mMap.setPadding(0, 0, 0, 80);
		}
		
		
		//prepare objects
		tvCurrentPos = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.checkin_currentpos, true);
		lvPlacesList = (ListView) ViewUtils.prepareObject(ctx, rootView, R.id.places_list, true);
		etSearchPlaces = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.checkin_places_filter, false);	
		
		//titolo action bar
		setActionBar(getString(R.string.key_int_5));
		
		
		// The shared loader gets three worker threads below normal priority and a 1.5 MB memory
		// cache that keeps one size per image. The display options below cache on disc and in
		// memory and decode with power-of-two subsampling, which reduces memory for large profile
		// photos.
		imageLoader = ImageLoader.getInstance();
		
		// configurazione imageloader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						getActivity().getApplicationContext()).threadPoolSize(3)
						.threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(1500000) // 1.5
																							// Mb
						.denyCacheImageMultipleSizesInMemory()
						.discCacheFileNameGenerator(new Md5FileNameGenerator())
						.build();
		// Initialize ImageLoader with configuration.
		imageLoader.init(config);
		
		// configurazione immagini
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new SimpleBitmapDisplayer()).build();
		
		//-------------------------------------------------------//
				locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// With an empty Criteria and enabledOnly true, this returns the best enabled
				// provider. It is null when none is enabled, and then there is no fix to read.
				provider = locationManager.getBestProvider(criteria, true);
				Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
				// No cached fix means myLat/myLng stay null, and loadPeople falls back to the
				// coordinates stored in preferences until onResume's updates bring a fix.
				if (location != null) {
					LogManager.debug(("Provider " + provider + " has been selected."));
					onLocationChanged(location);
				}
		//-------------------------------------------------------//
	}
	

	@Override
	protected void loadData() {
		// drawMarker runs first and reads myLat/myLng, which initializeComponents fills from the
		// cached fix when there is one.
		drawMarker();
		loadPlaces();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removeUpdates in onPause, so nothing listens while the screen is paused.
		if (provider != null) {
			// Updates arrive at most every 400 ms and only after a move of at least 1 metre.
			locationManager.requestLocationUpdates(provider, 400, 1, this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Both coordinates are saved on every fix, so the position survives in preferences after
		// this screen goes away.
		myLat = location.getLatitude();
		myLng = location.getLongitude();
		Preferences.savePreferences(ctx, Preference.CURRENT_LOCATION_LATITUDE, myLat);
		Preferences.savePreferences(ctx, Preference.CURRENT_LOCATION_LONGITUDE, myLng);
		
		// Moves the existing marker instead of adding a new one, so only one own-position marker
		// is kept on the map.
		if (myMarker != null) {
			myMarker.setPosition(new LatLng(myLat, myLng));
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		LogManager.warn("-Enabled new provider " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		LogManager.warn("-Disabled provider " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	protected void bindEvents() {
		
		//bind event
		tvCurrentPos.setOnTouchListener(new RightDrawableOnTouchListener(tvCurrentPos) {
			
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				// Tapping the drawable at the right end of the text reloads the nearby places
				// around the provider's current position.
				loadPlaces();
				return false;
			}
			
			@Override
			public boolean onTextTouch(final MotionEvent event) {
				//leggo posizione corrente salvata in preferences
				double lng = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LONGITUDE, Double.NaN);
				double lat = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LATITUDE, Double.NaN);
				// The order is longitude first and then latitude, to match the callPlacesList
				// signature. Without a saved position (NaN) there is nowhere to search.
				if (Double.isNaN(lng) || Double.isNaN(lat))
					Commons.showToastLongMessage(ctx, getString(R.string.generic_error));
				else
					callPlacesList(getString(R.string.key_checkin_posizione_attuale), lng, lat);
				return false;
			}
		});
		
		//bind event
		lvPlacesList.setOnItemClickListener(new OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> arg0, View view,
					 int position, long id) {
				 // Name and coordinates are read back from the row's own text views. A latitude or
				 // longitude that is not a number makes parseDouble throw NumberFormatException.
				 TextView place_name = (TextView) ((LinearLayout)view).findViewById(R.id.place_name);
				 TextView place_lat = (TextView) ((LinearLayout)view).findViewById(R.id.place_lat);
				 TextView place_lng = (TextView) ((LinearLayout)view).findViewById(R.id.place_lng);
				 
				 String name = place_name.getText().toString();
				 double lat = Double.parseDouble(place_lat.getText().toString());
				 double lng = Double.parseDouble(place_lng.getText().toString());
				 
				 callPlacesList(name, lng, lat);
			 }
		});
		
		//bind event
		etSearchPlaces.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// adapter is only set once loadPlaces succeeds; before that there is nothing to
				// filter, and onSuccess applies the text itself.
				if (adapter != null)
					adapter.getFilter().filter(s);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			public void afterTextChanged(Editable s) { }
		});
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on the position text skip the base handling; touches on that view go through the
		// touch listener set in bindEvents.
		if (v.getId() != tvCurrentPos.getId()) {
			super.onClick(v);
		}
	}
	
	/**
	 * Builds a People record for the current user from the live fix and preferences, used only to
	 * draw the marker. Each coordinate falls back separately to the saved value, then to -1. For
	 * example, with no fix and nothing saved, lat becomes the string "-1.0", which drawMarker
	 * parses back to -1.0.
	 */
	private People loadPeople() {
		//get gps data
		double lat;
		if (myLat != null) {
			lat = myLat;
		} else {
			lat = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LATITUDE, -1);
		}
		
		double lng;
		if (myLng != null) {
			lng = myLng;
		} else {
			lng = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LONGITUDE, -1);
		}
		
		People p = new People();
		p.setId("1");
		p.setNickname(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_NICKNAME));
		p.setLng("" + lng);
		p.setLat("" + lat);
		
		// An empty saved gender gives M. A non-empty value that is not an enum constant name makes
		// valueOf throw IllegalArgumentException.
		if (!"".equals(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO, ""))) {
			p.setSesso(Gender.valueOf(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO, "")));
		} else {
			p.setSesso(Gender.M);
		}
		
		// A fixed id and distance; this record is only drawn as a marker, so nothing here is
		// computed from other places.
		p.setDistance(12000);
		p.setImgUrl(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_LINK_FOTO_PROFILO));
		
		LogManager.debug("IMG_ " + p.getImgUrl());
		
		p.setBirthDate(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_DATA_NASCITA));
		p.setCity(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_NOME_CITTA));
		
		// An empty preference leaves interests unset rather than choosing a default.
		if (!"".equals(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO_PREFERITO, ""))) {
			p.setInterests(Interests.valueOf(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO_PREFERITO, "")));
		}
		
		return p;
	}
	
	/**
	 * Inflates the marker layout, picks the pin by gender, then loads the profile photo. The
	 * marker and the zoom-15 camera move happen inside the loader callbacks, so they wait for the
	 * photo load to end.
	 */
	private void drawMarker() {
		if (mMap == null)
			return;
		final People p = loadPeople();

		//inflate del marker su mappa
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View marker = inflater.inflate(R.layout.custom_marker_layout, null);
		
		ImageView img_marker = (ImageView)marker.findViewById(R.id.marker);
		final RoundedImageView img_people = (RoundedImageView)marker.findViewById(R.id.marker_image);
		
		LogManager.debug("Sto chiamando " + p.getImgUrl());
		
		// Any other gender value keeps the pin image from the marker layout.
		switch (p.getSesso()) {
		case M:
			img_marker.setImageResource(R.drawable.map_marker_man);
			break;
		case F:
			img_marker.setImageResource(R.drawable.map_marker_woman);
			break;
		default:
			break;
		}
		
		// All three end callbacks add the marker, so it appears whether the photo loads, fails or
		// is cancelled. Only on success is the photo placed into the round image first.
		imageLoader.displayImage(p.getImgUrl(),
				img_people, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						LogManager.debug("onLoadingStarted");
					}

					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						LogManager.debug("onLoadingFailed ");
						myMarker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(Double.parseDouble(p.getLat()), Double
										.parseDouble(p.getLng())))
								.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx,marker)))
								.snippet(p.getId()));
						mMap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(
										new LatLng(Double.parseDouble(p.getLat()), Double
												.parseDouble(p.getLng())), 15));

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
						LogManager.debug("onLoadingComplete " + arg0 + " " + arg1.getClass().getName());
						
						// When the bitmap is null the round image keeps its layout default, and
						// the marker is still added.
						if (loadedImage != null) {
							img_people.setImageBitmap(loadedImage);
						}
						
						myMarker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(Double.parseDouble(p.getLat()), Double
										.parseDouble(p.getLng())))
								.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx,marker)))
								.snippet(p.getId()));
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng())), 15));
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						LogManager.debug("onLoadingCancelled " + arg0);
						myMarker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(Double.parseDouble(p.getLat()), Double
										.parseDouble(p.getLng())))
								.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx,marker)))
								.snippet(p.getId()));
						mMap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(
										new LatLng(Double.parseDouble(p.getLat()), Double
												.parseDouble(p.getLng())), 15));
					}
		});
	}
	
	//renders a view into a bitmap
	public static Bitmap createDrawableFromView(Context context, View view) {
		// The context is cast to Activity to read the screen size, so passing a non-Activity
		// context throws ClassCastException. The marker layout is inflated without a parent, which
		// is why its layout params are set here before measuring.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		// The bitmap takes the measured size of the view, not the screen size, and ARGB_8888 keeps
		// the transparent parts of the marker shape.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}
	
	
	/**
	 * Starts the Foursquare task and shows the progress dialog. Both callbacks send handler
	 * message 0, so success and failure end the same way on the UI side.
	 */
	private void loadPlaces() {
		GetFoursquarePlacesAsyncTask task = new GetFoursquarePlacesAsyncTask(ctx) {
			@Override
			protected void onSuccess() {
				
				// The results are sorted by PlaceDistanceComparator before the adapter is built,
				// so the list shows them in that order.
				Collections.sort(placesList, new PlaceDistanceComparator());
				
				adapter = new CheckInPlacesAdapter(ctx, placesList);
				// Any text typed while the task was running is applied at once to the new adapter.
				adapter.getFilter().filter(etSearchPlaces.getText());
				lvPlacesList.setAdapter(adapter);
				
				uiHandler.sendEmptyMessage(0);
			}
			
			@Override
			protected void onFailure(String msg) {
				Commons.showToastMessage(ctx, "Errore");
				uiHandler.sendEmptyMessage(0);
			}
		};
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is chosen
		// to let this task run beside others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          task.executeOnExecutor(GetFoursquarePlacesAsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
          task.execute();
		}	
			
		// The dialog is shown after the task has started.
		dlg.show();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The nested map fragment is removed through the child manager when this screen is
		// removed, so that the next view creation does not meet it. smf is cleared, so a second
		// call does nothing.
		if (smf != null && isRemoving()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(smf);
			smf = null;
			ft.commitAllowingStateLoss();
		} 
	}
	
	/**
	 * Packs the place name and coordinates under the IntentExtras names and pushes
	 * PlacesListFragment into content_frame. Callers pass longitude before latitude, matching this
	 * parameter order.
	 */
	private void callPlacesList(String name, double lng, double lat) {
		Bundle mybundle = new Bundle();
		
		mybundle.putString(Constants.IntentExtras.CHECKIN_PLACE_NAME.name(), name);
		mybundle.putDouble(Constants.IntentExtras.CHECKIN_PLACE_LNG.name(), lng);
		mybundle.putDouble(Constants.IntentExtras.CHECKIN_PLACE_LAT.name(), lat);
		
		//apro il fragment con la lista dei luoghi
		callNextFragment(FragmentFactory.newFragment(FragmentSet.PlacesListFragment), mybundle, R.id.content_frame, true);
	}
}
