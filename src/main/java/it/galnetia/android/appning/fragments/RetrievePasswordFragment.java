/*
 * Lets the user request password retrieval for an email address and offers a button back to the
 * previous screen. A tap on the retrieve button validates the email, puts it in a parameter map
 * and starts a RetrievePasswordAsyncTask whose JSON body carries a fixed language and that email.
 * The dialog is shown once the task starts. Success and failure both send message 0 to the shared
 * uiHandler and then show a long toast, with a fixed confirmation text or the task's message.
 */
package it.galnetia.android.appning.fragments;

import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.tasks.RetrievePasswordAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordFragment extends AbstractFragment implements android.view.View.OnClickListener {

    private EditText edEmail;

    private TextView btRecupera, btLogon;

    /**
     * Keys of the map handed from prepareRetrievePassword to retrievePassword and read back inside
     * the task's getJSon.
     */
    private enum TaskParam {
        USER_EMAIL
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.retrieve_password_fragment, container, false);
    }

    @Override
    protected void initializeComponents() {
        edEmail = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.retrieve_pwd_email, true);
        btRecupera = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.btn_recupera, true);
        btLogon = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.btn_logon, true);

        hideActionBar();
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void bindEvents() {
        btRecupera.setOnClickListener(this);
        btLogon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by id against the two buttons; any other view falls through to
        // the superclass handler.
        if (v.getId() == btRecupera.getId()) {
            prepareRetrievePassword();
        } else if (v.getId() == btLogon.getId()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Popping the back stack returns to whichever fragment was shown before this one.
            fm.popBackStack();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onBackPressed() {

        onFrameBackPressed();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void prepareRetrievePassword() {
        if(validate()) {

            HashMap<TaskParam, String> params = new HashMap<TaskParam, String>();
            // The email is copied out of the field at click time, so the request uses that value
            // even if the field changes while the task runs.
            params.put(TaskParam.USER_EMAIL, edEmail.getText().toString());

            retrievePassword(params);
        }
    }

    private void retrievePassword(final HashMap<TaskParam, String> params){
        RetrievePasswordAsyncTask task = new RetrievePasswordAsyncTask(ctx){
            @Override
            protected void onSuccess() {
                uiHandler.sendEmptyMessage(0);
                // Richiesta inviata: mostro il toast di conferma
                Commons.showToastLongMessage(ctx, getString(R.string.retrieve_password_complete));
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
                    // The language sent is always "it", whatever the device locale.
                    jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
                    jobj.put(Constants.JSONParameter.EMAIL.getName(), params.get(TaskParam.USER_EMAIL));

                } catch (JSONException e) {
                    // If a put fails, the partly filled object is still returned and sent.
                    e.printStackTrace();
                }

                return jobj;
            }
        };

        // From Honeycomb on, plain execute queues tasks on a single serial executor, so the thread
        // pool lets this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(RetrievePasswordAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

        dlg.show();
    }

    private boolean validate() {
        boolean res = true;

        // An invalid email shows a toast and returns false, so no task starts and no dialog
        // appears.
        if(!Commons.isValidEmail(edEmail.getText())){
            Commons.showToastLongMessage(ctx, getString(R.string.key_email_correct));
            res = false;
        }

        return res;
    }
}
