/*
 * Shows another user's profile and the actions on it: add or remove a bookmark, block or unblock,
 * open the gallery or chat, or see the user on a map. The profile comes from the server by the id
 * in the arguments, or from the saved instance state, and fillForm copies it into the views. Each
 * server action is an async task whose JSON carries the profile id, and all but the map lookup
 * also carry the language and the current user's stored email. Block and bookmark replies update
 * the cached People and post a code to myHandler, which restyles the matching button. Every task
 * is started just before dlg.show(), and each callback sends 0 to the inherited uiHandler on both
 * success and failure.
 */
package it.galnetia.android.appning.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import it.galnetia.android.appning.tasks.GetCoordIdUserAsyncTask;
import it.galnetia.android.appning.tasks.GetUserInfoByIdAsyncTask;
import it.galnetia.android.appning.tasks.SetBlockUserAsyncTask;
import it.galnetia.android.appning.tasks.SetPreferredUserAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ProfiloUtenteFragment extends AbstractFragment implements
		View.OnClickListener {

	/**
	 * Bundle key for the People; onSaveInstanceState and onCreate must use the same key.
	 */
	private String PEOPLE = "people";

	private TextView btLockUser;
	private TextView btPoke;
	private TextView btShowOnMap;
	private TextView btBookmark;
	
	private ImageView ivLockGallery;
	private TextView txGallery;
	
	private RelativeLayout btGallery;
	private ImageView ivProfilo;
	private TextView lblNickname;
	private TextView lblGender;
	private TextView lblAge;
	private TextView lblCity;
	private TextView lblInterests;
	private TextView txNickname;
	private TextView txGender;
	private TextView txAge;
	private TextView txCity;
	private TextView txInterests;

	/**
	 * Read from the arguments in initializeComponents, then sent as ID_USER in every request and
	 * handed on to the gallery and chat screens.
	 */
	private String idProfile;
	
	/**
	 * Codes for myHandler: the lock pair swaps the lock button's text and icon, and the preferred
	 * pair sets or clears the bookmark's selected state.
	 */
	private static final int USER_LOCKED = 0;
	private static final int USER_UNLOCKED = 1;
	private static final int USER_PREFERRED = 2;
	private static final int USER_NOTPREFERRED = 3;
	
	private ImageLoader imageLoader;
    private DisplayImageOptions options;
	
	/**
	 * Null until a profile load succeeds or state is restored; block and bookmark results are
	 * written into it, so a recreated fragment shows the latest state.
	 */
	private People people;

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.profilo_utente_fragment, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A restored profile lets loadData refill the form without calling the server again.
			people = (People) savedInstanceState.getSerializable(PEOPLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The People is stored as a Serializable and cast back on restore.
		outState.putSerializable(PEOPLE, people);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initializeComponents() {

		Bundle args = getArguments();
		// Needs non-null arguments holding PROFILE_ID, because getArguments() is dereferenced
		// directly.
		idProfile = args.getString(Constants.IntentExtras.PROFILE_ID.name());
		LogManager.debug("Ricevo : " + idProfile);

		ivProfilo = (ImageView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_foto, true);
		
		ivLockGallery = (ImageView) ViewUtils.prepareObject(ctx, rootView,
				R.id.img_gallery_lock, true);
		
		btGallery = (RelativeLayout) ViewUtils.prepareObject(ctx, rootView, R.id.lyt_img_gallery, true);
		
		txGallery = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.txt_gallery, true);
		
		btBookmark = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_bookmark, true);

		lblNickname = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_lbl_nickname, true);

		lblGender = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_lbl_gender, true);

		lblAge = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_lbl_age, true);

		lblCity = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_lbl_city, true);

		lblInterests = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_lbl_interests, true);

		txNickname = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_txt_nickname, true);

		txGender = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_txt_gender, true);

		txAge = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_txt_age, true);

		txCity = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_txt_city, true);

		txInterests = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_txt_interests, true);

		btLockUser = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_btn_lock_user, true);
		
		btPoke = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_btn_send_poke, true);
		
		btShowOnMap = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.profilo_btn_showOnMap, true);

		setActionBar(getString(R.string.key_int_1));
		
		 // SETTA LA CONFIGURAZIONE DELLA CACHE
		this.imageLoader = ImageLoader.getInstance();
        // Configures the shared ImageLoader singleton: 3 loader threads, a 1.5 MB memory cache,
        // one decoded size per image kept in memory, and disk cache files named by the MD5 of the
        // URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(3)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        imageLoader.init(config);

        // Images are cached in memory and on disk, and they are decoded with integer subsampling
        // to save memory.
        this.options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer())
                .build();
	}

	@Override
	protected void loadData() {
		//Nascondo l'icona del lock
		ivLockGallery.setVisibility(View.GONE);
		
		// If people is already set, the form is filled from it and no request is sent; otherwise
		// the profile is fetched and the form is filled when the reply arrives.
		if (people == null) {
			loadPeople(idProfile);
		} else {
			fillForm(people);
		}
	}

	@Override
	protected void bindEvents() {
		btBookmark.setOnClickListener(this);
		btGallery.setOnClickListener(this);
		btPoke.setOnClickListener(this);
		btLockUser.setOnClickListener(this);
		btShowOnMap.setOnClickListener(this);
	}

	/**
	 * Buttons are matched by view id, and any id not matched here goes to the superclass handler.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == btBookmark.getId()) {
			manageBookmark();
		} else if (v.getId() == btGallery.getId()) {
			manageGallery();
		} else if (v.getId() == btPoke.getId()) {
			manageChat();
		} else if (v.getId() == btLockUser.getId()) {
			lockUnlockUser();
		} else if(v.getId() == btShowOnMap.getId()) { 
			showOnMap();
		} else {
			super.onClick(v);
		}
	}

	private void fillForm(People p) {
		
		// Only onLoadingComplete acts and sets the bitmap, so a failed or cancelled load leaves
		// the ImageView as it was.
		imageLoader.displayImage(people.getImgUrl(), ivProfilo, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				((ImageView)view).setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		txNickname.setText(p.getNickname());
		// Gender and interests are stored as values that map to string resources, so getSesso()
		// and getInterests() must not be null.
		txGender.setText(getString(p.getSesso().getStringResource()));
		txAge.setText(String.valueOf(p.getAge()));
		txCity.setText(p.getCity());
		txInterests.setText(getString(p.getInterests().getStringResource()));

		// The button offers the opposite of the current state: an unblocked user shows "block".
		// The look matches what myHandler sets for USER_UNLOCKED and USER_LOCKED.
		if (!p.isBloccato()) {
			btLockUser.setText(getString(R.string.key_profgen_bt_blocca));
			btLockUser
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.icona_blocca_utente), null,
							null, null);
		} else {
			btLockUser.setText(getString(R.string.key_profgen_bt_sblocca));
			btLockUser.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.icona_sblocca_utente), null, null,
					null);

		}
		
		// A selected bookmark means the user is a favourite, the same state that USER_PREFERRED
		// and USER_NOTPREFERRED set.
		btBookmark.setSelected(p.isPreferito());
	}

	private void loadPeople(String id) {
		
		GetUserInfoByIdAsyncTask task = new GetUserInfoByIdAsyncTask(ctx) {
			@Override
			protected void onSuccess() {
				// Stored before fillForm is called, because fillForm reads the image URL from the
				// people field.
				people = p;
				// riempio
				fillForm(people);
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected void onFailure(String msg) {
				// On failure people stays null, so the form stays empty; the other actions check
				// for null or use only idProfile.
				uiHandler.sendEmptyMessage(0);				
				Commons.showToastLongMessage(ctx, msg);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					// The language is fixed to "it", and the caller is identified by the email
					// saved in preferences.
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(
							Constants.JSONParameter.EMAIL.getName(),
							Preferences.readStringPreference(ctx,
									Preferences.Preference.CURRENT_USER_EMAIL));
					jobj.put(Constants.JSONParameter.ID_USER.getName(), id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}

		};
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
		// this request run alongside other tasks. Older versions fall back to execute().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(GetUserInfoByIdAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

		// The callbacks run on the main thread after this method returns, so the dialog is always
		// shown before any callback can signal the end.
		dlg.show();
	}

	/**
	 * Runs on the main thread, where the fragment creates it, so the handler may touch the views
	 * directly.
	 */
	private final Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {

			int message = msg.what;
			LogManager.warn("Handler riceve " + message);

			switch (message) {
			case USER_LOCKED:
				btLockUser.setText(ctx.getString(R.string.key_profgen_bt_sblocca));
				btLockUser
						.setCompoundDrawablesWithIntrinsicBounds(
								ctx.getResources().getDrawable(
										R.drawable.icona_sblocca_utente), null,
								null, null);
				break;
			case USER_UNLOCKED:
				btLockUser.setText(ctx.getString(R.string.key_profgen_bt_blocca));
				btLockUser
						.setCompoundDrawablesWithIntrinsicBounds(
								ctx.getResources().getDrawable(
										R.drawable.icona_blocca_utente), null,
								null, null);
				break;
			case USER_PREFERRED:
				btBookmark.setSelected(true);
				break;
			case USER_NOTPREFERRED:
				btBookmark.setSelected(false);
				break;
			}
		}
	};

	private void manageBookmark() {

		// The server's reply decides the new state. A result equal to the
		// profilo_utente_status_preferred string selects the bookmark, and any other result clears
		// it.
		SetPreferredUserAsyncTask task = new SetPreferredUserAsyncTask(ctx) {

			@Override
			protected void onSuccess() {
				// ctx, not the fragment: the reply may come once the fragment is detached.
				if (result
						.equals(ctx.getString(R.string.profilo_utente_status_preferred))) {
					// The null check covers a profile that never loaded; the button is still
					// updated through myHandler.
					if (people != null) people.setPreferito(true);
					myHandler.sendEmptyMessage(USER_PREFERRED);
				} else {
					if (people != null) people.setPreferito(false);
					myHandler.sendEmptyMessage(USER_NOTPREFERRED);
				}
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected void onFailure(String msg) {
				Commons.showToastMessage(ctx, msg);
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(
							Constants.JSONParameter.EMAIL.getName(),
							Preferences.readStringPreference(ctx,
									Preferences.Preference.CURRENT_USER_EMAIL));
					jobj.put(Constants.JSONParameter.ID_USER.getName(), idProfile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}

		};
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(SetPreferredUserAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

		dlg.show();

	}

	/**
	 * Gallery and chat get only idProfile, so they open even when the profile failed to load.
	 */
	private void manageGallery() {

		Bundle mybundle = new Bundle();
		mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), idProfile);
		callNextFragment(FragmentFactory.FragmentSet.GalleryGridFragment.newInstance(), mybundle,
				R.id.content_frame, true);

	}

	private void manageChat() {
		Bundle mybundle = new Bundle();
		mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), idProfile);
		callNextFragment(FragmentFactory.FragmentSet.ChatFragment.newInstance(), mybundle,
				R.id.content_frame, true);
	}

	private void lockUnlockUser() {
		// Same pattern as manageBookmark. A reply equal to profilo_utente_status_blocked marks the
		// user blocked and switches the button to "unblock"; any other reply marks the user
		// unblocked.
		SetBlockUserAsyncTask task = new SetBlockUserAsyncTask(ctx) {

			@Override
			protected void onSuccess() {
				// ctx, not the fragment: the reply may come once the fragment is detached.
				if (result
						.equals(ctx.getString(R.string.profilo_utente_status_blocked))) {
					if (people != null) people.setBloccato(true);
					myHandler.sendEmptyMessage(USER_LOCKED);
				} else {
					if (people != null) people.setBloccato(false);
					myHandler.sendEmptyMessage(USER_UNLOCKED);
				}
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected void onFailure(String msg) {
				Commons.showToastMessage(ctx, msg);
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(
							Constants.JSONParameter.EMAIL.getName(),
							Preferences.readStringPreference(ctx,
									Preferences.Preference.CURRENT_USER_EMAIL));
					jobj.put(Constants.JSONParameter.ID_USER.getName(), idProfile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}

		};
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(SetBlockUserAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

		dlg.show();
	}

	private void showOnMap() {
		// Fetches the user's coordinates, then opens the map screen with the position, photo URL
		// and gender.
		GetCoordIdUserAsyncTask task = new GetCoordIdUserAsyncTask(ctx) {
			@Override
			protected void onSuccess() {
				// The end signal is sent before the map screen is pushed, not after.
				uiHandler.sendEmptyMessage(0);
				
				Bundle extras = new Bundle();
				extras.putDouble(Constants.IntentExtras.LAT.name(), lat);
				extras.putDouble(Constants.IntentExtras.LNG.name(), lng);
				// people is null when the profile failed to load: no photo, and the map's default marker.
				extras.putString(Constants.IntentExtras.IMG_URL.name(), people != null ? people.getImgUrl() : null);
				// Gender is passed as the enum constant's name, or as an empty string when there
				// is no profile.
				extras.putString(Constants.IntentExtras.GENDER.name(), people != null ? people.getSesso().name() : "");
				callNextFragment(FragmentFactory.FragmentSet.ShowUserInMapFragment.newInstance(), extras, R.id.content_frame, true);
			}

			@Override
			protected void onFailure(String msg) {
				Commons.showToastMessage(ctx, msg);
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = new JSONObject();
				try {
					// Only the id is sent, with no language or email, unlike the other requests.
					jobj.put(Constants.JSONParameter.ID_USER.getName(), idProfile);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}

		};
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(GetCoordIdUserAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

		dlg.show();
	}
}
