/*
 * Shows a chat with one other user, whose id comes from the fragment's arguments under PROFILE_ID.
 * The profile image, the nickname and the bookmark state come from one user-info request. Messages
 * are fetched from the web service on each resume and on each "message" broadcast, then sorted by
 * date and shown in the list. Sending a text posts it to the server and, on success, appends a
 * local copy to the shared listaMessaggi. The setup code fills the fields that loadData,
 * bindEvents and the click handlers later use, so it has to run before them.
 */
package it.galnetia.android.appning.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import it.galnetia.android.appning.MessageReceiverCallback;
import it.galnetia.android.appning.MyBroadcastReceiver;
import it.galnetia.android.appning.R;
import it.galnetia.android.appning.adapters.ChatListAdapter;
import it.galnetia.android.appning.comparators.MessagesDateComparator;
import it.galnetia.android.appning.db.DataSource;
import it.galnetia.android.appning.models.Message;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.tasks.GetMessageAsyncTask;
import it.galnetia.android.appning.tasks.GetUserInfoByIdAsyncTask;
import it.galnetia.android.appning.tasks.SetMessageV2AsyncTask;
import it.galnetia.android.appning.tasks.SetPreferredUserAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen fragment. It handles its own clicks for send, profile picture and bookmark, and
 * shows the progress dialog dlg while user-info, bookmark and send requests are running.
 */
public class ChatFragment extends AbstractFragment implements View.OnClickListener {

    private TextView txProfile;
    private TextView btBookmark;
    private TextView btSend;
    private EditText edMessage;
    private ImageView ivProfile;
    private ListView lsChat;
    private String idProfile;
    /**
     * Messages shown in the list. Each server load replaces it entirely, and sent messages are
     * appended to it until the next load. It is also saved across recreation under LISTA_MESSAGI.
     */
    private ArrayList<Message> listaMessaggi;
    private ChatListAdapter adapter;
    private String LISTA_MESSAGI = "listaMessaggi";
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * True when the chat was opened with "is_poke". While it holds, a load of fewer than 2
     * messages shows the two prompt alerts; the first successful send clears it.
     */
    private boolean isPoke;
    /**
     * Local copy of the bookmark state. The profile load sets it, and each successful bookmark
     * request flips it.
     */
    private boolean isPreferito;
    /**
     * Null until the user-info request succeeds. managePrefBtn and the bookmark request read its
     * id.
     */
    private People people;

    /**
     * A new receiver is created in every onResume and unregistered in onPause, so registrations
     * stay paired one to one.
     */
    private MyBroadcastReceiver messageNotifyer;

    /**
     * Ignores the intent's content and reloads the whole conversation from the server.
     */
    private MessageReceiverCallback msgReceiver = new MessageReceiverCallback() {
        @Override
        public void onMessageReceived(Intent intent) {
            LogManager.warn("Message received");
            refreshChatList();
        }
    };

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.chat_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list saved by onSaveInstanceState, so initializeComponents can show it
        // before the server answers.
        if (savedInstanceState != null) {
            listaMessaggi = (ArrayList<Message>) savedInstanceState.getSerializable(LISTA_MESSAGI);
        }

        //Cancello i messaggi dal contatore
        Preferences.savePreferences(ctx, Preferences.Preference.MSG_COUNTER, 0);
        // Any failure while updating the stored counter is printed and ignored, so creating the
        // fragment still goes ahead.
        try {
            DataSource.updateMsgCounter(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(LISTA_MESSAGI, listaMessaggi);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Reloads the conversation each time the fragment comes back to the foreground, which
        // picks up messages that arrived while it was paused.
        refreshChatList();

        LeftMenuFragment.BUTTON_SELECTED = -1;

        //Mi registro al ricevere di Messaggi
        messageNotifyer = new MyBroadcastReceiver(msgReceiver);
        // Only broadcasts whose action is exactly "message" reach msgReceiver.
        IntentFilter updateIntentFilter = new IntentFilter("message");
        getActivity().registerReceiver(messageNotifyer, updateIntentFilter);

        super.onResume();
    }

    @Override
    public void onPause() {
        // The check covers a pause that comes before any resume has registered a receiver.
        if (messageNotifyer != null) {
            getActivity().unregisterReceiver(messageNotifyer);
        }
        super.onPause();
    }

    @Override
    protected void initializeComponents() {
        Bundle args = getArguments();
        // The fragment has to be created with an arguments Bundle, because getArguments() is read
        // here without a null check.
        idProfile = args.getString(Constants.IntentExtras.PROFILE_ID.name()); //Recupero l'id dell'utente dall'intente
        // isPoke is written only when the flag is true, so a missing or false "is_poke" leaves it
        // false.
        if (args.getBoolean("is_poke")) {
            this.isPoke = args.getBoolean("is_poke");
        }
        LogManager.debug("Ricevo : " + idProfile);

        ivProfile = (ImageView) ViewUtils.prepareObject(ctx, rootView, R.id.chat_profile_picture, true);
        txProfile = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.chat_profile_name, true);
        btBookmark = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.chat_profile_bookmark, true);
        btSend = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.chat_message_send, true);
        lsChat = (ListView) ViewUtils.prepareObject(ctx, rootView, R.id.lista_chat, true);
        edMessage = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.chat_message_text, true);
        // The list shown until the server's answers: the saved one, or none yet; a message sent
        // before then is added to it.
        if (listaMessaggi == null) listaMessaggi = new ArrayList<Message>();
        adapter = new ChatListAdapter(ctx, listaMessaggi);
        lsChat.setAdapter(adapter);
        setActionBar(getString(R.string.key_int_6));

        imageLoader = ImageLoader.getInstance(); // Get singleton instance
        // Sets up the shared loader with 3 download threads at priority NORM_PRIORITY - 2 (5 - 2 =
        // 3). It gets a 1.5 MB memory cache that keeps one size per image, and names disk-cache
        // files by MD5.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        imageLoader.init(config);
        // Profile images are cached both in memory and on disk, and are downsampled by a
        // whole-number factor when decoded.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    protected void loadData() {
        // Only the profile is loaded here; the message list comes from onResume through
        // refreshChatList.
        loadPeople(idProfile); // Carico le informazioni dell'utente
    }

    @Override
    protected void bindEvents() {
        btSend.setOnClickListener(this); // Preparo l'evento click al bottone di invio del messaggio
        btBookmark.setOnClickListener(this); // Preparo l'evento del bottone bookmark
        ivProfile.setOnClickListener(this); // Preparo l'evento click al'immagine profilo
    }

    //Gestione dell'onclick sui diversi controlli della pagina
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, so each of the three controls needs a distinct id
        // in the layout.
        if (v.getId() == btSend.getId()) {
            manageMessage(); // Gestisco l'invio del messaggio
        } else if (v.getId() == ivProfile.getId()) {
            openProfile(); // Apri profilo cliccato
        } else if (v.getId() == btBookmark.getId()) {
            manageBookmark();
        }

    }

    /**
     * Gestisco il colore del bottone in base allo stato dell'utente
     */
    private void managePrefBtn(boolean isPreferito) {
        // Stores the state before choosing the icon, so a later bookmark toggle starts from the
        // state that is shown.
        this.isPreferito = isPreferito;
        if (isPreferito) {
            SharedPreferences pref = getActivity().getSharedPreferences("POKE_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            //Se l'utente e' tra i preferiti lo cancello dalla poke list
            if (!pref.getString(people.getId(), "-1").equalsIgnoreCase("-1")) {
                editor.remove(people.getId());
                editor.commit();
            }
            btBookmark.setBackgroundResource(R.drawable.preferito_on);
        } else
            btBookmark.setBackgroundResource(R.drawable.preferito_off);
    }

    /**
     * Gestisco il click sul bottone dei prefereti
     */
    private void manageBookmark() {
        // Sends the other user's id to the server with no on/off value. On success the local state
        // is inverted, so it stays correct only while it matches the server's.
        SetPreferredUserAsyncTask task = new SetPreferredUserAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
                // Example: if the user is currently bookmarked (true), success sets false and
                // managePrefBtn shows preferito_off.
                if (isPreferito) {
                    isPreferito = false;
                    managePrefBtn(isPreferito);
                } else {
                    isPreferito = true;
                    managePrefBtn(isPreferito);
                }
                // Success closes the dialog directly, while failure only posts message 0 to
                // uiHandler.
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }

            @Override
            protected void onFailure(String msg) {
                LogManager.warn(msg);
                uiHandler.sendEmptyMessage(0);
            }

            @Override
            protected JSONObject getJSon() {
                JSONObject jobj = new JSONObject();
                try {
                    // Every request in this class sends language "it" and the logged-in user's
                    // stored email, plus the ids it needs.
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                    jobj.put(Constants.JSONParameter.ID_USER.getName(), people.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };
        // From Honeycomb on, plain execute() runs AsyncTasks one after another. The thread-pool
        // executor lets this request run alongside the others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(GetUserInfoByIdAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        // The dialog is shown after the task has been started; the task's callbacks end it.
        dlg.show();
    }

    /*
   Metodo per assegnare al controlli della pagina i dati dell'utente selelzionato nella precedente pagina.
   La modifica su questi controlli deve essere fatta all'interno del loadData
    */
    private void loadPeople(String id) {
        // Fetches the user's profile by id. On success it fills the header and the bookmark
        // button; on failure it shows the server's message as a toast.
        GetUserInfoByIdAsyncTask task = new GetUserInfoByIdAsyncTask(ctx) {
            @Override
            protected void onSuccess() {

                // p is the profile parsed by the task. It is stored first because managePrefBtn
                // reads people.getId().
                people = p;
                fillPeopleData(people); // Assegno le informazioni del'utente
                managePrefBtn(people.isPreferito()); // Gestisco in base ad esso il colore preferiti

                // Posts message 0, the same signal used after the other requests that show dlg.
                uiHandler.sendEmptyMessage(0);
            }

            @Override
            protected void onFailure(String msg) {
                uiHandler.sendEmptyMessage(0);
                Commons.showToastLongMessage(ctx, msg);
            }

            @Override
            protected JSONObject getJSon() {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                    jobj.put(Constants.JSONParameter.ID_USER.getName(), id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(GetUserInfoByIdAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        dlg.show();
    }

    /*
        Caricamento delle informazini dell'utente selezionato nei rispettivi campi
         */
    private void fillPeopleData(People p) {
        // Loads the image asynchronously through the configured caches. When it completes, the
        // bitmap is set on the view; a failed or cancelled load leaves the current image as it is.
        imageLoader.displayImage(p.getImgUrl(), ivProfile, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) view).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        txProfile.setText(p.getNickname());
    }

    // Refresh della lista dei messaggi della chat con un utente
    private void refreshChatList() {
        loadChatMessages();
    }

    // Chiamata al WS per il recupero dei messaggi
    private void loadChatMessages() {
        // Fetches the latest messages with no progress dialog. It builds a new adapter on the
        // returned list, so local copies appended by manageMessage are replaced by the server's
        // version.
        GetMessageAsyncTask task = new GetMessageAsyncTask(ctx) {
            @Override
            protected void onSuccess() {
                listaMessaggi = this.list;
                // Ordino i messaggi per data. Dal piu' vecchio al piu' recente
                Collections.sort(listaMessaggi, new MessagesDateComparator());
                // Inizializzo l'adapter
                adapter = new ChatListAdapter(ctx, listaMessaggi);
                // Assegno alla lista il relativo adapter
                lsChat.setAdapter(adapter);
                // Selects the last row so the list opens on the newest message.
                lsChat.setSelection(adapter.getCount() - 1);
                // Example: a poke chat that returns 1 message shows both alerts, and alert1 is
                // created and shown last. A load of 2 or more messages shows neither.
                if (isPoke && listaMessaggi.size() < 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(true);
                    builder.setMessage(getActivity().getResources().getString(R.string.key_alert_scrivi_qualcosa));
                    builder.setPositiveButton(
                            "Ok",
                            null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The builder is reused after alert was created, so the new message and button
                    // apply only to alert1.
                    builder.setMessage(getActivity().getResources().getString(R.string.key_alert_add_friends));
                    builder.setPositiveButton("Ok", null);
                    builder.setCancelable(true);
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                }
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastLongMessage(ctx, msg);
            }

            @Override
            protected JSONObject getJSon() {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                    jobj.put(Constants.JSONParameter.ID_USER_END.getName(), idProfile);
                    // Asks for at most DEFAULT_CHAT_NUMBER_ROWS rows for the conversation with
                    // idProfile.
                    jobj.put(Constants.JSONParameter.NUMBER_ROWS.getName(), Constants.DEFAULT_CHAT_NUMBER_ROWS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jobj;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(GetMessageAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    // Gestisco l'invio e il salvataggio sul DB del messaggio dell'utente
    private void manageMessage() {
        // An empty field sends nothing and shows no dialog. Text made only of spaces still has
        // length above 0 and is sent.
        if (edMessage.getText().length() > 0) {
            SetMessageV2AsyncTask task = new SetMessageV2AsyncTask(ctx) {
                @Override
                protected void onSuccess() {
                    // Builds the local copy of the sent message: the time is the "now" string
                    // resource, the direction is OUT, and the text is read from the field when the
                    // server answers.
                    Message m = new Message();

                    String dt = getString(R.string.chat_text_message_date_now);
                    m.setTime(dt);
                    m.setDirection(Message.Direction.OUT);
                    m.setMessage(edMessage.getText().toString());
                    listaMessaggi.add(m);
                    adapter.notifyDataSetChanged();
                    // Clearing the field happens after the text has been copied into m, so the
                    // shown message keeps its content.
                    edMessage.setText("");
                    //Nascondo la tastiera
                    Commons.hideSoftKeyboard(getActivity());

                    lsChat.setSelection(adapter.getCount() - 1);
                    uiHandler.sendEmptyMessage(0);
                    // After the first message sent in a poke chat, the conversation is reloaded
                    // from the server once. isPoke is then cleared, so later loads never show the
                    // poke alerts.
                    if (isPoke) {
                        refreshChatList();
                        isPoke = false;
                    }
                }

                @Override
                protected void onFailure(String msg) {
                    Commons.showToastLongMessage(ctx, getString(R.string.chat_text_message_error));
                    uiHandler.sendEmptyMessage(0);
                }

                @Override
                protected JSONObject getJSon() {
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                        jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
                        jobj.put(Constants.JSONParameter.ID_USER_END.getName(), idProfile);
                        jobj.put(Constants.JSONParameter.TYPE.getName(), "1"); // Manso i messaggi di tipo 1 (Testo)
                        // Sends the field's current text as a new String instance.
                        jobj.put(Constants.JSONParameter.TXT.getName(), new String(edMessage.getText().toString()));
                        LogManager.warn("Users message from json: " + jobj.getString(Constants.JSONParameter.TXT.getName()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jobj;
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(SetMessageV2AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
            dlg.show();
        }
    }

    /**
     * Opens the profile of the same user by passing idProfile under the key this fragment itself
     * reads, and shows it in content_frame.
     */
    private void openProfile() {
        Bundle mybundle = new Bundle();
        mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(), this.idProfile);
        callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.ProfiloUtenteFragment), mybundle, R.id.content_frame, true);
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass. The broadcast receiver is already unregistered in
        // onPause.
        super.onDestroy();
    }
}
