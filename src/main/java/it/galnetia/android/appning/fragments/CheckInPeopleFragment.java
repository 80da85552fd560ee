/*
 * Shows the user's position on a map with a list of nearby places to check in at, sends the chosen
 * check-in, then opens a people search screen. Google Play location callbacks drive the flow:
 * onStart connects the client, onConnected takes the last known fix or asks for periodic updates,
 * and each fix is saved to preferences, starts a places fetch and draws or moves the user's
 * marker. The myLat/myLng fields and the saved location preferences are the shared state that
 * loadPeople, redrawMarker and the check-in path read. Tapping a place row or the current-position
 * text calls doCheckIn. When that succeeds, the saved location is overwritten and the next
 * fragment opens.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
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
import it.galnetia.android.appning.tasks.GetFoursquarePlacesAsyncTask;
import it.galnetia.android.appning.tasks.SetCheckinAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Constants.IntentExtras;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;
import it.galnetia.android.appning.utils.ViewUtils;
import it.galnetia.android.appning.views.RoundedImageView;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as connection, failure and location listener of one LocationClient, so all
 * three callback sets land on this instance and share its fields.
 */
public class CheckInPeopleFragment extends AbstractFragment implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * The user's marker on the map, set only inside the image loader callbacks of drawMarker; it
     * stays null until one of them runs, and redrawMarker skips the move while it is null.
     */
    private Marker myMarker;

    private SupportMapFragment smf;
    private GoogleMap mMap;
    private EditText etSearchPlaces;
    private ListView lvPlacesList;
    private TextView tvCurrentPos;

    /**
     * Boxed so that null means no fix yet; loadPeople then falls back to the saved preference
     * values.
     */
    private Double myLat, myLng;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private CheckInPlacesAdapter adapter;

    /**
     * Set by the first fix after a start and cleared in onStop; it picks between building a new
     * marker and moving the existing one.
     */
    private boolean shouldRedrawMarker;

    private LocationClient mLocationClient; // LocationClient per ottenere la posizione GPS da Google Services.
    private LocationRequest mLocationRequest;
    /**
     * Holds the last known location read in onConnected, which can be null when the device has no
     * stored fix.
     */
    private Location mCurrentLocation;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * 1000 ms times 5 gives a 5000 ms requested interval between updates.
     */
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    /**
     * 1000 ms times 1 gives 1000 ms, the shortest gap at which updates may arrive.
     */
    private static final long FASTES_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.checkin_fragment_people, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps fields such as myMarker and shouldRedrawMarker across
        // configuration changes instead of rebuilding them.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeComponents() {

        // The map lives in a child fragment declared in this layout, so it is looked up in the
        // child manager, not the activity's.
        smf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_people);
        mMap = smf.getMap();

        // This fragment is both the connection callback and the failure listener; connect is only
        // called later, in onStart.
        mLocationClient = new LocationClient(getActivity(), this, this);

        // High accuracy with a 5 s interval and 1 s fastest interval; the request is only used
        // when no last location exists at connect time.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTES_INTERVAL);

        View zoomControls = null;

        // zoomControls is always null here, so only the else branch runs: 80 px of bottom padding
        // on the map. getMap is null when the map cannot be shown (no Google Play services); the
        // screen then works without it.
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            // ZoomControl is inside of RelativeLayout
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();

            // Align it to - parent top|right
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Update margins, set to 10dp
            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
        } else if (mMap != null) {
            mMap.setPadding(0, 0, 0, 80);
        }

        tvCurrentPos = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.checkin_currentpos, true);
        lvPlacesList = (ListView) ViewUtils.prepareObject(ctx, rootView, R.id.places_list, true);
        etSearchPlaces = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.checkin_places_filter, false);

        setActionBar(getString(R.string.key_int_5));

        imageLoader = ImageLoader.getInstance();
        // Three loader threads below normal priority and a 1.5 MB memory cache; images are named
        // on disc by an MD5 of their URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext()).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        imageLoader.init(config);
        // Images are cached both in memory and on disc and downsampled by integer factors, so
        // repeated marker draws can reuse the profile picture.
        options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new SimpleBitmapDisplayer()).build();

    }//initializeComponents()

    @Override
    protected void loadData() {

    }//loadData()

    @Override
    protected void bindEvents() {
        // Touches on the right-hand drawable of the position text recenter the map on the saved
        // location and refetch places, while touches on the text itself check in at that saved
        // location.
        tvCurrentPos.setOnTouchListener(new RightDrawableOnTouchListener(tvCurrentPos) {

            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                redrawMarker();
                loadPlaces();
                return false;
            }//onDrawableTouch

            @Override
            public boolean onTextTouch(MotionEvent event) {

                // Without a saved position both coordinates read NaN: no check-in is sent, the
                // user is told it did not succeed.
                double lng = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LONGITUDE, Double.NaN);
                double lat = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LATITUDE, Double.NaN);

                if (Double.isNaN(lng) || Double.isNaN(lat))
                    Commons.showToastLongMessage(ctx, getString(R.string.checkin_set_error));
                else
                    doCheckIn(getString(R.string.key_checkin_posizione_attuale), null, lng, lat);
                return false;
            }//onTextTouch()
        });

        // Each row carries the place's name, id and coordinates in its own text views; the values
        // are read back from the view, not from the adapter.
        lvPlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView place_name = (TextView) (((LinearLayout) view).findViewById(R.id.place_name));
                TextView place_lat = (TextView) (((LinearLayout) view).findViewById(R.id.place_lat));
                TextView place_lng = (TextView) (((LinearLayout) view).findViewById(R.id.place_lng));
                TextView place_id = (TextView) (((LinearLayout) view).findViewById(R.id.place_id));

                String name = place_name.getText().toString();
                String pId = place_id.getText().toString();
                // Double.parseDouble throws NumberFormatException if a row's coordinate text is
                // not a number.
                double lat = Double.parseDouble(place_lat.getText().toString());
                double lng = Double.parseDouble(place_lng.getText().toString());
                Log.w("PLACE LOCATION LAT", lat + "");
                Log.w("PLACE LOCATION LNG", lng + "");

                // doCheckIn takes longitude before latitude, so the argument order here is lng,
                // lat.
                doCheckIn(name, pId, lng, lat);

            }//onItemClick
        });//lvPlacesList.setOnItemClickListener(...){}

        etSearchPlaces.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The adapter is only created when the first places fetch succeeds; text typed
                // before that hits a null adapter, which is caught and logged, and loadPlaces
                // reapplies the current text once the list arrives.
                try {
                    adapter.getFilter().filter(s);
                } catch (NullPointerException nex) {
                    LogManager.error("CheckInPeopleFragment-NullPointerException", nex);
                }
            }//onTextChanged()

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }//beforeTextChanged()

            @Override
            public void afterTextChanged(Editable s) {
            }//afterTextChanged()

        });//etSearchPlaces.addTextChangedListener(new TextWatcher(){...}

    }//bindEvents()

    @Override
    public void onStart() {
        // Connecting is asynchronous; the result arrives later through onConnected or
        // onConnectionFailed.
        mLocationClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        shouldRedrawMarker = false;
        // Updates are removed before disconnecting because removeLocationUpdates only acts while
        // the client is still connected.
        removeLocationUpdates();
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onClick(View v){

        // Clicks on the position text are ignored here because its touch listener already handles
        // them; any other view goes to the base class.
        if(v.getId() != tvCurrentPos.getId())
            super.onClick(v);
    }//onClick()

    /**
     * Builds the user's own marker data from preferences, with the position from the fields when
     * set and from the saved location otherwise.
     */
    private People loadPeople() {

        double lat;
        if (myLat != null) {
            lat = myLat;
        } else {
            // Passes -1.0 as the default for a missing saved latitude; the same holds for
            // longitude below.
            lat = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LATITUDE, -1.0);
        }
        double lng;
        if (myLng != null) {
            lng = myLng;
        } else {
            lng = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LONGITUDE, -1.0);
        }

        People p = new People();
        // The fixed id "1" becomes the marker snippet in drawMarker.
        p.setId("1");
        p.setNickname(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_NICKNAME));
        // Coordinates are stored as strings and parsed back in drawMarker, e.g. 45.07 becomes
        // "45.07" and then 45.07 again.
        p.setLng(String.valueOf(lng));
        p.setLat(String.valueOf(lat));
        if (!"".equals(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO, ""))) {
            // Gender.valueOf throws IllegalArgumentException if the stored text names no Gender
            // constant; an empty value falls back to M.
            p.setSesso(
                    Gender.valueOf(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO, ""))
            );//p.setSesso(
        } else {
            p.setSesso(Gender.M);
        }
        p.setImgUrl(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_LINK_FOTO_PROFILO));
        p.setBirthDate(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_DATA_NASCITA));
        p.setCity(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_NOME_CITTA));
        if (!"".equals(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO_PREFERITO, ""))) {
            // Interests are only set when a preferred sex is stored; otherwise the field keeps
            // whatever People starts with.
            p.setInterests(People.Interests.valueOf(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_SESSO_PREFERITO, "")));
        }
        return p;
    }//loadPeople()

    /**
     * Builds a marker from an inflated layout whose pin depends on gender and whose inner image is
     * the profile picture loaded asynchronously. The marker is added only in the loader callbacks,
     * so it can appear after this method returns.
     */
    private void drawMarker() {

        if (mMap == null) {
            return;
        }
        final People p = loadPeople();
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View marker = li.inflate(R.layout.custom_marker_layout, null);

        final ImageView img_marker = ((ImageView) marker.findViewById(R.id.marker));
        final RoundedImageView img_people = ((RoundedImageView) marker.findViewById(R.id.marker_image));

        // Only M and F pick a pin; any other value leaves the layout's own image.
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

        // Loaded, failed and cancelled loads all add the marker and move the camera at zoom 15, so
        // a bad picture URL still yields a marker, just without the photo.
        imageLoader.displayImage(p.getImgUrl(), img_people, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                LogManager.debug(CheckInPeopleFragment.class.getName() + ".onLoadingFailed ");
                // On failure the inner image is left as inflated; the whole marker view is turned
                // into a bitmap icon.
                myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng()))).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker))).snippet(p.getId()));

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng())), 15));

            }//onLoadingFailed()

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                // The bitmap is placed into the view before the snapshot, because the marker icon
                // is a fixed image taken at this moment.
                if (loadedImage != null) {
                    img_people.setImageBitmap(loadedImage);
                }

                myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng()))).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker))).snippet(p.getId()));

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng())), 15));
            }//onLoadingComplete

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                LogManager.debug(CheckInPeopleFragment.class.getName() + ".onLoadingCancelled " + imageUri);

                myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng()))).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker))).snippet(p.getId()));


                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLng())), 15));
            }
        });//imageLoader.displayImage(...){}
    }//drawMarker()

    /**
     * Re-reads the saved location into the fields, then moves the existing marker and the camera
     * there at zoom 15, with -1.0 used for any missing coordinate.
     */
    private void redrawMarker() {

        myLng = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LONGITUDE, -1.0);
        myLat = Preferences.readDoublePreference(ctx, Preference.CURRENT_LOCATION_LATITUDE, -1.0);
        if (myMarker != null) {
            myMarker.setPosition(new LatLng(myLat, myLng));
        }
        if (mMap != null) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLat, myLng), 15));
    }//redrawMarker()

    /**
     * Renders a view that is not on screen into a bitmap. The context must be an Activity, as it
     * is cast to one to read the display size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The raw pixel counts carry no MeasureSpec mode bits, so they act as unspecified specs
        // and the wrap-content view measures to its natural size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap has the measured size, not the full display size used for layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }//createDrawableFromView()

    /**
     * Starts an asynchronous fetch of nearby places and shows the progress dialog; both outcomes
     * send message 0 to uiHandler after their work.
     */
    private void loadPlaces() {

        GetFoursquarePlacesAsyncTask task = new GetFoursquarePlacesAsyncTask(ctx) {
            @Override
            protected void onSuccess() {
                // Places are sorted by distance before being wrapped in a new adapter, which
                // replaces any previous list.
                Collections.sort(placesList, new PlaceDistanceComparator());
                adapter = new CheckInPlacesAdapter(ctx, placesList);
                // The current search text is applied to the fresh adapter so a filter typed
                // earlier still holds.
                adapter.getFilter().filter(etSearchPlaces.getText());
                lvPlacesList.setAdapter(adapter);

                uiHandler.sendEmptyMessage(0);

            }//onSuccess

            @Override
            protected void onFailure(String msg) {
                Commons.showToastMessage(ctx, "Errore");
                uiHandler.sendEmptyMessage(0);
            }//onFailure

        };//task = new GetFoursquarePlacesAsyncTask()
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets this
        // fetch run alongside a check-in task.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(GetFoursquarePlacesAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        dlg.show();
    }//loadPlaces()

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment is removed from the child manager when this screen is removed, so that
        // the next view creation does not meet it under the same id; smf is cleared before commit
        // so it is not removed twice.
        if (smf != null && isRemoving()) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(smf);
            smf = null;
            ft.commitAllowingStateLoss();
        }
    }//onDestroyView()

    /**
     * Sends a check-in for a named place and optional place id, then on success saves its
     * coordinates as the current location and opens the people search. A null id stands for a
     * check-in at the current position.
     */
    private void doCheckIn(final String name, final String id, final double lng, final double lat) {

        SetCheckinAsyncTask task = new SetCheckinAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
                uiHandler.sendEmptyMessage(0);

                // Storing the check-in coordinates makes later reads of the saved location, such
                // as loadPeople and the position check-in, use this place.
                Preferences.savePreferences(ctx, Preference.CURRENT_LOCATION_LONGITUDE, lng);
                Preferences.savePreferences(ctx, Preference.CURRENT_LOCATION_LATITUDE, lat);

                callSeekPeople(lng, lat);
            }//onSuccess()


            @Override
            protected void onFailure(String msg) {
                uiHandler.sendEmptyMessage(0);
                Commons.showToastLongMessage(ctx, getString(R.string.checkin_set_error));
            }//onFailure()

            @Override
            protected JSONObject getJSon() {

                JSONObject jobj = new JSONObject();

                try {
                    // %f uses the default locale and six decimals, so in a locale with a decimal
                    // comma 45.5 prints as "45,500000" and the replace turns it into "45.500000".
                    Log.w("PLACE checkin LOCATION LAT", String.format("%f", lat).replaceAll(",", "."));
                    Log.w("PLACE checkin LOCATION LNG", String.format("%f", lng).replaceAll(",", "."));

                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preference.CURRENT_USER_EMAIL));
                    jobj.put(Constants.JSONParameter.LAT.getName(), String.format("%f", lat).replaceAll(",", "."));
                    jobj.put(Constants.JSONParameter.LNG.getName(), String.format("%f", lng).replaceAll(",", "."));
                    // With org.json a null value removes the key, so a current-position check-in
                    // sends no place id field.
                    jobj.put(Constants.JSONParameter.ID_LOCALE_FSQ.getName(), id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If a put fails the trace is printed and the partly filled object is still
                // returned.
                return jobj;
            }//getJSon()

        };//task = new SetCheckinAsyncTask()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(SetCheckinAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        dlg.show();
    }//doCheckIn()

    private void callSeekPeople(double lng, double lat) {

        Bundle mybundle = new Bundle();
        // The bundle keys are the enum constant names, so the receiving fragment must read them by
        // the same names.
        mybundle.putDouble(IntentExtras.CHECKIN_PLACE_LNG.name(), lng);
        mybundle.putDouble(IntentExtras.CHECKIN_PLACE_LAT.name(), lat);
        callNextFragment(
                FragmentFactory.newFragment(FragmentSet.SeekPeopleFragment),
                mybundle,
                R.id.content_frame,
                true);


    }//callSeekPeople()

    /**
     * Only logs and shows a toast; no reconnect is tried, so no location arrives until the next
     * onStart.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogManager.warn("Location manager failed miserably");
        Toast.makeText(getActivity(), "No location available", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // getLastLocation can return null; onLocationChanged then throws NullPointerException
            // on the first getter, which lands in the catch below.
            mCurrentLocation = mLocationClient.getLastLocation();
            onLocationChanged(mCurrentLocation);
        } catch (NullPointerException e) {
            // We don't have a stored location yet
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }

    @Override
    public void onDisconnected() {
        LogManager.warn("Location manager disconnected");
    }

    /**
     * The connection check keeps onStop and onLocationChanged from calling removeLocationUpdates
     * on a client that is not connected.
     */
    private void removeLocationUpdates() {
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
    }

    /**
     * Each fix saves the coordinates and refetches places. A null location throws
     * NullPointerException before anything is saved, which onConnected relies on.
     */
    @Override
    public void onLocationChanged(Location location) throws NullPointerException {

        // We now have the coordinates, so we don't need to keep updating the position anymore
        removeLocationUpdates();
        LogManager.warn("on location changed");

        myLat = location.getLatitude();
        myLng = location.getLongitude();
        Preferences.savePreferences(ctx, Preference.CURRENT_LOCATION_LATITUDE, myLat.doubleValue());
        Preferences.savePreferences(ctx, Preference.CURRENT_LOCATION_LONGITUDE, myLng.doubleValue());

        // Every fix starts a new places fetch and shows the dialog again, even when the position
        // barely moved.
        loadPlaces();

        // The first fix builds the marker through the image loader; later fixes only move the
        // existing one. onStop clears the flag, so after a restart a fresh marker is drawn and the
        // earlier one is removed from the map.
        if (!shouldRedrawMarker) {
            shouldRedrawMarker = true;
            if (myMarker != null) {
                myMarker.remove();
            }
            drawMarker();
        } else {
            redrawMarker();
        }

    } // onLocationChanged(...)

}//classe CheckInPeopleFragment
