/*
 * Asks a new user for a nickname and sends it to the server before the main app opens. The save
 * button is enabled only while the text has at least three characters. A tap sends language, email
 * and nickname as JSON through SetNicknameAsyncTask. On success the nickname is stored and the
 * main activity replaces this one; on failure the server's message is shown as a toast.
 */
package it.galnetia.android.appning.fragments;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.tasks.SetNicknameAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseNicknameFragment extends AbstractFragment implements View.OnClickListener {
	
	private EditText edNickname;
	private TextView btSave;
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.choose_nickname_fragment, container, false);
	}

	@Override
	protected void initializeComponents() {
		//prepare objects
		edNickname = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.choose_nickname, true);
		btSave = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.btn_save, true);
		
		hideActionBar();
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void bindEvents() {
		//bind objects
		btSave.setOnClickListener(this);
		
		edNickname.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// This check runs only on edits. Before the first edit the button stays disabled (set
				// below), so a short nickname cannot be submitted.
				if (edNickname.getText().toString().length() < 3) {
					btSave.setEnabled(false);
					edNickname.setError("almeno 3 caratteri");
				} else {
					edNickname.setError(null);
					btSave.setEnabled(true);
				}
			}
		});
		btSave.setEnabled(false);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on other views go to the base fragment's handler.
		if (v.getId() == btSave.getId()) {
			salvaNickname();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is passed to the frame-level handler rather than the default fragment back
		// handling.
		onFrameBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void salvaNickname() {
	
		//task per la chiamata ws
		SetNicknameAsyncTask task = new SetNicknameAsyncTask(ctx) {
			@Override
			protected void onSuccess() {
				// The nickname is saved locally only after the server accepts it.
				Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_NICKNAME, edNickname.getText().toString());
				startApplication();
			}
			
			@Override
			protected void onFailure(String msg) {
				// Handler message 0 is sent before the toast shows the message from the task.
				uiHandler.sendEmptyMessage(0);
				Commons.showToastLongMessage(ctx, msg);
			}
			
			@Override
			protected JSONObject getJSon() {
				// The language is fixed to "it" and the email comes from preferences. A
				// JSONException is only printed, and whatever fields were added before it are
				// still sent.
				JSONObject jobj = new JSONObject();
				
				try {
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					
					jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL));
					jobj.put(Constants.JSONParameter.NICKNAME.getName(), edNickname.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return jobj;
			}
		};
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is used
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	          task.executeOnExecutor(SetNicknameAsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
	          task.execute();
			}
	}
	
	private void startApplication() {
		Intent i = new Intent(ctx, AppningSlideMainActivity.class);
		startActivity(i);
		// Finishing the host activity means back from the main screen does not return to the
		// nickname form.
		getActivity().finish();
	}
}
