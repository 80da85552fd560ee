/*
 * Lets the signed-in user edit their profile (gender, birth date, city, preferred gender and
 * photo) and delete their account. loadData builds a People object from stored preferences and
 * fillForm shows it. The edit dialogs write each choice into both its text field and that shared
 * people object, so people must be loaded before any handler runs. doSave sends people to the
 * server and writes it back to preferences only on success. The photo goes from the context menu
 * to the camera or a picker, through the crop activity, into the media store and up to the server;
 * account deletion confirms, calls the server, clears the local session and restarts MainActivity.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.adapters.GenderSpinnerAdapter;
import it.galnetia.android.appning.adapters.InterestsSpinnerAdapter;
import it.galnetia.android.appning.listeners.RightDrawableOnTouchListener;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.tasks.SetDeleteUserAccountAsyncTask;
import it.galnetia.android.appning.tasks.SetProfilePhotoAsyncTask;
import it.galnetia.android.appning.tasks.SetUserDetailsAsyncTask;
import it.galnetia.android.appning.utils.CaseInsensitiveStringArrayList;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.FileUtils;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves every button and image: onClick tells them apart by view id, and any
 * other id goes to the superclass handler.
 */
public class ProfiloUtenteEditFragment extends AbstractFragment implements View.OnClickListener {

    private TextView btSave;
    private TextView deleteAccountBtn;

    private ImageView ivFoto;
    private ImageView ivFotoEdit;
    private ImageView ivGallery;

    /**
     * These fields show the values being edited. The nickname is only displayed, and the other
     * four change only through the dialogs opened from their right-hand drawables.
     */
    private TextView txNickname;
    private TextView lblNickname;
    private TextView txGender;
    private TextView lblGender;
    private TextView txBirthDate;
    private TextView lblBirthDate;
    private TextView txCity;
    private TextView lblCity;
    private TextView txInterests;
    private TextView lblInterests;
    private TextView txGallery;

    /**
     * Shared Universal Image Loader instance, configured in initializeComponents. options turns on
     * disc caching, which uploadImage relies on to find the file behind a remote photo URL.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * Working copy of the profile. Dialogs change it at once, but preferences are rewritten from
     * it only after the server accepts a save.
     */
    private People people;
    /**
     * Set by onActivityResult to the media-store file path of the newest photo.
     */
    private String tmpFile;

    // Menu Camera Gallery
    private static final int MENU_CAM = Menu.FIRST;
    /**
     * MENU_EXIT ("Later") has no case in onContextItemSelected, so choosing it just closes the
     * menu.
     */
    private static final int MENU_GALLERY = Menu.FIRST + 1;
    private static final int MENU_EXIT = Menu.FIRST + 2;

    /**
     * Request codes for startActivityForResult. PIC_TO_CROP marks the camera or picker answer and
     * LOAD_IMAGE_RESULTS marks the crop answer. Their distinct values, 665 and 1, let
     * onActivityResult tell the two steps apart.
     */
    private static int LOAD_IMAGE_RESULTS = 1;
    private static int PIC_TO_CROP = 665;

    /**
     * Holds the last delete-account confirmation built in onClick.
     */
    private AlertDialog alert;

    /**
     * Facebook SDK helper. Every lifecycle callback below forwards to it so the Facebook Session
     * follows the fragment's lifecycle.
     */
    private UiLifecycleHelper uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No status callback is given, so Facebook session changes are not reported to this
        // fragment.
        uiHelper = new UiLifecycleHelper(getActivity(),null);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.profilo_utente_edit_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        uiHelper.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    protected void initializeComponents() {
        // Every view is looked up by id inside rootView, so createRootView must have inflated the
        // layout before this runs.
        btSave = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.btn_save, true);
        ivFoto = (ImageView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_foto, true);
        ivFotoEdit = (ImageView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_foto_edit, true);
        ivGallery = (ImageView) ViewUtils.prepareObject(ctx, rootView, R.id.img_gallery, true);
        txGallery = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.txt_gallery, true);

        lblNickname = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_lbl_nickname, true);
        txNickname = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_txt_nickname, true);
        lblGender = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_lbl_gender, true);
        txGender = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_txt_gender, true);
        lblBirthDate = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_lbl_birthDate, true);
        txBirthDate = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_txt_birthDate, true);
        lblCity = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_lbl_city, true);
        txCity = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_txt_city, true);
        lblInterests = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_lbl_interests, true);
        txInterests = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.profilo_txt_interests, true);

        deleteAccountBtn = (TextView)ViewUtils.prepareObject(ctx, rootView, R.id.delete_account_btn, true);

        imageLoader = ImageLoader.getInstance();

        // Three loader threads run at priority NORM_PRIORITY - 2 (5 - 2 = 3), below the UI thread.
        // The memory cache is capped at 1,500,000 bytes and keeps one decoded size per image.
        // Disc-cache files are named by the MD5 of their URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity().getApplicationContext()).threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        imageLoader.init(config);

        // Images are kept in both caches and decoded down-sampled by a whole-number factor to fit
        // the target view.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        setActionBar(getString(R.string.key_int_1));
    }

    @Override
    protected void loadData() {
        // people must be set first because fillForm reads every value from it.
        people = loadPeople();
        fillForm();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The items are added on each menu opening. Their ids (MENU_CAM, MENU_GALLERY, MENU_EXIT)
        // are what onContextItemSelected switches on.
        menu.add(0, MENU_CAM, 0, "Camera");
        menu.add(0, MENU_GALLERY, 0, "Gallery");
        menu.add(0, MENU_EXIT, 0, "Later");
    }

    /**
     * Both the camera and the gallery use request code PIC_TO_CROP, so either result goes through
     * the crop step in onActivityResult before it becomes the profile photo; a camera answer
     * with no uri to crop is taken as it is.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Neither case consumes the event: the method always returns the superclass result.
        switch (item.getItemId()) {

            case MENU_CAM: {
                // No output extra is set, so the camera app decides what comes back: a uri for the
                // crop step in data.getData(), or only a thumbnail in the "data" extra.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, PIC_TO_CROP);
                break;
            }

            case MENU_GALLERY: {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(intent, "Select Picture"), PIC_TO_CROP);
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void bindEvents() {
        deleteAccountBtn.setOnClickListener(this);
        ivFoto.setOnClickListener(this);
        btSave.setOnClickListener(this);
        ivFotoEdit.setOnClickListener(this);
        ivGallery.setOnClickListener(this);

        // Touching the right drawable opens a dialog around a Spinner of the two genders. OK
        // copies the selection into the field and into people, and Close changes nothing.
        txGender.setOnTouchListener(new RightDrawableOnTouchListener(txGender) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                final Spinner item = new Spinner(ctx);
                List<People.Gender> list = new ArrayList<People.Gender>();
                list.add(People.Gender.M);
                list.add(People.Gender.F);

                GenderSpinnerAdapter dataAdapter = new GenderSpinnerAdapter(ctx, android.R.layout.simple_spinner_dropdown_item,list);
                item.setAdapter(dataAdapter);

                new AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.key_profuser_placeh_sesso))
                        .setView(item)
                        .setPositiveButton(getString(R.string.ottimo), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner starts on its first entry, so pressing OK without
                                // touching it stores Gender.M. getSelectedItem is never null here
                                // because the list always has two items.
                                People.Gender gender = (People.Gender) item.getSelectedItem();
                                txGender.setText(gender.getStringResource());
                                people.setSesso(gender);
                            }
                        })
                        .setNegativeButton(getString(R.string.key_cercacitta_bt_chiudi), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return false;
            }

            @Override
            public boolean onTextTouch(MotionEvent event) {
                return false;
            }
        });

        txBirthDate.setOnTouchListener(new RightDrawableOnTouchListener(txBirthDate) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // The picker opens on today's date, not on the stored birth date.
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dateDlg = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is 0-based, as Time.set expects. For example, 5 March 1990
                        // arrives as (1990, 2, 5) and is formatted as "05/03/1990". That
                        // dd/MM/yyyy string is what people holds and what doSave hands to
                        // Commons.formatDateForServer.
                        Time chosenDate = new Time();
                        chosenDate.set(dayOfMonth, monthOfYear, year);
                        long dtDob = chosenDate.toMillis(true);
                        CharSequence strDate = DateFormat.format("dd/MM/yyyy", dtDob);
                        txBirthDate.setText(strDate);
                        people.setBirthDate(strDate.toString());
                    }
                }, year, month, day);
                // The title is left empty and the prompt is shown as the dialog message instead.
                dateDlg.setTitle(getString(R.string.empty_string));


                dateDlg.setMessage(getString(R.string.key_profuser_placeh_data));
                dateDlg.show();
                return false;
            }

            @Override
            public boolean onTextTouch(MotionEvent event) {
                return false;
            }
        });
        txCity.setOnTouchListener(new RightDrawableOnTouchListener(txCity) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {

                // Suggestions come from the stored city list, sorted ignoring case. For example,
                // "roma" and "Milano" are offered as "Milano", "roma".
                final AutoCompleteTextView tv = new AutoCompleteTextView(ctx);
                List<String> cities = new CaseInsensitiveStringArrayList();
                cities.addAll(Preferences.getCities(ctx));
                Collections.sort(cities, String.CASE_INSENSITIVE_ORDER);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, cities);
                tv.setAdapter(dataAdapter);
                // Picking a suggestion only fills in the text. The OK handler still checks it
                // against the list.
                tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });

                // The buttons get null listeners here and real ones below, through the Button
                // views. The default dialog listener would close the dialog on any press, while
                // the replacement keeps it open when the city is unknown. getButton returns the
                // buttons only after show(), so these steps must stay in this order.
                final AlertDialog d = new AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.key_profuser_placeh_citta))

                        .setView(tv)

                        .setPositiveButton(getString(R.string.ottimo), null)
                        .setNegativeButton(getString(R.string.key_cercacitta_bt_chiudi), null)
                        .show();

                Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);

                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is read again on click rather than reusing the adapter's copy.
                        // The typed text is accepted only when it matches a known city ignoring
                        // case.
                        List<String> cities = new CaseInsensitiveStringArrayList();
                        cities.addAll(Preferences.getCities(ctx));
                        String city = tv.getText().toString();
                        if(cities.contains(city)){
                            // The matching entry of the list is kept, whatever the casing typed:
                            // the city id is looked up by its exact name.
                            for (String c : cities) if (c.equalsIgnoreCase(city)) city = c;
                            // For example, typing "ROMA" when the list holds "Roma" stores "Roma"
                            // in the field and in people. The city id is then looked up under
                            // "Roma".
                            txCity.setText(city);
                            people.setCity(city);
                            people.setCityId(Preferences.getCityId(ctx,city));
                            d.dismiss();
                        }
                        else {
                            // The dialog stays open so the user can correct the name.
                            Commons.showToastLongMessage(ctx,"non conosco la citta'");
                        }
                    }
                });

                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });

                return false;
            }

            @Override
            public boolean onTextTouch(MotionEvent event) {
                return false;
            }
        });

        txInterests.setOnTouchListener(new RightDrawableOnTouchListener(txInterests) {

            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // Three choices: M, F and E. As with gender, the spinner starts on M, so OK
                // without a change stores Interests.M.
                final Spinner item = new Spinner(ctx);
                List<People.Interests> list = new ArrayList<People.Interests>();
                list.add(People.Interests.M);
                list.add(People.Interests.F);
                list.add(People.Interests.E);

                InterestsSpinnerAdapter dataAdapter = new InterestsSpinnerAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, list);
                item.setAdapter(dataAdapter);

                new AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.key_profuser_sesso_preferito))
                        .setView(item)
                        .setPositiveButton(getString(R.string.ottimo), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                People.Interests interest = (People.Interests) item.getSelectedItem();
                                txInterests.setText(interest.getStringResource());
                                people.setInterests(interest);
                            }
                        })
                        .setNegativeButton(getString(R.string.key_cercacitta_bt_chiudi), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return false;
            }

            @Override
            public boolean onTextTouch(MotionEvent event) {
                return false;
            }
        });


    }

    @Override
    public void onClick(View v) {
        // The delete button is matched by its resource id and the other views by the ids of their
        // fields, which point to the same views.
        if (v.getId() == btSave.getId()) {
            doSave();
        } else if (v.getId() == ivFotoEdit.getId()) {
            // Both photo images register for a context menu just before opening it, so
            // onCreateContextMenu builds the Camera/Gallery/Later menu for either one.
            registerForContextMenu(ivFotoEdit);
            getActivity().openContextMenu(ivFotoEdit);
        } else if (v.getId() == ivGallery.getId()) {
            doGallery();
        } else if (v.getId() == ivFoto.getId()) {
            registerForContextMenu(ivFoto);
            getActivity().openContextMenu(ivFoto);
        } else if (v.getId() == R.id.delete_account_btn) {

            // The dialog can be cancelled with Back or "No". Only the positive button goes on to
            // deleteAccount.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(getString(R.string.key_delete_account_message));
            builder.setTitle("Delete account");

            builder.setCancelable(true);
            builder.setNegativeButton("No", null);
            builder.setPositiveButton(getString(R.string.key_si_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteAccount(ctx);
                }
            });

            alert = builder.create();

            if (alert != null && !alert.isShowing()) {
                alert.show();
            }

        } else {
            super.onClick(v);
        }
    }

    /**
     * Sends the delete request on a background task. It uses ctx rather than the fragment for
     * every later step, because the reply may arrive after the user has left the screen.
     */
    private void deleteAccount(Context ctx) {

        new SetDeleteUserAccountAsyncTask(ctx) {
            @Override
            protected void onSuccess() {
                // After the server deletes the account, the local sign-in state is cleared: the
                // Facebook token and the stored session file. Then the main activity restarts on a
                // cleared back stack. ctx, not the fragment: the user may have left this screen
                // before the reply.
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }

                // The same session file that checkAppningSession reads, so a later launch finds no
                // stored login.
                File jsSession = ctx.getFileStreamPath("appning_session.json");
                if (jsSession.exists()) {
                    jsSession.delete();
                }

                Intent intent = new Intent(ctx, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle extras = new Bundle();
                extras.putString(Constants.IntentExtras.CALLER.name(),LeftMenuFragment.class.getName());
                intent.putExtras(extras);
                // The CALLER extra carries LeftMenuFragment's class name for MainActivity. After
                // starting it, the activity behind ctx is finished, so ctx must be an Activity or
                // the cast throws.
                ctx.startActivity(intent);
                ((Activity) ctx).finish();

            }

            @Override
            protected void onFailure(String msg) {
                // Any server failure only shows a toast. The session, preferences and current
                // screen are left untouched.
                Commons.showToastLongMessage(ctx, "Oops!");
            }

            @Override
            protected JSONObject getJSon() {
                // Credentials in the session file win. When the file yields a session, its passwd
                // and email first overwrite the stored preferences, and the request is then built
                // from preferences, with "" when a value was never stored.
                JSONObject session = checkAppningSession();

                JSONObject obj = new JSONObject();
                try {
                    if (session != null) {
                        // If a key is missing, get throws JSONException before anything is put,
                        // and an empty JSON object is sent.
                        Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_PASSWORD,session.get("passwd").toString());
                        Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_EMAIL,session.get("email").toString());
                    }
                    LogManager.warn("Email: "+
                            Preferences.readStringPreference(ctx,
                                    Preferences.Preference.CURRENT_USER_EMAIL,""));
                    obj.put("email",Preferences.readStringPreference(ctx,
                            Preferences.Preference.CURRENT_USER_EMAIL,""));
                    obj.put("password",Preferences.readStringPreference(ctx,
                            Preferences.Preference.CURRENT_USER_PASSWORD,""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return obj;
            }
        }.execute();
    }

    /**
     * Returns the parsed session file only when it exists, parses and has a non-empty "email". A
     * missing file, unreadable content, bad JSON or a missing email key all give null, and the
     * exception cases are caught below.
     */
    private JSONObject checkAppningSession() {
        JSONObject json = null;
        File jsSession = ctx.getFileStreamPath("appning_session.json");

        if (jsSession.exists()) {
            try {

                FileInputStream in = ctx.openFileInput("appning_session.json");

                InputStreamReader inputStreamReader = new InputStreamReader(in);

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                // The lines are joined without their breaks. That leaves valid JSON unchanged,
                // since line breaks between tokens are only whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                json = new JSONObject(sb.toString());
                if (json.getString("email").toString().length() > 0) {
                    return json;

                } else return null;

            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    // ----- Inizio Cropping
    private void performCrop(Uri picUri) {
        // Asks any app handling the CROP action for a square 1:1 cut scaled to 256 x 256. With
        // return-data set, the result comes back as a bitmap in the extras, and the answer arrives
        // under LOAD_IMAGE_RESULTS. With no such app installed, a toast is shown and the photo
        // stays as it was.
        try {
            // Create an intent
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // Set data and type
            cropIntent.setDataAndType(picUri, "image/*");
            // Setup properties for the crop
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            // Store the results in Extras
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, LOAD_IMAGE_RESULTS);
        } catch (ActivityNotFoundException e) {
            // Show an error message to the user
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Commons.showToastMessage(ctx, errorMessage);
        }
    }

    // ----- Fine cropping

    // ----- Inizio Loading

    private People loadPeople() {
        // Builds the profile only from stored preferences, with a fixed id of "1".
        People p = new People();
        p.setId("1");
        p.setNickname(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_NICKNAME));
        // Gender is parsed only when a non-empty name is stored. doSave stores Gender.name(), so
        // "F" turns back into Gender.F here. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if(!"".equals(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_SESSO,""))){
            p.setSesso(People.Gender.valueOf(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_SESSO,"")));
        }
        p.setImgUrl(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_LINK_FOTO_PROFILO,""));
        p.setBirthDate(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_DATA_NASCITA));
        p.setCity(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_NOME_CITTA));
        LogManager.warn("Carico la citta' : "+Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_NOME_CITTA));
        // Preferred gender follows the same round trip as gender, through Interests.name() and
        // valueOf.
        if(!"".equals(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_SESSO_PREFERITO,""))){
            p.setInterests(People.Interests.valueOf(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_SESSO_PREFERITO,"")));
        }
        return p;
    }

    private void fillForm() {
        boolean isRemote = false;
        String originalFilePath;
        String imgUrl = people.getImgUrl();
        if (imgUrl.toLowerCase(Locale.ITALIAN).startsWith("http")) isRemote = true;
        // The unprefixed path is kept for the EXIF lookup in getRotatedBitmap. For a remote URL
        // there is no local file, and the bitmap is shown unrotated.
        originalFilePath = imgUrl;
        if (!isRemote)
            imgUrl = String.format(Locale.ITALIAN, "file://%s", imgUrl);
        imageLoader.displayImage(imgUrl, ivFoto, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1,
                                        FailReason arg2) {
            }

            @Override
            public void onLoadingComplete(String arg0, View arg1,
                                          Bitmap arg2) {
                LogManager.debug("Arg0 " + arg0);

                ((ImageView) arg1).setImageBitmap(getRotatedBitmap(arg2,originalFilePath));
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }
        });

        // Gender and preferred gender are set only when present, otherwise their fields keep the
        // text from the layout.
        txNickname.setText(people.getNickname());
        if (people.getSesso() != null) {
            txGender.setText(people.getSesso().getStringResource());
        }

        txBirthDate.setText(people.getBirthDate());
        txCity.setText(people.getCity());
        if (people.getInterests() != null) {
            txInterests.setText(people.getInterests().getStringResource());
        }
    }

    // ----- Fine Loading

    // ----------
    // Save
    // ----------
    private void doSave() {
        // Both outcomes send message 0 to uiHandler. Preferences are written only in onSuccess, so
        // a failed save leaves the stored profile unchanged while people keeps the edits.
        SetUserDetailsAsyncTask task = new SetUserDetailsAsyncTask(ctx) {

            @Override
            protected void onSuccess() {

                // The photo URL is stored here even though the photo itself is uploaded separately
                // by uploadImage.
                Preferences.savePreferences(ctx,Preferences.Preference.CURRENT_USER_LINK_FOTO_PROFILO,people.getImgUrl());
                if(people.getSesso()!=null){
                    Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_SESSO, people.getSesso().name());
                }
                Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_DATA_NASCITA, people.getBirthDate());
                Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_NOME_CITTA, people.getCity());
                // The stored city id is looked up again from the city name rather than taken from
                // people.getCityId.
                Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_ID_CITTA, Preferences.getCityId(ctx, people.getCity()));
                LogManager.debug("Salvo:" +people.getCity());
                if(people.getInterests()!=null){
                    Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_SESSO_PREFERITO, people.getInterests().name());
                }

                uiHandler.sendEmptyMessage(0);
                Commons.showToastMessage(ctx, getString(R.string.profilo_utente_edit_saved));
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastLongMessage(ctx, getString(R.string.profilo_utente_edit_error));
                uiHandler.sendEmptyMessage(0);
            }

            @Override
            protected JSONObject getJSon() {

                JSONObject jobj = new JSONObject();
                try {
                    // The request carries a fixed language "it" and the stored email. Nickname and
                    // photo are not part of it.
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                    // getSesso() and getInterests() are null until the user picks or has stored a
                    // value; a null value leaves its key out, and the server keeps what it has.
                    jobj.put(Constants.JSONParameter.SESSO.getName(), people.getSesso() != null ? people.getSesso().name() : null);
                    // Converts the dd/MM/yyyy string from the date picker, or the stored birth
                    // date, into the server's format.
                    jobj.put(Constants.JSONParameter.NASCITA.getName(), Commons.formatDateForServer(people.getBirthDate()));
                    jobj.put(Constants.JSONParameter.ID_CITTA.getName(), people.getCityId());
                    jobj.put(Constants.JSONParameter.SESSO_PREFERITO.getName(), people.getInterests() != null ? people.getInterests().name() : null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }


        };
        // On API 11 and later, execute() runs tasks one at a time, so the shared thread pool is
        // used to run this save alongside other AsyncTasks, such as a photo upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(SetUserDetailsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        // dlg comes from the superclass and is shown once the task has started, unless it is
        // already showing.
        if (!dlg.isShowing()) {
            dlg.show();
        }
    }

    // ------------
    // Gallery
    // ------------
    private void doGallery(){

        // The gallery screen receives the current user's id under PROFILE_ID.
        String idProfile = Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_ID);
        Bundle mybundle = new Bundle();
        mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), idProfile);

        callNextFragment(FragmentFactory.FragmentSet.GalleryGridFragment.newInstance(), mybundle, R.id.content_frame, true);
    }

    // ----------------
    // Delete Directory
    // ----------------
    public static void DeleteRecursive(File fileOrDirectory) {
        // Deletes depth-first: children go before their directory, because a directory can only be
        // deleted once it is empty. The results of delete are not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }


    // ----- Inizio Photo Camera e ROtation

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome depends on the request code and the data. A picker uri, or a camera uri,
        // arrives as PIC_TO_CROP with getData set and is sent to performCrop. The crop answer
        // (LOAD_IMAGE_RESULTS), or a camera answer carrying only a thumbnail, takes the first
        // branch. Any result that is not RESULT_OK does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            LogManager.debug("RESULT_OK ");
        }
        // && binds tighter than ||, so the test reads: (crop answer, or PIC_TO_CROP with data but
        // no uri) and RESULT_OK and data not null.
        if ((requestCode == LOAD_IMAGE_RESULTS
                || requestCode == PIC_TO_CROP && data != null && data.getData() == null)
                && resultCode == Activity.RESULT_OK && data != null) {
            // With return-data set, the crop result holds the bitmap itself in extras under
            // "data", as does a camera answer with no uri to crop. The bitmap is saved to the
            // media store so it has a real file path that can be uploaded and read for EXIF.
            Bitmap thePic = data.getParcelableExtra("data");
            // Store the cropped bitmap in the media store and get its URI; null when there is no
            // bitmap or the store refuses it, and then nothing is set or uploaded.
            String inserted = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), thePic, "appning", "profile photo");
            if (inserted == null) {
                Commons.showToastMessage(ctx, getString(R.string.gallery_load_error));
                return;
            }
            Uri pickedImage = Uri.parse(inserted);
            LogManager.warn(pickedImage.toString());
            // Let's read picked image path using content resolver
            String[] filePath = {MediaStore.Images.Media.DATA};
            LogManager.warn(filePath.toString());
            // Asks the media store for the DATA column of the row just inserted, which holds its
            // file path on the device.
            Cursor cursor = getActivity().getContentResolver().query(pickedImage, filePath, null, null, null);
            cursor.moveToFirst();
            String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
            // Now we need to set the GUI ImageView data with data read from the picked file.
            LogManager.debug("imagePath " + imagePath);
            boolean isRemote = false;
            if (imagePath.toLowerCase(Locale.ITALIAN).startsWith("http")) isRemote = true;
            String imgUrlOriginal = imagePath;
            tmpFile = imgUrlOriginal;
            if (!isRemote)
                imagePath = String.format(Locale.ITALIAN, "file://%s", imagePath);

            imageLoader.displayImage(imagePath, ivFoto, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1,
                                            FailReason arg2) {
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1,
                                              Bitmap arg2) {
                    LogManager.debug("Arg0 " + arg0);
                    ((ImageView) arg1).setImageBitmap(getRotatedBitmap(arg2,imgUrlOriginal));


                    // The upload starts only after the picture has loaded into the view. A failed
                    // or cancelled load sends nothing, even though people already points at the
                    // new file.
                    uploadImage(imgUrlOriginal);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                }
            });

            // The new path reaches preferences only when a later Save succeeds.
            people.setImgUrl(imgUrlOriginal);
            // At the end remember to close the cursor
            cursor.close();
        } else if (requestCode == PIC_TO_CROP && resultCode == Activity.RESULT_OK &&
                data != null) {
            // Get the URI that points to the selected image
            Uri photoUri = data.getData();
            // Perform Cropping
            performCrop(photoUri);
        }
    }

    /**
     * Local paths are uploaded as given. For an http URL, the file is taken from the image
     * loader's disc cache and copied into internal storage under the last path segment, with any
     * query removed. For example, ".../img/photo.jpg?v=2" gives "photo.jpg?v=2", qMark is 9, and
     * the name becomes "photo.jpg". A segment that starts with "?" is left unchanged.
     */
    private void uploadImage(String fileName) {
        String fileToUpload = fileName;
        if (fileName.toLowerCase(Locale.ITALIAN).startsWith("http")) {
            String newFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            int qMark = newFileName.lastIndexOf("?");
            if (qMark > 0)
                newFileName = newFileName.substring(0, qMark);
            File f = imageLoader.getDiscCache().get(fileName);
            FileUtils.saveFileToInternalStorage(ctx, f, newFileName);
            LogManager.debug("e l'ho salvato in  " + ctx.getFilesDir() + "/" + newFileName);
            fileToUpload = ctx.getFilesDir() + "/" + newFileName;
        }

        final String fileToSend = fileToUpload;
        SetProfilePhotoAsyncTask task = new SetProfilePhotoAsyncTask(ctx) {
            @Override
            protected void onSuccess() {
                Commons.showToastMessage(ctx, ctx.getString(R.string.image_upload_ok));
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastMessage(ctx, msg);
            }

            @Override
            protected HashMap<String, String> getParams() {
                // Only the language and the email go along as form fields. The photo is named
                // separately through getFileName.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(Constants.JSONParameter.LINGUA.getName(), "it");
                params.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                return params;
            }

            @Override
            protected String getFileName() {
                return fileToSend;
            }
        };
        // As in doSave, the shared pool keeps the upload from waiting behind other AsyncTasks on
        // API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(SetProfilePhotoAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Deletes the file or directory at path, if it exists, through DeleteRecursive, and logs which
     * case happened.
     */
    private void deleteTmpFile(String path){
        File file = new File(path);
        if (file.exists()) {
            DeleteRecursive(file);
            LogManager.warn("Deleted");
        }
        else {
            LogManager.warn("no file");
        }
    }

    /**
     * Rotates the bitmap to match the EXIF orientation of the file at imagePath. Only 90, 180 and
     * 270 rotate: for example, ROTATE_90 turns a 300 x 200 bitmap clockwise into 200 x 300. Any
     * other value, mirrored ones included, uses an identity matrix. If anything throws, such as a
     * missing file, the input bitmap is returned unchanged.
     */
    private Bitmap getRotatedBitmap(Bitmap myBitmap, String imagePath){
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                    myBitmap.getHeight(), matrix, true);
        } catch (Exception e) {
        }
        return myBitmap;

    }

    // ----- Fine Photo Camera

}
