/*
 * Shows the signed-in user's chat list in the right-hand menu and keeps it current. While the
 * fragment is resumed, both a "message" broadcast and a 30-second timer call fillChatList, which
 * fetches the list, stores it in listChat and hands it to fillList. fillList first deletes every
 * non-favourite chat whose stored date for its person is at least a day old, then leaves edit mode
 * and sets a fresh adapter. The edit button switches the list between opening a chat on tap and
 * deleting it on tap. Deletions go through the shared id_chat_to_remove field, which deleteChat
 * reads when building its request.
 */
package it.galnetia.android.appning.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.galnetia.android.appning.MessageReceiverCallback;
import it.galnetia.android.appning.MyBroadcastReceiver;
import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.adapters.RemoveRightChatListAdapter;
import it.galnetia.android.appning.adapters.RightChatListAdapter;
import it.galnetia.android.appning.models.Chat;
import it.galnetia.android.appning.tasks.GetChatListAsyncTask;
import it.galnetia.android.appning.tasks.LoginAsyncTask;
import it.galnetia.android.appning.tasks.SetDeleteChat;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.ListViewInterface;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RightMenuFragment extends AbstractFragment implements
        View.OnClickListener, ListViewInterface {

    private TextView btnEdit;

    private RightChatListAdapter adapter;
    private RemoveRightChatListAdapter r_adapter;

    private ListView lvChatList;
    private MyBroadcastReceiver messageNotifyer;
    /**
     * "-1" means no chat is pending removal: deleteChat starts nothing while it holds that value,
     * and a successful delete sets it back.
     */
    private String id_chat_to_remove = "-1";

    /**
     * True while the list shows the removal adapter; fillList sets it back to false.
     */
    private boolean editMode;

    private MessageReceiverCallback msgReceiver = new MessageReceiverCallback() {

        @Override
        public void onMessageReceived(Intent intent) {

            LogManager.warn("Message received");
            fillChatList();

        }
    };

    private Timer myTimer;

    private MyTimerTask myTimerTask;


    private class MyTimerTask extends TimerTask {
        // Runs on the Timer thread, so the task is handed to the main thread to be created and
        // started there.
        @Override
        public void run() {
            LogManager.debug("aggiorno la chat");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fillChatList();
                }
            });

        }

    }

    /**
     * The receiver and the timer run only while resumed and stop in onPause, so broadcasts with
     * the "message" action and the timer refresh the list only while visible.
     */
    @Override
    public void onResume() {
        // qui prepariamo il riceverone
        messageNotifyer = new MyBroadcastReceiver(msgReceiver);


        // impostiamo un intent filter
        IntentFilter updateIntentFilter = new IntentFilter(
                "message");

        // ORA COLLEGHIAMO L'ANTENNA E IL RICEVITORE!
        this.getActivity().registerReceiver(messageNotifyer, updateIntentFilter);

        // A cancelled Timer cannot be scheduled again, so each resume builds a new timer and task
        // after onPause cancelled the old one.
        myTimer = new Timer();
        myTimerTask = new MyTimerTask();

        // The timer fires once right away and then every 30 * 1000 = 30,000 ms on its own
        // thread, which hands each refresh to the UI thread.
        myTimer.scheduleAtFixedRate(myTimerTask, 0, 30 * 1000);

        super.onResume();

    }
    @Override
    public void onPause() {
        if (messageNotifyer != null)
            this.getActivity().unregisterReceiver(messageNotifyer);
        myTimer.cancel();
        super.onPause();
    }

    /**
     * Sends the current user's email and id_chat_to_remove. For example, with id "42" the request
     * carries id_chat "42", and after success the field returns to "-1".
     */
    private void deleteChat() {
        SetDeleteChat task = new SetDeleteChat(ctx) {

            @Override
            protected void onSuccess() {

                id_chat_to_remove = "-1";

            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastLongMessage(ctx, msg);
            }

            @Override
            protected JSONObject getJSon() {

                JSONObject jobj = new JSONObject();
                try {
                    jobj.put(
                            "email",
                            Preferences
                                    .readStringPreference(
                                            ctx,
                                            Preferences.Preference.CURRENT_USER_EMAIL)
                    );
                    jobj.put("id_chat", id_chat_to_remove);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jobj;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !id_chat_to_remove.equalsIgnoreCase("-1")) {
            task.executeOnExecutor(LoginAsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!id_chat_to_remove.equalsIgnoreCase("-1")) {
            task.execute();
        }
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.right_chat_fragment, container,
                false);

        // The edit button's listener is set as soon as the view is inflated, before bindEvents
        // runs.
        btnEdit = (TextView) rootView.findViewById(R.id.text_edit);
        btnEdit.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void initializeComponents() {
        lvChatList = (ListView) ViewUtils.prepareObject(ctx, rootView,
                R.id.chat_list, true);

    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void bindEvents() {
        lvChatList.setOnItemClickListener(view_chat_listener);
    }

    /**
     * The removal adapter is built over listChat, so after a row is removed from listChat,
     * rebuilding shows the shorter list.
     */
    private void fillRemoveChat(final ArrayList<Chat> lista) {
        r_adapter = new RemoveRightChatListAdapter(ctx, listChat) {
            @Override
            public void onPokeSelected(String id) {

            }
        };
        lvChatList.setAdapter(r_adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnEdit.getId()) {
            // Until the first fetch has succeeded, listChat is null and the edit button does
            // nothing; this early return also skips super.onClick.
            if (listChat == null) {
                LogManager.warn("List is null");
                return;
            }

            if (editMode) {

                btnEdit.setText(getActivity().getResources().getString(
                        R.string.key_bt_edit));

                // fillList restores the edit label, clears editMode and runs the expiry pruning
                // again on the list.
                fillList(listChat);
                lvChatList.setOnItemClickListener(view_chat_listener);

            } else {

                btnEdit.setText(getActivity().getResources().getString(
                        R.string.key_cercacitta_bt_chiudi));

                fillRemoveChat(listChat);
                lvChatList.setOnItemClickListener(remove_chat_listener);

                editMode = true;

            }

        }
        // Every click, including on the edit button, is also passed to the superclass handler.
        super.onClick(v);
    }

    private AdapterView.OnItemClickListener view_chat_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The row's root must be a LinearLayout holding a people_id TextView, whose text is
            // the profile id used to open the chat.
            LinearLayout innerLayout = (LinearLayout) view;
            TextView people_id = (TextView) innerLayout
                    .findViewById(R.id.people_id);
            String pId = people_id.getText().toString();
            LogManager.warn("lastmessageid: "
                    + ((Chat) adapter.getItem(position)).getLastMsgId());

            try {
                // Saves value -3 as the LAST_MESSAGE_ID preference under the chat's last message
                // id plus "_checked". Any exception here is swallowed, so the chat still opens.
                Preferences.savePreferencesWithName(((Chat) adapter.getItem(position)).getLastMsgId()+"_checked", ctx,
                        Preferences.Preference.LAST_MESSAGE_ID, -3);
            } catch (Exception e) {
            }
            openChatFragment(pId);

            // Fetches the list again so the menu reflects the chat just opened.
            fillChatList();

        }

    };

    private AdapterView.OnItemClickListener remove_chat_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The id is taken from the removal adapter at the tapped position, and the same
            // position is then removed from listChat, so both must list the chats in the same
            // order.
            id_chat_to_remove = ((Chat) r_adapter.getItem(position)).getId();
            deleteChat();
            Chat chat = listChat.get(position);
            listChat.remove(chat);

            fillRemoveChat(listChat);

        }

    };
    /**
     * Null until the first successful fetch; replaced on each fetch and shortened in place by
     * removals and expiry pruning.
     */
    private ArrayList<Chat> listChat;

    private void fillChatList() {

        final GetChatListAsyncTask task = new GetChatListAsyncTask(ctx) {
            @Override
            protected void onSuccess() {
                // The task's own list becomes the shared listChat that the edit and removal
                // handlers work on.
                listChat = this.list;
                fillList(listChat);
            }

            @Override
            protected void onFailure(String msg) {
                Commons.showToastLongMessage(ctx,
                        msg);
            }

            @Override
            protected JSONObject getJSon() {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put(Constants.JSONParameter.LINGUA.getName(),
                            "it");
                    jobj.put(
                            Constants.JSONParameter.EMAIL.getName(),
                            Preferences
                                    .readStringPreference(
                                            ctx,
                                            Preferences.Preference.CURRENT_USER_EMAIL));
                    jobj.put(
                            Constants.JSONParameter.TEXT.getName(),
                            "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jobj;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(GetChatListAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    /**
     * Reads a millisecond timestamp stored under the person's id; -1 counts as no stored date and
     * returns false. Otherwise it returns true once at least 86,400,000 ms have passed, e.g.
     * stored 1,000 and now 86,401,000 gives exactly 86,400,000, which is expired.
     */
    private boolean checkPokeDate(String id) {
        Date now = null;
        long long_date_start;


        long_date_start = Preferences.readLongPreference(ctx,id);

        LogManager.warn("READING WITH ID: " +id);
        LogManager.warn("RIGHTMENUFRAGMENT: " +long_date_start);

        if (long_date_start != -1l) {
            now = new Date();

            long nowSeconds = now.getTime();

            if (nowSeconds - long_date_start >= 24 * 60 * 60 * 1000){// un giorno
                LogManager.warn("REMOVING id: "+id+" time: "+long_date_start);
                LogManager.warn("time diff "+(nowSeconds - long_date_start));
                return true;
            }
            else return false;
        }
        return false;
    }

    /**
     * Mutates and returns the same list, starting one delete request per expired non-favourite
     * chat. Because & does not short-circuit, the date is read even for favourites. Example: with
     * [A, B, C] and B expired at i = 1, B is removed and i goes back to 0, so the loop's increment
     * checks C at index 1.
     */
    private ArrayList<Chat> removeExpiredChats(ArrayList<Chat> list) {
        boolean z;
        for (int i = 0; i < list.size(); i++) {
            z= !list.get(i).getPeople().isPreferito();
            if(checkPokeDate(String.valueOf(list.get(i).getPeople().getId()))&z)
            {

                id_chat_to_remove = list.get(i).getId();
                deleteChat();
                list.remove(i);
                // l'elemento successivo ora occupa l'indice i
                i--;
            }

        }

        return list;


    }


    /**
     * Pruning errors are caught and printed, so the list is still shown.
     */
    private void fillList(final ArrayList<Chat> lista) {
        try {
            removeExpiredChats(lista);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // A NullPointerException, for instance from getActivity returning null while detached,
            // skips the label reset and leaves editMode unchanged.
            if ((btnEdit != null) && (getActivity().getResources().getString(R.string.key_bt_edit) != null)){
                btnEdit.setText(getActivity().getResources().getString(
                        R.string.key_bt_edit));
                editMode = false;
            }
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }


        adapter = new RightChatListAdapter(ctx, lista) {
            @Override
            public void onPokeSelected(String id) {

            }
        };

        lvChatList.setAdapter(adapter);
        // Leaving edit mode also puts back the listener that opens a chat.
        lvChatList.setOnItemClickListener(view_chat_listener);


    }

    /**
     * Passes the profile id under the PROFILE_ID name, puts a new ChatFragment in content_frame
     * and closes the slide menu. The cast requires the host activity to be an
     * AppningSlideMainActivity.
     */
    private void openChatFragment(String idProfile) {

        AbstractFragment fragment;
        Bundle mybundle;

        mybundle = new Bundle();
        mybundle.putString(Constants.IntentExtras.PROFILE_ID.name(),
                idProfile);

        fragment = FragmentFactory
                .newFragment(FragmentFactory.FragmentSet.ChatFragment);

        callNextFragment(fragment, mybundle, R.id.content_frame, false);

        ((AppningSlideMainActivity) getActivity()).closeMenu();

    }

    @Override
    public void updateListView(final Context ctx) {
        LogManager.warn("updateing list view");

        // Relies on fillList having run, since that is where adapter is assigned.
        adapter.notifyDataSetChanged();
    }

}
