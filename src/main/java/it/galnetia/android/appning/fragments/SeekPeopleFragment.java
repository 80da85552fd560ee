/*
 * Finds people near the stored location and shows them either as a list or as map markers.
 * initializeComponents sets up the views, the map and the image loader, and loadData and
 * bindEvents rely on those fields, so it must run first. loadData starts a radius request built
 * from stored preferences; its onSuccess sorts the result by distance and fills whichever pane
 * selectedButton names. listPeople is shared by that callback, the bar switch, onResume and the
 * saved state. A list row or a marker opens the profile screen with the person's id, and two
 * buttons open premium-only screens or a premium prompt.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import it.galnetia.android.appning.adapters.SeekPeopleListAdapter;
import it.galnetia.android.appning.comparators.PeopleDistanceComparator;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.tasks.GetCheckinByRadiusAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;
import it.galnetia.android.appning.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SeekPeopleFragment.
 * 
 */
public class SeekPeopleFragment extends AbstractFragment implements View.OnClickListener,
        GoogleMap.OnMarkerClickListener
{
    /**
     * Key under which listPeople is written in onSaveInstanceState and read back in onCreate.
     */
    private String LIST_PEOPLE = "listPeople";

    /**
     * Which pane is shown; it decides whether people go to fillList or fillMap.
     */
    private enum BarButton
    {
        MAP, LIST
    }

    private TextView btBarMap;
    private TextView btBarList;
    private LinearLayout lyMap;
    private LinearLayout lyList;
    private DisplayImageOptions options;
    /**
     * People currently rendered; onSuccess replaces it as a whole rather than adding to it.
     */
    private ArrayList<People> listPeople;

    private RelativeLayout btBomba;
    private RelativeLayout btCerca;
    private ImageView ivLockBomba;
    private ImageView ivLockCerca;
    private TextView tvBomba;
    private TextView tvCerca;
    private ListView lvPeople;
    private EditText etSearchPeople;

    /**
     * Starts null and is defaulted to LIST in initializeComponents only when still null, so a
     * value set earlier on the same instance reopens the pane last chosen.
     */
    private BarButton selectedButton = null;
    private SupportMapFragment smf;
    private GoogleMap mMap;
    private ImageLoader imageLoader;
    /**
     * Only the list returned by fillPeopleList; the request callback writes listPeople, not this.
     */
    private ArrayList<People> lista;

    private double LAT;
    private double LNG;

    /**
     * Built by fillList; it stays null until the first fill, which is why the text watcher checks
     * it before filtering.
     */
    private SeekPeopleListAdapter adapter;

    /**
     * Instantiates a new seek people fragment.
     * 
     */
    public SeekPeopleFragment()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.galnetia.android.appning.fragments.AbstractFragment#createRootView(android.view.LayoutInflater,
     * android.view.ViewGroup)
     */
    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container)
    {
        // Recupero le coordinate passate
        try
        {
            // If there are no arguments the call throws, the catch logs it, and both values stay 0
            // while the layout still inflates.
            LNG = getArguments().getDouble(Constants.IntentExtras.CHECKIN_PLACE_LNG.name());
            LAT = getArguments().getDouble(Constants.IntentExtras.CHECKIN_PLACE_LAT.name());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.seek_people_fragment, container, false);
    }

    @Override
    protected void initializeComponents()
    {
        // The map sits in this fragment's layout as a nested fragment, so it is looked up through
        // the child manager.
        smf = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.seek_map));

        // getMap can return null when the map is not ready; loadData, bindEvents and fillMap then
        // leave the map out and the list still works.
        mMap = smf.getMap();

        btBarMap = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.btn_bar_map, true);
        btBarList = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.btn_bar_list, true);

        lyMap = (LinearLayout) ViewUtils.prepareObject(ctx, rootView, R.id.lyt_map, true);
        lyList = (LinearLayout) ViewUtils.prepareObject(ctx, rootView, R.id.lyt_list, true);

        btBomba = (RelativeLayout) ViewUtils.prepareObject(ctx, rootView, R.id.btn_bomba, true);
        btCerca = (RelativeLayout) ViewUtils.prepareObject(ctx, rootView, R.id.btn_cerca, true);

        ivLockBomba = (ImageView) ViewUtils.prepareObject(ctx, rootView, R.id.img_bomba_lock, true);
        ivLockCerca = (ImageView) ViewUtils.prepareObject(ctx, rootView, R.id.img_cerca_lock, true);

        tvBomba = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.txt_bomba, true);
        tvCerca = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.txt_cerca, true);

        lvPeople = (ListView) (rootView.findViewById(R.id.seek_people_list));
        // The ListView shows this view in place of rows whenever the adapter has no items.
        lvPeople.setEmptyView(rootView.findViewById(R.id.empty_list_item));
        etSearchPeople = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.seek_people_filter, false);

        // First creation shows the list pane.
        if (selectedButton == null)
            selectedButton = BarButton.LIST;

        View zoomControls = null;
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
            // aligns zoom buttons to top and right
            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            zoomParams.setMargins(margin, margin, margin, margin);
        }
        else if (mMap != null)
        {
            // Bottom padding of 80 pixels moves the map's controls and the visual centre up by
            // that height.
            mMap.setPadding(0, 0, 0, 80);
        }

        // A non-null list is needed before updateButtonBar, since fillList and fillMap iterate it.
        listPeople = new ArrayList<People>();
        updateButtonBar(selectedButton);

        setActionBar(getString(R.string.key_int_2));

        this.imageLoader = ImageLoader.getInstance();
        // Three loader threads below normal priority, a 1,500,000-byte memory cache holding one
        // size per image, and disk cache files named by the MD5 of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(1500000)
                .denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).build();
        this.imageLoader.init(config);
        // Images are kept in memory and on disk, and decoded with an integer subsampling factor to
        // save memory.
        options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new SimpleBitmapDisplayer()).build();

        // Pads the end of the list with 120 pixels of blank space; passing false makes it
        // unselectable, so item clicks never reach it.
        View footer = new View(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 120));
        lvPeople.addFooterView(footer, null, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the people list written by onSaveInstanceState.
        if (savedInstanceState != null)
            listPeople = (ArrayList<People>) savedInstanceState.getSerializable(LIST_PEOPLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the visible pane from the current list when the screen comes back.
        if (listPeople != null)
        {
            if (selectedButton == BarButton.LIST)
                fillList(listPeople);
            else
                fillMap(listPeople);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // saving here the people list
        outState.putSerializable(LIST_PEOPLE, listPeople);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void loadData()
    {
        // Premium users have the lock icons hidden; for others they keep their layout visibility.
        if (Preferences.readBooleanPreference(ctx, Preferences.Preference.CURRENT_USER_IS_PREMIUM))
        {
            ivLockCerca.setVisibility(View.INVISIBLE);
            ivLockBomba.setVisibility(View.INVISIBLE);
        }

        // With no stored location both reads give -1, so the camera goes to (-1, -1) at zoom 11.
        double lng = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LONGITUDE, -1);
        double lat = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LATITUDE, -1);
        if (mMap != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 11));

        // fillPeopleList returns an empty list at once; the people arrive later when the request's
        // onSuccess assigns listPeople.
        listPeople = fillPeopleList();
    }

    @Override
    protected void bindEvents()
    {
        btBarMap.setOnClickListener(this);
        btBarList.setOnClickListener(this);
        btBomba.setOnClickListener(this);
        btCerca.setOnClickListener(this);
        if (mMap != null)
            mMap.setOnMarkerClickListener(this);

        // Each edit refilters the current adapter, so the list narrows as the user types.
        etSearchPeople.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        lvPeople.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each row must be a LinearLayout holding a TextView with the people_id id whose
                // text is the person's id; another row layout makes this cast or lookup fail.
                TextView people_id = (TextView) ((LinearLayout) view).findViewById(R.id.people_id);

                Bundle mybundle = new Bundle();
                mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), people_id.getText().toString());
                callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.ProfiloUtenteFragment),
                        mybundle, R.id.content_frame, true);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Clicks are told apart by view id; ids not handled here go to the parent class.
        if (v.getId() == btBarMap.getId())
            updateButtonBar(BarButton.MAP);
        else if (v.getId() == btBarList.getId())
            updateButtonBar(BarButton.LIST);
        else if (v.getId() == btBomba.getId())
        {
            // Premium status is read at click time, so a change in the preference takes effect
            // without rebuilding the screen.
            if (Preferences.readBooleanPreference(ctx, Preferences.Preference.CURRENT_USER_IS_PREMIUM))
            {
                Bundle mybundle = new Bundle();
                callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.DropBombFragment), mybundle,
                        R.id.content_frame, true);
            }
            else
            {
                // Non-premium users get the premium screen with a message specific to this button.
                Bundle args = new Bundle();
                args.putString(Constants.IntentExtras.PREMIUM_EXCEPTION_MESSAGE.name(),
                        getString(R.string.key_non_puoi_lanciare_bombe));
                callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.PremiumFragment), args,
                        R.id.content_frame, true);
            }
        }
        else if (v.getId() == btCerca.getId())
        {
            // Same premium gate as above, leading to the places screen instead.
            if (Preferences.readBooleanPreference(ctx, Preferences.Preference.CURRENT_USER_IS_PREMIUM))
            {
                Bundle mybundle = new Bundle();
                callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.CheckInPlacesFragment),
                        mybundle, R.id.content_frame, true);
            }
            else
            {
                Bundle args = new Bundle();
                args.putString(Constants.IntentExtras.PREMIUM_EXCEPTION_MESSAGE.name(),
                        getString(R.string.key_non_puoi_cercare_locale));
                callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.PremiumFragment), args,
                        R.id.content_frame, true);
            }
        }
        else
            super.onClick(v);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gms.maps.GoogleMap.OnMarkerClickListener#onMarkerClick(com.google.android.gms.maps.model.
     * Marker)
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // The marker snippet carries the person id set in fillMap.
        Bundle mybundle = new Bundle();
        mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), marker.getSnippet());
        callNextFragment(new ProfiloUtenteFragment(), mybundle, R.id.content_frame, true);
        // Returning true consumes the click, so the map's default marker behaviour (info window,
        // camera move) does not run.
        return true;
    }

    private void updateButtonBar(BarButton selBarButton)
    {
        // Sets the bar selection and pane visibility, then fills the newly visible pane from
        // listPeople.
        switch (selBarButton)
        {
        case MAP:
            // interaction with UI
            btBarMap.setSelected(true);
            btBarList.setSelected(false);
            lyMap.setVisibility(View.VISIBLE);
            lyList.setVisibility(View.GONE);
            fillMap(listPeople);
            break;
        case LIST:
            // interaction with UI
            btBarMap.setSelected(false);
            btBarList.setSelected(true);
            lyMap.setVisibility(View.GONE);
            lyList.setVisibility(View.VISIBLE);
            fillList(listPeople);
            break;
        default:
            break;
        }
        // Recorded after the switch so onResume and onSuccess fill the same pane.
        selectedButton = selBarButton;
    }

    private ArrayList<People> fillPeopleList()
    {

        lista = new ArrayList<People>();

        // The request is an anonymous task subclass: getJSon supplies the body and onSuccess or
        // onFailure receives the outcome.
        GetCheckinByRadiusAsyncTask task = new GetCheckinByRadiusAsyncTask(ctx)
        {
            @Override
            protected void onSuccess()
            {
                // remove the ProgressDialog
                LogManager.debug("Ok");
                uiHandler.sendEmptyMessage(0);

                listPeople = list;
                // Sorted by distance before either pane renders it.
                Collections.sort(listPeople, new PeopleDistanceComparator());

                // Only the visible pane is filled; the other is filled when the user switches,
                // through updateButtonBar.
                if (selectedButton == BarButton.LIST)
                    fillList(listPeople);
                else
                    fillMap(listPeople);

            }

            @Override
            protected void onFailure(String errorCode)
            {
                // On failure listPeople keeps whatever it held before.
                LogManager.debug("NotOk");

                // remove the ProgressDialog
                uiHandler.sendEmptyMessage(0);
            }

            @Override
            protected JSONObject getJSon()
            {
                // Request body built from stored location, user e-mail and search settings.
                JSONObject jobj = new JSONObject();
                try
                {
                    double lng = Preferences.readDoublePreference(ctx,
                            Preferences.Preference.CURRENT_LOCATION_LONGITUDE, -1);
                    double lat = Preferences.readDoublePreference(ctx,
                            Preferences.Preference.CURRENT_LOCATION_LATITUDE, -1);
                    Log.w("MY LOCATION LAT", "" + lat);
                    Log.w("MY LOCATION LNG", "" + lng);
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(),
                            Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                    // String.format uses the default locale and six decimals, so under a comma
                    // locale 45.5 becomes "45,500000", which the replace turns into "45.500000".
                    jobj.put(Constants.JSONParameter.LAT.getName(), String.format("%f", lat).replaceAll(",", "."));
                    jobj.put(Constants.JSONParameter.LNG.getName(), String.format("%f", lng).replaceAll(",", "."));
                    // The stored radius setting, or the default when unset, is converted through
                    // Commons.getRadius before sending.
                    jobj.put(Constants.JSONParameter.RADIUS.getName(),
                            Commons.getRadius(Preferences.readIntPreference(ctx,
                                    Preferences.Preference.SETTINGS_RADIUS_KEY, Constants.DEFAULT_RADIUS)));
                    jobj.put(Constants.JSONParameter.SESSO.getName(),
                            Preferences.readStringPreference(ctx, Preferences.Preference.SETTINGS_LOOK_FOR_KEY));
                    jobj.put(Constants.JSONParameter.SESSO_INTEREST.getName(),
                            Preferences.readStringPreference(ctx, Preferences.Preference.SETTINGS_INTERESTED_IN_KEY));
                    jobj.put(Constants.JSONParameter.AGE_START.getName(),
                            Preferences.readIntPreference(ctx, Preferences.Preference.SETTINGS_SEARCH_AGE_START, Constants.DEFAULT_AGE_START));

                    jobj.put(Constants.JSONParameter.AGE_END.getName(),
                            Preferences.readIntPreference(ctx, Preferences.Preference.SETTINGS_SEARCH_AGE_END, Constants.DEFAULT_AGE_END));

                }
                catch (JSONException e)
                {
                    // On a JSON error the partly filled object is still returned and sent.
                    e.printStackTrace();
                }
                return jobj;
            }

        };
        // From Honeycomb on, plain execute runs tasks one at a time; the thread-pool executor lets
        // this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(GetCheckinByRadiusAsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

        // The dialog is shown after the task starts; both callbacks send the handler message that
        // removes it.
        dlg.show();

        // Returned while the request is still running, so the caller receives an empty list.
        return lista;
    }

    private void fillMap(ArrayList<People> lista)
    {
        if (mMap == null)
            return;
        // The map is filled again from the list each time, so the markers of an earlier fill go.
        mMap.clear();
        // Each person gets a freshly inflated marker view; the marker is only added inside the
        // image callbacks, so pins appear one by one as their photos finish, fail or are
        // cancelled.
        for (People p : lista)
        {
            final View marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.custom_marker_layout, null);
            ImageView img_marker = (ImageView) marker.findViewById(R.id.marker);
            final RoundedImageView img_people = (RoundedImageView) marker.findViewById(R.id.marker_image);
            final People temp = p;
            LogManager.debug("Sto chiamando " + p.getImgUrl());
            // Pin image by sex; any other value keeps the layout's default image.
            switch (p.getSesso())
            {
            case M:
                img_marker.setImageResource(R.drawable.map_marker_man);
                break;
            case F:
                img_marker.setImageResource(R.drawable.map_marker_woman);
                break;
            default:
                break;
            }

            // The loader draws into the marker's image view and reports back through the listener
            // below.
            this.imageLoader.displayImage(p.getImgUrl(), img_people, options, new ImageLoadingListener()
            {

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    LogManager.debug("onLoadingStarted");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    LogManager.debug("onLoadingFailed ");
                    
                    // On failure the marker is drawn with its pin but no photo; coordinates are
                    // parsed from strings, so a non-numeric value throws here.
                    mMap.addMarker(new MarkerOptions().position(
                            new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLng())))
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker)))
                            .snippet(temp.getId()));
                    
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {

                    LogManager.debug("onLoadingComplete " + imageUri + " " + view.getClass().getName());

                    // Scales and centre-crops the photo to 60 by 60 pixels.
                    Bitmap thumbImage = ThumbnailUtils.extractThumbnail(loadedImage, 60, 60);

                    img_people.setImageBitmap(thumbImage);
                    // The view is turned into a bitmap only after the photo is set, so the icon
                    // includes it.
                    mMap.addMarker(new MarkerOptions().position(
                            new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLng())))
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker)))
                            .snippet(temp.getId()));

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    LogManager.debug("onLoadingCancelled " + imageUri);

                    // A cancelled load still gets a marker, without the photo.
                    mMap.addMarker(new MarkerOptions().position(
                            new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLng())))
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker)))
                            .snippet(temp.getId()));

                }
            });
        }

    }

    private void fillList(ArrayList<People> lista)
    {
        // A new adapter each time, filtered at once with the current search text so an active
        // filter survives a refill.
        adapter = new SeekPeopleListAdapter(ctx, lista);
        adapter.getFilter().filter(etSearchPeople.getText());
        lvPeople.setAdapter(adapter);

    }

    /**
     * Renders a view that is not on screen into a bitmap for use as a marker icon; context must be
     * an Activity because of the cast below.
     */
    public static Bitmap createDrawableFromView(Context context, View view)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Raw pixel counts carry no mode bits, so they act as UNSPECIFIED specs and the view
        // measures to the size it wants.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size, so the icon matches the marker layout, not the
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView()
    {
        // The child map fragment is removed explicitly when this screen is removed so a later view
        // creation does not find an old map fragment under the same id.
        if (smf != null && isRemoving())
        {
            // commitAllowingStateLoss is used because this can run after state was saved, where a
            // plain commit throws IllegalStateException.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(smf);
            ft.commitAllowingStateLoss();
        }
        super.onDestroyView();
    }
}
