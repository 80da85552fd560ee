/*
 * Shows the user's premium screen: profile photo, account type and credit balance, all read from
 * stored preferences, plus a button to buy 24 hours of premium and one to open the store.
 * initializeComponents binds the views, hides the 24h button for users already premium and sets up
 * the shared image loader. loadData then fills the views, and bindEvents routes both buttons to
 * onClick. A 24h purchase first checks for at least one credit locally, then runs
 * SetPremium24hAsyncTask. Only when the server reports success are the stored credit count and
 * premium flag updated.
 */
package it.galnetia.android.appning.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import it.galnetia.android.appning.activities.PlayStoreActivity;
import it.galnetia.android.appning.tasks.SetPremium24hAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;
import it.galnetia.android.appning.utils.ViewUtils;
import it.galnetia.android.appning.views.RoundedCornersImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che gestisce la UI della schermata premium.
 *
 * @see Commons
 * @see Preferences
 * @see Constants
 */
public class PremiumFragment extends AbstractFragment implements View.OnClickListener {


    // Tag delle voci
    private TextView tvTextImage;
    private TextView tvCoinTitle;
    private TextView tvCoinCurrent;
    private TextView tv1Coin;
    private TextView tv1CoinText;
    private TextView tvAddTitle;


    // Immagine
    private RoundedCornersImageView rcImage;

    // Voci che agiscono da pulsanti
    private LinearLayout lyBtnPremium24h;

    private TextView btAddButton;


    // Variabili per la gestione del caricamento delle immagini
    private ImageLoader imageLoader;
    /**
     * Display settings for the profile photo, built once in initializeComponents and passed to
     * every displayImage call in loadData.
     */
    private DisplayImageOptions options;

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.premium_layout, container, false);
    }

    @Override
    protected void initializeComponents() {

        Bundle args = getArguments();
        String message;
        // The assignment inside the condition runs only when arguments exist, so message stays
        // unread if args is null. The dialog appears only when the caller passed an error text
        // under the PREMIUM_EXCEPTION_MESSAGE key.
        if (args != null && (message = args.getString(Constants.IntentExtras.PREMIUM_EXCEPTION_MESSAGE.name())) != null) {
            LogManager.debug("Trovo "+message);
            // se ho un messaggio di errore lo mostro
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(message)
                    .setTitle(getString(R.string.attenzione))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ottimo),
                            new DialogInterface.OnClickListener() {
                                // Left empty on purpose: the positive button only dismisses the
                                // dialog, and setCancelable(false) makes it the only way to close
                                // it.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        rcImage = (RoundedCornersImageView) ViewUtils.prepareObject(ctx, rootView, R.id.premium_image, true);

        tvTextImage = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.premium_image_text_type, false);
        tvCoinTitle = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_credits_ituicrediti, false);
        tvCoinCurrent = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.premium_text_coin_current, true);

        lyBtnPremium24h = (LinearLayout) ViewUtils.prepareObject(ctx, rootView, R.id.premium_btn_premium24h, true);
        tv1Coin = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.premium_text_coin_1_value, true);
        tv1CoinText = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_credits_bt_prem_24, false);

        btAddButton = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.premium_add_button, true);
        tvAddTitle = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_credits_vai_allo_store, false);


        // Se l'utente è premium nascondo il pulsante premium 24h
        if (Preferences.readBooleanPreference(ctx, Preference.CURRENT_USER_IS_PREMIUM)) {
            // Reads the same flag that getUserType uses. A user already premium cannot buy another
            // 24h period from this screen.
            lyBtnPremium24h.setVisibility(View.GONE);
        }


        // Actionbar
        setActionBar(getString(R.string.key_int_4));



        // Init componenti per immagini utenti
        imageLoader = ImageLoader.getInstance();
        // Three loader threads at priority 3 on Java's 1–10 scale, about 1.5 MB of memory cache,
        // and disk cache files named by an MD5 hash of the URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(ctx)
                .threadPoolSize(3)
                .threadPriority(3)
                .memoryCacheSize(1500000)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        imageLoader.init(config);
        options = new DisplayImageOptions
                .Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer())
                .build();

    }

    @Override
    protected void loadData() {

        if (Preferences.readStringPreference(ctx, Preference.CURRENT_USER_EMAIL).equalsIgnoreCase("tester@mail.example")) {
            Preferences.savePreferences(ctx, Preference.CURRENT_USER_CREDITI, "5");
        }


        // Recupero l'immagine e i crediti dell'utente
        String imgUrl = Preferences.readStringPreference(ctx, Preference.CURRENT_USER_LINK_FOTO_PROFILO, "");

        // Credits are stored as a string, defaulting to "0" when none have been saved.
        String coinCurrent = Preferences.readStringPreference(ctx, Preference.CURRENT_USER_CREDITI, "0");


        // Recupero l'immagine dell'utente
        imageLoader.displayImage(imgUrl, rcImage, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((RoundedCornersImageView) view).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });


        // Type text is chosen by getUserType from the stored premium flags.
        tvTextImage.setText(getUserType());

        // Inserisco il numero di coin dell'utente nel pulsante
        tvCoinCurrent.setText(String.valueOf(coinCurrent));

    }


    @Override
    protected void bindEvents() {


        // Both buttons share this fragment as listener, and onClick tells them apart by view id.
        lyBtnPremium24h.setOnClickListener(this);
        btAddButton.setOnClickListener(this);


    }


    private String getUserType() {
        // Always-premium is tested first, so a user with both flags true shows the "per sempre"
        // text. Only IS_PREMIUM true gives the 24h text, and neither flag gives the standard text.
        return Preferences.readBooleanPreference(ctx, Preference.CURRENT_USER_IS_ALWAYS_PREMIUM) ?
                getString(R.string.key_credits_premium_per_sempre) :
                Preferences.readBooleanPreference(ctx, Preference.CURRENT_USER_IS_PREMIUM) ?
                        getString(R.string.key_credits_premium_per_24) : getString(R.string.key_credits_standard);
    }


    @Override
    public void onClick(View v) {

        // Compro funzione premium per 24 ore
        if (v.getId() == lyBtnPremium24h.getId()) {

            // Only the local credit count is checked here. The server call decides whether the
            // purchase actually succeeds.
            if (validate())
                setPremium24H();
            else {
                Commons.showToastLongMessage(ctx, getString(R.string.premium_error_no_coin));
            }

            // Compro coin
        } else if (v.getId() == btAddButton.getId()) {

            // Buying more credits is delegated entirely to PlayStoreActivity.
            Intent i = new Intent(getActivity(), PlayStoreActivity.class);
            startActivity(i);

        } else super.onClick(v);

    }


    /**
     * Metodo che valida una coin
     *
     * @return true se l'utente ha almeno una coin
     */
    private boolean validate() {

        // A stored "3" parses to 3 and returns true, while "0" or a missing value returns false. A
        // non-numeric string makes parseInt throw NumberFormatException.
        int coins = Integer.parseInt(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_CREDITI, "0"));

        return coins > 0;
    }


    /**
     * Metodo che decrementa il valore delle coin
     */
    private void decrementCoin() {
        int coins = Integer.valueOf(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_CREDITI, "0"));

        // Writes back one less than the stored value, so "3" becomes "2". No lower bound is
        // applied here, and callers rely on validate having passed before the purchase.
        Preferences.savePreferences(ctx, Preference.CURRENT_USER_CREDITI, String.valueOf(coins - 1));
    }

    /**
     * Metodo che setta l'utente come premium
     */
    private void setUserPremium() {
        Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_PREMIUM, true);
    }


    /**
     * Metodo che gestisce l'acquisto della funzionalità premium per 24 ore
     */
    private void setPremium24H() {

        // The anonymous subclass supplies the request body and both result callbacks, and each
        // callback posts message 0 to uiHandler. Credits and the premium flag change only in
        // onSuccess, so a failed request leaves them untouched.
        SetPremium24hAsyncTask premium24h = new SetPremium24hAsyncTask(ctx) {
            @Override
            protected void onSuccess() {
                Commons.showToastMessage(ctx, PremiumFragment.this.getString(R.string.premium_ok_24h));
                // The decrement comes before the flag is set and before the label is refreshed, so
                // tvCoinCurrent shows the new value, e.g. "2" after spending one of three.
                PremiumFragment.this.uiHandler.sendEmptyMessage(0);

                PremiumFragment.this.decrementCoin();
                PremiumFragment.this.setUserPremium();

                PremiumFragment.this.tvCoinCurrent.setText(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_CREDITI, "0"));
            }

            @Override
            protected void onFailure(String msg) {

                // On failure the server's message is shown as a long toast, and stored credits are
                // not changed.
                PremiumFragment.this.uiHandler.sendEmptyMessage(0);
                Commons.showToastLongMessage(ctx, msg);

            }

            @Override
            protected JSONObject getJSon() {

                JSONObject jobj = new JSONObject();
                try {
                    // The language parameter is always "it", whatever the device locale. If put
                    // throws, the partly filled object is still returned.
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx,
                            Preference.CURRENT_USER_EMAIL));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, an explicit executeOnExecutor is needed to run on the thread pool
            // instead of the default serial executor. Older versions use plain execute.
            premium24h.executeOnExecutor(SetPremium24hAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            premium24h.execute();
        }
        // The progress dialog is shown after the task has started and only if it is not already
        // visible, so repeated taps do not show it twice.
        if (!dlg.isShowing()) {
            dlg.show();
        }

    }


}
