/*
 * Main screen: a content area between a left and a right sliding menu, with a custom action bar
 * whose buttons open the menus. Fragments are swapped into the content area through
 * callNextFragment. While the activity is resumed it listens for location fixes and writes
 * latitude and longitude into preferences. At creation it starts two background tasks: one
 * refreshes the premium status and then the left menu, the other stores the city list. Each
 * lifecycle callback is forwarded to a Facebook UiLifecycleHelper. onResume may redirect to
 * nickname selection, and leaving from the root screen needs two back presses within a timeout.
 */
package it.galnetia.android.appning.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.UiLifecycleHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import it.galnetia.android.appning.MyBroadcastReceiver;
import it.galnetia.android.appning.R;
import it.galnetia.android.appning.fragments.AbstractFragment;
import it.galnetia.android.appning.fragments.FragmentFactory;
import it.galnetia.android.appning.fragments.LeftMenuFragment;
import it.galnetia.android.appning.fragments.RightMenuFragment;
import it.galnetia.android.appning.tasks.GetCityAsyncTask;
import it.galnetia.android.appning.tasks.GetPremiumUserStatusAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.TypefaceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the location listener in onResume and unregisters in onPause, so fixes
 * arrive only while the screen is in the foreground.
 */
public class AppningSlideMainActivity extends SlidingFragmentActivity implements
        LocationListener {

    // **** Facebook connection ***
    private UiLifecycleHelper uiHelper;
    // *** Fragments *****
    // fragment attualmente visualizzato nel pannello di sinistra
    protected AbstractFragment mFrag;
    /**
     * Right menu fragment, placed in menu_frame_two; mFrag is its left counterpart.
     */
    protected AbstractFragment rmFrag;

    /**
     * True only between a first back press at the root and the end of the timeout; a second press
     * in that window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    private Context ctx;
    protected ActionBar bar;

    /* **************** LOCATION MANAGER **********************/
    private LocationManager locationManager;
    /**
     * Best enabled provider, or null when none is available; null skips both the last-fix lookup
     * and the update requests.
     */
    private String provider;

    /**
     * Static flag, true from onCreate until onDestroy.
     */
    public static boolean appIsRunning = false;
    private SlidingMenu sm;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate so the theme is in place before any view is inflated.
        setTheme(R.style.Theme_Sherlock);
        appIsRunning = true;
        // Gives the receiver a context that outlives this activity, because the receiver keeps it
        // in a static field.
        MyBroadcastReceiver.ctx = this.getApplicationContext();

        // *********** CONFIGURAZIONE FRAGMENT
        super.onCreate(savedInstanceState);
        // note that we use the _support_ fragment manager here (and set up an
        // _support_ fragment later)!
        setContentView(R.layout.appning_slide_main);

        // The behind view supplies the menu_frame container for the left menu.
        setBehindContentView(R.layout.menu_frame); // il pannello di sinistra
        // On a fresh start both menu fragments are created; after recreation the fragment manager
        // restores them, so they are only looked up, which avoids adding duplicates.
        if (savedInstanceState == null) {
            // questa trasazione (set del fragment nel menu) serve al primo
            // avvio questo fragment rimane fisso, solo il suo contenuto cambia
            FragmentTransaction t = this.getSupportFragmentManager()
                    .beginTransaction();
            mFrag = new LeftMenuFragment();
            t.replace(R.id.menu_frame, mFrag);
            t.commit();
            // A second transaction puts the right menu in menu_frame_two. Commits run
            // asynchronously, so that container, inflated by setSecondaryMenu further down, exists
            // by the time this transaction runs.
            t = this.getSupportFragmentManager().beginTransaction();
            rmFrag = new RightMenuFragment();
            t.replace(R.id.menu_frame_two, rmFrag);
            t.commit();

        } else {
            // The casts assume the restored fragments are AbstractFragment subclasses, as the
            // first-start branch creates them.
            mFrag = (AbstractFragment) this.getSupportFragmentManager()
                    .findFragmentById(R.id.menu_frame);
            rmFrag = (AbstractFragment) this.getSupportFragmentManager()
                    .findFragmentById(R.id.menu_frame_two);
        }

        // *********** LOCATION MANAGER
        // creo il location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // definisco i criteri di ricerca della posizione
        Criteria criteria = new Criteria();
        // ricerchiamo il miglior provider
        provider = locationManager.getBestProvider(criteria, true);

        // Stays null if there is no provider or no cached fix; the coordinates saved in
        // preferences are then left unchanged.
        Location location = null;
        // se c'è il provider e quindi la possibilità di geolocalizzazione
        if (provider != null) {
            // prendiamo l'ultima posizione che ha pescato e la salviamo
            location = locationManager.getLastKnownLocation(provider);
        }
        // Initialize the location fields
        if (location != null) {
            LogManager.debug("Provider " + provider + " has been selected.");
            // Seeds preferences with the cached fix at once instead of waiting for the first
            // update.
            onLocationChanged(location);
        }

        // customize the SlidingMenu
        sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        // Margin touch mode opens a menu by swiping only from the screen edge, so swipes inside
        // the content stay with the fragments.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // LEFT_RIGHT enables the secondary (right) menu configured by the next two calls.
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setSecondaryMenu(R.layout.menu_frame_two);
       sm.setSecondaryShadowDrawable(R.drawable.shadowright);




        // ############## sezione ACTION BAR #################################
        bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowCustomEnabled(true);
        bar.setHomeButtonEnabled(true);
        // This sets the whole option mask to DISPLAY_SHOW_CUSTOM alone, overriding the display
        // flags set above, so the visible title is the one that setActionBar puts in the custom
        // view.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setActionBar(getString(R.string.app_name));
        // Replaces the layout set earlier with the one holding content_frame, the container every
        // later content swap targets.
        setContentView(R.layout.content_frame);
        // Runs on restore too, so after recreation the content always restarts from
        // CheckInPeopleFragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.content_frame,
                        FragmentFactory
                                .newFragment(FragmentFactory.FragmentSet.CheckInPeopleFragment))
                .commit();
        // Both tasks started below run in the background; their callbacks run after onCreate has
        // returned.
        bar.show();

        // aggiornamento stato Premium
        getPremiumStatus();
        // prendo le città
        getCities();
        // *********** FACEBOOK STATUS CALLBACK
        // avviamo la sessione Facebook
        uiHelper = new UiLifecycleHelper(this, null);
        // uiHelper is created here because onResume, onPause, onSaveInstanceState and onDestroy
        // all call it.
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
            // se è la prima volta che si entra chiediamo il nickname
            if ("".equals(Preferences.readStringPreference(getBaseContext(),
                    Preferences.Preference.CURRENT_USER_NICKNAME)) || "tochange_23".equals(Preferences.readStringPreference(getBaseContext(),
                    Preferences.Preference.CURRENT_USER_NICKNAME_TO_CHANGE))) {
                        // Triggers when no nickname is stored, or when the to-change preference
                        // holds the literal "tochange_23".
                        chooseNickname();
            }
            // Asks for updates every 400 ms or 1 m; with no provider available there is none to ask.
            if (provider != null)
                locationManager.requestLocationUpdates(provider, 400, 1, this); //provider
            uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the request in onResume, so no fixes are delivered while paused.
        locationManager.removeUpdates(this);
        uiHelper.onPause();
    }

    private void chooseNickname() {
        Bundle mybundle = new Bundle();
        // Shown without a back stack entry, so back does not return to the previous content.
        callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.ChooseNicknameFragment), mybundle, R.id.content_frame, false);
        // Clears the marker; afterwards only an empty nickname makes a later onResume ask again.
        Preferences.savePreferences(getBaseContext(),
                Preferences.Preference.CURRENT_USER_NICKNAME_TO_CHANGE, "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the Facebook helper add its own state to the same bundle that onCreate receives
        // later.
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the helper is destroyed, so the flag reads false while the remaining
        // teardown runs.
        appIsRunning = false;
        uiHelper.onDestroy();
    }

    /**
     * Il tasto back non deve portare nulla se non si è in un subfragment, altrimenti
     * si appoggia al fragment container.
     * Se si deve uscire allora si chiede conferma mostrando a video un Toast
     */
    @Override
    public void onBackPressed() {
        LogManager.debug("OnBackPressed :" + getSupportFragmentManager().getBackStackEntryCount());
        // An empty back stack means the root content is showing. Every callNextFragment call in
        // this class passes addToBack false, so only entries added elsewhere make the else branch
        // pop.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                // First press: set the flag and warn with a toast instead of exiting.
                this.doubleBackToExitPressedOnce = true;

                Commons.showToastMessage(getApplicationContext(),
                        getString(R.string.back_button_exit_warning));

                // The flag resets after back_button_exit_timeout milliseconds read from resources;
                // a second press after that starts over.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;

                    }
                }, getResources().getInteger(R.integer.back_button_exit_timeout));
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // il listener mette la latitudine e la longitudine nelle preferences
        // in modo da essere aggiornate ogni volta che ci si riconnette (per
        // tutta la durata dell'applicazione).
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // Stored as doubles in preferences, which other code reads from; each new fix
                // overwrites the previous pair.
                Preferences.savePreferences(getApplicationContext(),
                        Preferences.Preference.CURRENT_LOCATION_LATITUDE, lat);
                Preferences.savePreferences(getApplicationContext(),
                        Preferences.Preference.CURRENT_LOCATION_LONGITUDE, lng);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogManager.warn("Enabled new provider " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogManager.warn("Disabled provider " + provider);
    }

    /**
     * Status changes are ignored; only provider enable and disable events are logged.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Same action as the click listener that setActionBar attaches to the img_menu view.
            case R.id.img_menu:
                toggle();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Rebuilds the custom action bar view each time, not just its text.
     */
    public void setTitle(String title) {
        setActionBar(title);
    }

    protected void setActionBar(String title) {

        // Inflates a fresh custom view on every call, so the listeners below must be attached
        // again each time.
        bar.setCustomView(R.layout.custom_action_bar);
        // prendiamo i riferimenti alla VARIE VIEW presenti sopra la Action
        // Bar(sarà sempre impostato il titolo)
        View cView = bar.getCustomView();

        TextView bar_title = (TextView) cView.findViewById(R.id.text_title);
        bar_title.setText(title);
        // TypefaceManager supplies the title font; the other views keep their layout styling.
        bar_title.setTypeface(TypefaceManager.getTypeface(this, TypefaceManager.FontType.FONT_TITLE));

        // Mettiamo l'immagine del menu
        ImageView imgMenu = (ImageView) cView.findViewById(R.id.img_menu);

        // listener sull'img della Action Bar. In particolare click
        // sull'immagine del Menu, con conseguente esecuzione del metodo
        // toggle()
        imgMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        ImageView imgPoke = (ImageView) cView.findViewById(R.id.img_poke);
        // The poke icon takes clicks but does nothing.
        imgPoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ImageView imgChat = (ImageView) cView.findViewById(R.id.img_chat);
        imgChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the right (secondary) menu directly, while img_menu toggles through
                // toggle().
                showSecondaryMenu();
            }
        });

        bar.setCustomView(cView);

    }

    /**
     * toggle() flips the menu state, so this closes the menu only when one is open.
     */
    public void closeMenu(){toggle();}

    /**
     * Used from a menu: replaces the content and then toggles the menu shut.
     */
    public void switchContent(Fragment fragment) {
        Bundle bundle = new Bundle();
        callNextFragment(fragment, bundle, R.id.content_frame, false);
        toggle();
    }

    /**
     * Same as switchContent, for callers where no menu is open to close.
     */
    public void switchContent_noToggle(Fragment fragment) {
        Bundle bundle = new Bundle();
        callNextFragment(fragment, bundle, R.id.content_frame, false);
    }

    /**
     * Fa partire una sottoclasse del fragment
     */
    protected void callNextFragment(Fragment f, Bundle bundle, int id_content, boolean addToBack) {
        try {
            // Every caller passes a new, empty Bundle, so fragments shown this way get empty
            // arguments.
            f.setArguments(bundle);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // Replace removes whatever fragment the container held before adding f.
            ft.replace(id_content, f);
            ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            if (addToBack)
            {
                // The fragment's class name becomes the back stack entry name, so entries can
                // later be found by class.
                ft.addToBackStack(f.getClass().getName());
            }
            // The commit runs asynchronously; the new fragment is not attached when this method
            // returns.
            ft.commit();

        } catch (NullPointerException nex) {
            // Only NullPointerException is caught; it is printed and the transaction is not
            // committed.
            nex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Request code, result code and intent are only logged after the default handling.
        LogManager.debug("Activity" + "-"
                + "onActivityResult(" + arg0 + "," + arg1 + "," + arg2 + ")");
    }

    /**
     * Calls the left menu's onResume directly so it refreshes, for example after the premium
     * status changes.
     */
    public void updateLeftPanel(){
        mFrag.onResume();

    }

    private void getPremiumStatus(){
        // onSuccess refreshes the left menu, failures are ignored, and the request body carries
        // language "it" plus the stored user email.
        GetPremiumUserStatusAsyncTask task = new GetPremiumUserStatusAsyncTask(getApplicationContext()) {
            @Override
            protected void onSuccess() {
                updateLeftPanel();
            }

            @Override
            protected void onFailure(String msg) {

            }

            @Override
            protected JSONObject getJSon() {
                JSONObject jobj = new JSONObject();
                try{
                    jobj.put(Constants.JSONParameter.LINGUA.getName(),"it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this task
        // and the city task run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(GetPremiumUserStatusAsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    private void getCities(){
        // On success the task's cities are saved to preferences; failures are ignored, which
        // leaves any previously saved list in place.
        GetCityAsyncTask task = new GetCityAsyncTask(getApplicationContext()) {
            @Override
            protected void onSuccess() {
              // Salviamo in preferences le città restituite
              Preferences.saveCities(ctx, cities);
            }

            @Override
            protected void onFailure(String msg) {

            }

            @Override
            protected JSONObject getJSon() {
                JSONObject jobj = new JSONObject();
                try {
                    // The request carries the TEXT parameter with an empty value.
                    jobj.put(Constants.JSONParameter.TEXT.getName(), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };
        // Same executor choice as getPremiumStatus, so the two requests are not queued behind each
        // other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(GetCityAsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }
}
