/*
 * Lets the signed-in user invite others, either by email through a background task or through a
 * Facebook requests dialog. A UiLifecycleHelper made in onCreate receives the later resume, pause,
 * save-state and destroy callbacks. Clicks go to onClick. The send button posts the stored email
 * of the current user and the typed address. The Facebook button opens the dialog only while an
 * active session is open.
 */
package it.galnetia.android.appning.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.tasks.SetUserInviteAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteUsersFragment extends AbstractFragment implements View.OnClickListener {
	
	private TextView tvTopText, btSend, btFacebook;
	private EditText edEmail;
	/**
	 * Created in onCreate, so each lifecycle method below that forwards to it relies on onCreate
	 * having run first.
	 */
	private UiLifecycleHelper uiHelper;
	
	public InviteUsersFragment(){
		super();
	}
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.invite_fragment, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate, with no status callback, so session state changes are not
		// reported to this fragment.
		this.uiHelper = new UiLifecycleHelper(this.getActivity(), null);
		this.uiHelper.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initializeComponents() {
		this.tvTopText = (TextView)ViewUtils.prepareObject(ctx, rootView,
				R.id.invite_top_text, true);
		this.edEmail = (EditText)ViewUtils.prepareObject(ctx, rootView,
				R.id.invite_email, true);
		this.btSend = (TextView)ViewUtils.prepareObject(ctx, rootView,
				R.id.invite_send, true);
		this.btFacebook = (TextView)ViewUtils.prepareObject(ctx, rootView,
				R.id.invite_facebook, true);
		setActionBar(getString(R.string.invite_users_title));
		
	}
	
	public void onResume() {
        super.onResume();
        this.uiHelper.onResume();
    }

    public void onPause() {
        super.onPause();
        this.uiHelper.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        this.uiHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.uiHelper.onSaveInstanceState(outState);
    }

	/**
	 * Nothing to fetch: the screen starts empty and sends data only on a click.
	 */
	@Override
	protected void loadData() {
		
	}

	@Override
	protected void bindEvents() {
		this.btSend.setOnClickListener(this);
		this.btFacebook.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) { 
		// Views are matched by id, so a click on any other registered view falls through to the
		// base class handler.
		if(v.getId() == this.btSend.getId()) {
			// A fresh task is built on each tap; its onSuccess and onFailure callbacks only show a
			// toast and leave the typed email in place.
			SetUserInviteAsyncTask task = new SetUserInviteAsyncTask(this.ctx) {
				
				
				@Override
				protected void onSuccess() {
					Commons.showToastMessage(ctx, "Invio la mail");
				}
				
				@Override
				protected void onFailure(final String msg) {
					Commons.showToastLongMessage(ctx, msg);
					
				}
				
				@Override
				protected JSONObject getJSon() {
					// A JSONException is only printed, so a partly filled object can still be
					// sent. The address is sent as typed, with no check; an empty field sends an
					// empty string.
					JSONObject jobj = new JSONObject();
					try {
						jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
						jobj.put(Constants.JSONParameter.MY_EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
						jobj.put(Constants.JSONParameter.EMAIL_USER_INVITED.getName(), edEmail.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return jobj;
				}
			};
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets this request run beside other tasks; older versions already run them
			// in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(SetUserInviteAsyncTask.THREAD_POOL_EXECUTOR);
			else 
				task.execute();
		} else if(v.getId() == this.btFacebook.getId()) {
			
			// A missing session and a session that is not open both end here with a toast, and no
			// dialog opens.
			if(Session.getActiveSession() == null || !Session.getActiveSession().getState().isOpened()) {
				Commons.showToastMessage(ctx, "Session is null");
				return;
			}
			
			this.sendRequestDialog();
			
		} else
			super.onClick(v);
	}
	
	
	/**
	 * Builds a Facebook requests dialog on the active session with a fixed message; the outcome
	 * arrives later in the completion listener.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", "Use appning my friend =)");

	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    // Only cancellation is told apart; every other FacebookException is
	                    // reported as a network error.
	                    if (error != null) {
	                        if (error instanceof FacebookOperationCanceledException) {
	                            Commons.showToastMessage(ctx, "request was cancelled");
	                        } else {
	                            Commons.showToastMessage(ctx, "network error");
	                        }
	                    } else {
	                        // With no error but no request id, nothing is shown.
	                        final String requestId = values.getString("request");
	                        if (requestId != null) {
	                        	Commons.showToastMessage(ctx, "request has been sent");
	                        }
	                    }   
	                }
	            })
	            .build();
	    requestsDialog.show();
	}

	
	
	
}
