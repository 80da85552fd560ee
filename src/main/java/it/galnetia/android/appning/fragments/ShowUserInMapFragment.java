/*
 * Shows one person as a custom marker on a Google map, using the location, photo URL and gender
 * passed in the fragment arguments. initializeComponents reads those arguments, takes the map from
 * the nested SupportMapFragment and sets up the shared image loader. loadData then builds a People
 * from the stored values and draws the marker. The marker layout is picked by gender, filled with
 * the photo when it loads, turned into a bitmap, added to the map, and the camera then zooms to
 * it; the load-failed and load-cancelled callbacks run the same add-and-zoom. The instance is
 * retained across configuration changes, and the nested map fragment is removed when this screen
 * is removed.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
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
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.views.RoundedImageView;

public class ShowUserInMapFragment extends AbstractFragment {

	/**
	 * Boxed so loadPeople can test for null; once initializeComponents has stored Bundle.getDouble
	 * results here they are non-null, because getDouble gives 0.0 for a missing key.
	 */
	private Double myLat, myLng;
	private String imgUrl;
	private String gender;
	private SupportMapFragment smf;
	private GoogleMap mMap;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.show_user_in_map,container,false);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this instance, with its map and loader fields, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void initializeComponents() {
		Bundle args = getArguments(); 
		// getArguments must be non-null here, so callers have to supply an arguments Bundle with
		// these keys.
		myLat = args.getDouble(Constants.IntentExtras.LAT.name());
		myLng = args.getDouble(Constants.IntentExtras.LNG.name());
		imgUrl = args.getString(Constants.IntentExtras.IMG_URL.name());
		gender = args.getString(Constants.IntentExtras.GENDER.name());
		
		// Pimp the map!
		smf = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_people));
		mMap = smf.getMap();
		// mapView is always null, so the else branch always runs and only the bottom map padding
		// applies. getMap is null when the map cannot be shown (no Google Play services).
		View mapView = null;
		if (mapView != null && mapView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
			// position on right top
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// Setting margins, to place it a little lower
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					getResources().getDisplayMetrics());

			params.setMargins(margin, margin, margin, margin);
		}
		else if (mMap != null) {
			// Se ho una mappa alternativa, metto del padding in basso per non far finire i marker sotto la toolbar
			mMap.setPadding(0, 0, 0, 80);
		}
		
		setActionBar(getString(R.string.empty_string));
		
		// Image loader init
		imageLoader = ImageLoader.getInstance();
		// Three loader threads below normal priority, a memory cache of 1,500,000 bytes holding
		// one size per image, and disk cache files named by the MD5 of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity().getApplicationContext())
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(1500000)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.build();
		imageLoader.init(config);

		// Otheruser
		options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.cacheInMemory(true)

				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	@Override
	protected void loadData() {
		drawMarker();
		
	}

	@Override
	protected void bindEvents() {
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	private People loadPeople(){
		// The stored current-location values, with -1 as their default, are read only while myLat
		// or myLng is still null. The coordinates are kept as strings on People and parsed back to
		// doubles when the marker is placed.
		double lat = 0, lng = 0;

		if (this.myLat != null)
			lat = this.myLat;
		else
			lat = (Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LATITUDE, -1));

		if (this.myLng != null)
			lng = this.myLng;
		else
			lng = (Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LONGITUDE, -1));

		People person = new People();
		person.setLng(String.valueOf(lng));
		person.setLat(String.valueOf(lat));
		// An empty gender becomes M; any other value must exactly match a People.Gender constant
		// name for valueOf to succeed.
		if (!"".equals(this.gender))
			person.setSesso(People.Gender.valueOf(this.gender));
		else
			person.setSesso(People.Gender.M);
		person.setImgUrl(this.imgUrl);
		return person;
	}
	
	private void drawMarker(){
		// Without a map, for example when getMap returned null, nothing is drawn and the photo is
		// not requested.
		if (mMap == null)
			return;
		final People person = loadPeople();
				
	    // Disegno un marker personalizzato		
		LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		final View marker = inflater.inflate(R.layout.custom_marker_layout, null);
		final ImageView img_marker = (ImageView) marker.findViewById(R.id.marker);
		final RoundedImageView  img_people = (RoundedImageView ) marker.findViewById(R.id.marker_image);
		// Only M and F set a pin image; any other gender keeps the image from the marker layout.
		switch (person.getSesso()) {
		case M:
			img_marker.setImageResource(R.drawable.map_marker_man);
			break;
		case F:
			img_marker.setImageResource(R.drawable.map_marker_woman);
			break;
		default:
			break;
		}
		// Load img if exist!
		imageLoader.displayImage(person.getImgUrl(), img_people, options, 
			new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}

				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					LogManager.debug(ShowUserInMapFragment.class.getName() + ".onLoadingFailed ");
					// Aggiungo il marker
					mMap.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(person.getLat()), Double.parseDouble(person.getLng())))
					    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker)))
					    .snippet(person.getId()));
					
					// Muovo la telecamera
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(person.getLat()), Double.parseDouble(person.getLng())), 15));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					// Se ho pescato un bitmap lo uso...
					if (loadedImage != null) 
						img_people.setImageBitmap(loadedImage);
					
					// Aggiungo il marker
					mMap.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(person.getLat()), Double.parseDouble(person.getLng())))
					    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker)))
					    .snippet(person.getId()));
					
					// Muovo la telecamera
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(person.getLat()), Double.parseDouble(person.getLng())), 15));
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					LogManager.debug(ShowUserInMapFragment.class.getName() + ".onLoadingCancelled "+ imageUri);
					
					// Aggiungo il marker
					mMap.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(person.getLat()), Double.parseDouble(person.getLng())))
					    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ctx, marker)))
					    .snippet(person.getId()));
					// Muovo la telecamera
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(person.getLat()), Double.parseDouble(person.getLng())), 15));
				}
			});
	}
	
	// This method has critical performance impact. Dont use it on GUI thread
	// very often, eg in loops
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// set layout parameters of view, because it need to have before measure
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		// ARGB_8888 uses 4 bytes per pixel, so a 100 by 120 marker takes 48,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The nested map fragment is removed from the child manager when this screen is removed.
		// smf is cleared before commit, so a later call skips this block.
		if (smf != null && isRemoving()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(smf);
			smf = null;
			// commitAllowingStateLoss lets the removal go through even after the state has been
			// saved, where a plain commit would throw IllegalStateException.
			ft.commitAllowingStateLoss();
		}
	}
}
