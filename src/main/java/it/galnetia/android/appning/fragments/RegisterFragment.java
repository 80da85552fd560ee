/*
 * Registration screen that checks the email and password fields, then shows terms and conditions
 * in a dialog that can't be cancelled. Pressing accept sends the email and an MD5 hash of the
 * trimmed password to the server through RegisterAsyncTask. The logon button pops the back stack
 * instead of registering. The task is started just before dlg.show(), and both of its callbacks
 * send 0 to the inherited uiHandler and show a toast.
 */
package it.galnetia.android.appning.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.tasks.RegisterAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class RegisterFragment extends AbstractFragment implements
		View.OnClickListener {

	private EditText edEmail;
	private EditText edPassword;
	private EditText edPasswordRe;
	private TextView btRegistra;
	private TextView btLogon;

	/**
	 * Keys for the map that carries the inputs from the dialog's accept handler into register().
	 */
	private enum TaskParam {
		USER_EMAIL, USER_PASSWORD
	}

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.register_fragment, container, false);
	}

	@Override
	protected void initializeComponents() {
		edEmail = (EditText) ViewUtils.prepareObject(ctx, rootView,
				R.id.register_email, true);
		edPassword = (EditText) ViewUtils.prepareObject(ctx, rootView,
				R.id.register_password, true);
		edPasswordRe = (EditText) ViewUtils.prepareObject(ctx, rootView,
				R.id.register_password_re, true);
		btRegistra = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.btn_registra, true);
		btLogon = (TextView) ViewUtils.prepareObject(ctx, rootView,
				R.id.btn_logon, true);

	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void bindEvents() {
		btRegistra.setOnClickListener(this);
		btLogon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btRegistra.getId()) {
			startRegisterProcedure();
		} else if (v.getId() == btLogon.getId()) {
			// Leaves this screen and returns to whatever fragment lies beneath it on the back
			// stack.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.popBackStack();
		} else {
			super.onClick(v);
		}
	}

	private void startRegisterProcedure() {
		if (validate()) {
			// The dialog opens only when every field passes validation.
			showTermsAndConditions();
		}
	}

	private void showTermsAndConditions() {

		android.view.LayoutInflater inflater = getActivity()
				.getLayoutInflater();
		View view = inflater.inflate(R.layout.privacy_dialog, null);
		WebView webview = (WebView) view.findViewById(R.id.dialog_text);
		// JavaScript is turned on for the HTML from the register_dialog_html_text string resource.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadDataWithBaseURL("",
				getString(R.string.register_dialog_html_text), "text/html",
				"UTF-8", null);

		// Not cancellable, so the back key can't close it; only accept or the negative button,
		// which does nothing else, close it.
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.key_bt_accetta),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								HashMap<TaskParam, String> params = new HashMap<TaskParam, String>();
								params.put(TaskParam.USER_EMAIL, edEmail
										.getText().toString());

								// The password is trimmed before hashing, so leading or trailing
								// spaces don't change the hash; the email is sent exactly as
								// typed.
								String cryptedPasswd = DataHelper.md5(edPassword
										.getText().toString().trim());
								// A null hash means no request is sent, and the user only sees a
								// toast.
								if (cryptedPasswd == null) {
									Commons.showToastLongMessage(
											ctx,
											"Oops! Password non criptabile");
								} else {
									params.put(TaskParam.USER_PASSWORD,
											cryptedPasswd);
									register(params);
								}
							}
						})
				.setNegativeButton(getString(R.string.register_dialog_btn_negative), null)
				.create();

		dialog.show();

	}

	private void register(final HashMap<TaskParam, String> params) {

		// Success only shows a toast and stays on this screen; any move away is left to the user.
		final RegisterAsyncTask task = new RegisterAsyncTask(ctx) {

			@Override
			protected void onSuccess() {
				uiHandler.sendEmptyMessage(0);
				Commons.showToastLongMessage(ctx,
						getString(R.string.register_complete));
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
					jobj.put(Constants.JSONParameter.EMAIL.getName(),
							params.get(TaskParam.USER_EMAIL));
					jobj.put(Constants.JSONParameter.PASSWORD.getName(),
							params.get(TaskParam.USER_PASSWORD));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}

		};

		// On Honeycomb and later the thread pool is used, so the request isn't queued behind other
		// serial tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(RegisterAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		dlg.show();

	}

	/**
	 * Checks stop at the first failure, so the user sees only one toast. For example, a valid
	 * email with password "a" and repeat "b" shows key_pass_notsame. An empty password shows
	 * register_password_error even when the repeat also differs.
	 */
	private boolean validate() {
		boolean res = true;
		if (!Commons.isValidEmail(edEmail.getText())) {
			Commons.showToastLongMessage(ctx, getString(R.string.key_email_correct));
			res = false;
		} else if (edPassword.getText().length() < 1) {
			Commons.showToastLongMessage(ctx, getString(R.string.register_password_error));
			res = false;
		} else if (!edPasswordRe.getText().toString()
				.equals(edPassword.getText().toString())) {
			Commons.showToastLongMessage(ctx, getString(R.string.key_pass_notsame));
			res = false;
		}
		return res;
	}
}
