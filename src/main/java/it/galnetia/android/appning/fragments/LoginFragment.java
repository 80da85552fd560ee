/*
 * Drives the login screen: an email/password form and a Facebook button both end in a server login
 * task, whose success stores the user's email and fetches the user profile, then either opens the
 * main slide activity or moves to nickname selection. Password login first sends the password as
 * typed and, on failure, retries once with its MD5 hash through the useMd5Password flag. Facebook
 * login is gated by a terms flag in a private file, then either reuses an open session or clicks
 * the SDK LoginButton, whose status callback reads the Graph profile. On creation it also reuses
 * or requests a push registration ID, kept in a static field and sent with each login.
 */
package it.galnetia.android.appning.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.tasks.GetUserInfoAsyncTask;
import it.galnetia.android.appning.tasks.LoginAsyncTask;
import it.galnetia.android.appning.tasks.LoginFacebookAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class LoginFragment extends AbstractFragment implements View.OnClickListener {
    /**
     * Keys of the parameter maps built by prepareLogin and readUserProfile; the password path
     * fills only the USER_ keys, the Facebook path only the FACEBOOK_ keys, and each task's
     * getJSon reads just its own set.
     */
    private enum TaskParam {
        FACEBOOK_TOKEN, FACEBOOK_USER_ID, FACEBOOK_EMAIL, USER_EMAIL, USER_PASSWORD
    }
	
	//Declare Variables
	private TextView btRecuperaPW; 
	private EditText edPassword;
	private EditText edEmail;
	private ImageView btFacebookLogin;
	/**
	 * Not bound to onClick; prepareLoginFacebook clicks it through performClick, letting the SDK
	 * button run the login itself.
	 */
	private LoginButton btFacebook;
	private UiLifecycleHelper uiHelper;
	private TextView btRegistra;
	private TextView btAccedi;
	/**
	 * Starts false, so the first attempt sends the typed password; login's onFailure flips it to
	 * true for one retry with the hash and resets it to false after the second failure.
	 */
	private boolean useMd5Password;
	
	/**
	 * Push registration ID shared by every instance and by RegForPushTask; stays "" until a stored
	 * or freshly registered ID is found, and this value is what the login JSON sends as TOKEN and
	 * saveCurrentUser stores.
	 */
	private static String NOTIFICATION_REG_ID = "";
	/**
	 * Used as the SharedPreferences key of the version stored alongside the registration ID, not
	 * as a version number.
	 */
	private static final String PROPERTY_APP_VERSION = "1.0";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	SharedPreferences preferenze;
	Context context;
	GoogleCloudMessaging gcm;

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.logon_fragment, container, false);
    }

    /**
     * True when an active network exists and is connected or still connecting; with no active
     * network getActiveNetworkInfo yields null and the result is false.
     */
    private boolean isOnline(Activity act){
		
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

    @SuppressLint("HandlerLeak")
	@Override
	protected void initializeComponents(){

		edEmail = (EditText) ViewUtils.prepareObject(ctx,rootView,R.id.logon_email, true);
		edPassword = (EditText) ViewUtils.prepareObject(ctx,rootView,R.id.logon_password, true);
		btAccedi = (TextView) ViewUtils.prepareObject(ctx,rootView,R.id.btn_accedi, true);
		btRecuperaPW = (TextView) ViewUtils.prepareObject(ctx,rootView,R.id.btn_recupera_password, true);
		btRegistra = (TextView) ViewUtils.prepareObject(ctx,rootView,R.id.btn_registra, true);
		// Looked up directly rather than through prepareObject; setFragment below makes the SDK
		// start its login from this fragment, so the result comes back to this fragment's
		// onActivityResult.
		btFacebook = (LoginButton) rootView.findViewById(R.id.btn_facebook);
		btFacebookLogin = (ImageView) ViewUtils.prepareObject(ctx,rootView,R.id.btn_facebook_login, true);
		btFacebook.setFragment(this);
	    // Requests only the email read permission, which readUserProfile later tries to read from
	    // the Graph user.
	    btFacebook.setReadPermissions(Arrays.asList("email"));
	    hideActionBar();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        context = getActivity().getApplicationContext();
        // Push registration is attempted only when Play Services are usable; a stored ID that is
        // missing or saved under another app version yields "", and only then, and only while
        // online, a background registration starts.
        if (checkPlayServices()) {
	    	gcm = GoogleCloudMessaging.getInstance(getActivity());
	    	NOTIFICATION_REG_ID = getRegistrationId(context);
	    	if (NOTIFICATION_REG_ID.equals("")) {
	    		if (isOnline(getActivity())) {
	    			new RegForPushTask().execute();
	    		}
	    	}
        }
	    // callback is a field initialised at construction, so it already exists here; the helper
	    // must also see each lifecycle event forwarded below (resume, pause, destroy, saved state,
	    // activity result).
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	    
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    Session session = Session.getActiveSession();
	 
	    // An open session here only produces a warning; no Facebook login starts on resume.
	    if (session != null && session.isOpened()) {
	    	LogManager.warn("Session is not null! login fragment!");
	    }
	    uiHelper.onResume();
	    
	}
	
	@Override
    protected void loadData() {
		// Prefills the email with the one saved after the last successful login, or leaves it
		// empty when none was saved.
		edEmail.setText(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL, ""));
	}

    @Override
    protected void bindEvents() {
		btRecuperaPW.setOnClickListener(this);
		btRegistra.setOnClickListener(this);
		btAccedi.setOnClickListener(this);
		btFacebookLogin.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		// Dispatches by view id; ids not matched here go to the inherited handler.
		if (v.getId() == btRecuperaPW.getId())
		{
			recuperaPW();
		} 
		else if(v.getId() == btRegistra.getId()) 
		{
			registra();
		}
		else if(v.getId() == btAccedi.getId()) 
		{
			prepareLogin();
		}
		else if(v.getId() == btFacebookLogin.getId()) 
		{
			// Facebook login runs only after the terms flag is found; otherwise the dialog appears
			// and its accept button starts the same login.
			if(!checkTermsAndConditions())
			{
				showTermsAndConditions();
			}
			else
			{
				prepareLoginFacebook();
			}
		} 
		else
		{
			super.onClick(v);
		}
	}
	
	/**
	 * Shows the terms HTML from a string resource in a WebView with JavaScript enabled; back
	 * cannot dismiss the dialog, declining just closes it, and accepting writes the flag before
	 * proceeding to Facebook login.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showTermsAndConditions(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view =  inflater.inflate(R.layout.privacy_dialog, null);
		WebView webview = (WebView) view.findViewById(R.id.dialog_text);
		webview.getSettings().setJavaScriptEnabled(true);
		   
	    webview.loadDataWithBaseURL("",getString(R.string.register_dialog_html_text), "text/html", "UTF-8", null);
		AlertDialog dialog = new AlertDialog.Builder(ctx)
		.setView(view)
	    .setCancelable(false)
	    .setPositiveButton(getString(R.string.key_bt_accetta),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	saveTermsAndConditions();
	        	prepareLoginFacebook();
	        }
	    })
	    .setNegativeButton(getString(R.string.register_dialog_btn_negative), null)
	    .create();

		dialog.show();
	}
	
	/**
	 * True only when current_user.json parses as JSON whose "terms" value is "yes" in any letter
	 * case; a missing file, bad JSON or missing key is caught and printed, yielding false.
	 */
	private boolean checkTermsAndConditions(){
		try {
			FileInputStream in = getActivity().openFileInput("current_user.json");
		    InputStreamReader inputStreamReader = new InputStreamReader(in);
		    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		        sb.append(line);        
		    }
		    bufferedReader.close();
		    JSONObject json = new JSONObject(sb.toString());
		    System.out.println(json.getString("terms").toString());
		    if(json.getString("terms").toString().equalsIgnoreCase("yes"))
		    {
		    	return true;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	    
	}
	/**
	 * Overwrites current_user.json with just the terms flag, so any other keys previously in that
	 * file are lost; write errors are only printed.
	 */
	private void saveTermsAndConditions()
	{
		String mUserLoginJSON = "{\"terms\":\"yes\"}";
		mUserLoginJSON = mUserLoginJSON.replaceAll("\n", "\\n");
		try {
			FileOutputStream out = getActivity().openFileOutput("current_user.json", Context.MODE_PRIVATE);
			out.write(mUserLoginJSON.getBytes());
		    out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes email, password and push ID as one JSON object to appning_session.json, replacing
	 * earlier content; JSONObject.quote escapes each value, and write errors are only printed.
	 */
	private void saveCurrentUser(String mail, String passwd, String NotId)
	{
		String mUserLoginJSON = "{\"email\":" + JSONObject.quote(mail) + ",\"passwd\":" + JSONObject.quote(passwd) + ",\"not_id\":" + JSONObject.quote(NotId) + "}";
		mUserLoginJSON = mUserLoginJSON.replaceAll("\n", "\\n");
		try {
			FileOutputStream out = getActivity().openFileOutput("appning_session.json", Context.MODE_PRIVATE);
			out.write(mUserLoginJSON.getBytes());
		    out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    // The active session also receives the result, so the login started by the SDK button
	    // completes and fires callback.
	    Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@SuppressWarnings("deprecation")
	private void prepareLogin() {

		// On invalid input validate has already shown a toast and nothing is sent.
		if (validate()) {
			
			HashMap<TaskParam, String> params = new HashMap<TaskParam, String>();
			params.put(TaskParam.USER_EMAIL, edEmail.getText().toString());
			
			if(useMd5Password)
			{
				// The hashed form trims the typed password while the plain form below sends it
				// untrimmed: typing " abc " sends " abc " first, then on retry the MD5 of "abc".
				String cryptedPasswd = DataHelper.md5(edPassword.getText().toString().trim());
				if (cryptedPasswd != null) {
					params.put(TaskParam.USER_PASSWORD, cryptedPasswd);
				} else {
					// A null from DataHelper.md5 aborts with a toast; no task is started.
					Commons.showToastLongMessage(ctx, "Oops!");
					return;
				}
			}
			else
			{
				params.put(TaskParam.USER_PASSWORD, edPassword.getText().toString());
			}
			login(params);
		}
	}

	private void prepareLoginFacebook(){
		// An active session with a non-empty token goes straight to the profile request under the
		// progress dialog; otherwise the SDK button is clicked, and once its session opens
		// onSessionStateChange calls readUserProfile.
		Session lSession = Session.getActiveSession();
		if(lSession!=null && !lSession.getAccessToken().equals("")){
			LogManager.debug("Sono loggato");
			if(!dlg.isShowing()) {
        		dlg.show();
        	}
			readUserProfile(lSession);
		}else{
			LogManager.debug("Non sono loggato, quindi mi loggo");
			btFacebook.performClick();
		}
	}
	
	/**
	 * Sends an asynchronous Graph "me" request; for a non-null user it collects the session token,
	 * the email and the user id and starts loginFacebook, while a null user only logs.
	 */
	private void readUserProfile(final Session session){
		Request request= Request.newMeRequest(session, 
	        new Request.GraphUserCallback() {
	          @Override
	          public void onCompleted(GraphUser user,Response response) {
	            if(user != null){
	              LogManager.warn(user.toString());	
	              LogManager.debug("Logged in...");
	              LogManager.debug("user fname:"+user.getFirstName());
	              LogManager.debug("user lname:"+user.getLastName());
	              LogManager.debug("user id:"+user.getId());
	              LogManager.debug("Response: " + response.toString());
	              LogManager.debug("user username:"+user.getUsername());
	              LogManager.debug("user email:"+user.asMap().get("email"));
	              
	              HashMap<TaskParam, String> params = new HashMap<TaskParam, String>();
	              
	              params.put(TaskParam.FACEBOOK_TOKEN, session.getAccessToken());
	              
	              if(user.getProperty("email")!=null)
	              {
	            	  params.put(TaskParam.FACEBOOK_EMAIL, user.getProperty("email").toString());
	              }
	              else
	              {
	            	  // Example: a user who did not share an email is sent with FACEBOOK_EMAIL
	            	  // equal to their Facebook id, which onSuccess then saves as
	            	  // CURRENT_USER_EMAIL.
	            	  params.put(TaskParam.FACEBOOK_EMAIL, user.getId());
	              }
	              params.put(TaskParam.FACEBOOK_USER_ID, user.getId());
	              loginFacebook(params);
	              
	            }else{
	              LogManager.debug("-Logged out...");
	            }
	          }
	        }); 
		Request.executeBatchAsync(request);
	}
	
	/**
	 * Success stores the session file and the email preference before calling getUserInfo, which
	 * reads that preference, so this order must be kept.
	 */
	private void login(final HashMap<TaskParam, String> params) {
		
		LoginAsyncTask task = new LoginAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
            	uiHandler.sendEmptyMessage(0);
            	// the session keeps the md5 form only, which the server also takes
            	saveCurrentUser(params.get(TaskParam.USER_EMAIL), useMd5Password ? params.get(TaskParam.USER_PASSWORD) : DataHelper.md5(params.get(TaskParam.USER_PASSWORD)), NOTIFICATION_REG_ID);
            	
            	Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_EMAIL,
                        params.get(TaskParam.USER_EMAIL));
            	
            	getUserInfo();
            	
            }

            @Override
            protected void onFailure(String msg) {
            	
            	// The first failure with the plain password reruns prepareLogin, which revalidates
            	// the fields and hashes their current text, so a wrong password costs two
            	// requests.
            	if(!useMd5Password)
            	{
            		useMd5Password = true;
            		prepareLogin();
            	}
            	else
            	{
            		useMd5Password = false; // the next attempt starts again from the password as typed
            		uiHandler.sendEmptyMessage(0);
                	Commons.showToastLongMessage(ctx, msg);
            	}
            }

            @Override
            protected JSONObject getJSon() {

            	JSONObject jobj = new JSONObject();
            	
                try {
					jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
					jobj.put(Constants.JSONParameter.EMAIL.getName(), params.get(TaskParam.USER_EMAIL));
					jobj.put(Constants.JSONParameter.PASSWORD.getName(), params.get(TaskParam.USER_PASSWORD));
					// May still be "" when push registration has not finished or failed.
					jobj.put(Constants.JSONParameter.TOKEN.getName(), NOTIFICATION_REG_ID);
				} catch (JSONException e) {
					e.printStackTrace();
				}

                return jobj;
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
        // thread pool is chosen explicitly; older versions already run execute() on a pool.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(LoginAsyncTask.THREAD_POOL_EXECUTOR);  
        } else {
            task.execute();
        }
        // The progress dialog opens after the task is started, and only if an earlier step has not
        // already shown it.
        if(!dlg.isShowing()) {
    		dlg.show();
    	}
	}
	
	/**
	 * Unlike login, success saves only the email preference and no session file, and failure never
	 * retries.
	 */
	private void loginFacebook(final HashMap<TaskParam, String> params) {
		
		LoginFacebookAsyncTask task = new LoginFacebookAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
            	Preferences.savePreferences(ctx, Preferences.Preference.CURRENT_USER_EMAIL,
                        params.get(TaskParam.FACEBOOK_EMAIL));
            	getUserInfo();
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
					jobj.put(Constants.JSONParameter.EMAIL.getName(), params.get(TaskParam.FACEBOOK_EMAIL));
					jobj.put(Constants.JSONParameter.ID_FB.getName(), params.get(TaskParam.FACEBOOK_USER_ID));
					// The birth date comes from the saved preference and is converted by
					// Commons.formatDateForServer.
					jobj.put(Constants.JSONParameter.B_DATE.getName(), Commons.formatDateForServer(Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_DATA_NASCITA)));
					jobj.put(Constants.JSONParameter.TOKEN.getName(), NOTIFICATION_REG_ID);
				} catch (JSONException e) {
					e.printStackTrace();
				}

                return jobj;
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(LoginFacebookAsyncTask.THREAD_POOL_EXECUTOR);  
        } else {
            task.execute();
        }
        if(!dlg.isShowing()) {
    		dlg.show();
    	}
	}
	
	
	/**
	 * Checks the email first, then that the password is non-empty; only the first failing check
	 * shows a toast, and a password of only spaces passes.
	 */
	private boolean validate() {

		boolean res = true;
		
		if (!Commons.isValidEmail(edEmail.getText())) {
			Commons.showToastLongMessage(ctx, getString(R.string.key_email_correct));
			res = false;
		} else if (edPassword.getText().length() < 1) {
			Commons.showToastLongMessage(ctx, getString(R.string.logon_password_error));
			res = false;
		} 
		return res;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	/**
	 * Besides saving helper state, casts ctx to MainActivity, so this fragment assumes that
	 * activity as its host.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    ((MainActivity) ctx).setFragmentState(this);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Like registra, pushes a fresh fragment into content_frame with an empty bundle.
	 */
	private void recuperaPW(){
		
		Bundle mybundle = new Bundle();
		callNextFragment(new RetrievePasswordFragment(), mybundle, R.id.content_frame, true);
	}
	
	private void registra(){
		
		Bundle mybundle = new Bundle();
		callNextFragment(new RegisterFragment(), mybundle, R.id.content_frame, true);
	}
	
	/**
	 * Both login paths end here; the request body carries the email saved in CURRENT_USER_EMAIL,
	 * and success picks between startApplication and chooseNickname by the stored nickname.
	 */
	private void getUserInfo() {
		
		GetUserInfoAsyncTask task = new GetUserInfoAsyncTask(ctx) {

            @Override
            protected void onSuccess() {
                uiHandler.sendEmptyMessage(0);
                if (!Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_NICKNAME).equals("")) {
                	// l'utente ha un nickname quindi può accedere
                	startApplication();
                } else {
                	// l'utente non ha un nickname quindi deve sceglierne uno
                	chooseNickname();
                }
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
				} catch (JSONException e) {
					e.printStackTrace();
				}
                return jobj;
            }
		};

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(GetUserInfoAsyncTask.THREAD_POOL_EXECUTOR);  
        } else {
            task.execute();
        }
        if(!dlg.isShowing()) {
    		dlg.show();
    	}   
	}
	
	/**
	 * Dismiss failures are printed and ignored so the switch still happens; the new activity
	 * starts with FLAG_ACTIVITY_NEW_TASK and the host activity is finished, so back does not
	 * return to login.
	 */
	private void startApplication() {

		try {
			dlg.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
        Intent i = new Intent(ctx, AppningSlideMainActivity.class);
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(i);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void chooseNickname() {
		
		Bundle mybundle = new Bundle();
		// Passes false as the last argument where the other navigations in this class pass true.
		callNextFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.ChooseNicknameFragment), mybundle,
				R.id.content_frame, false);		
	}
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};

	/**
	 * A session opened through the SDK button continues into readUserProfile here; a closed state
	 * only logs.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	    	LogManager.debug("Session: " + session);
			LogManager.debug("SessionState: " + state);
			LogManager.debug("Logged in... ");
			readUserProfile(session);
	    } else if (state.isClosed()) {
	    	LogManager.debug("Logged out...");
	    }
	}
	
	
	/**
	 * True only on SUCCESS; for a user-recoverable error it also shows the Play Services
	 * resolution dialog with request code 9000 and still returns false.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
	                PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Returns "" when no ID is stored or the stored version differs from the current versionCode;
	 * with no stored version the default Integer.MIN_VALUE cannot match a positive versionCode, so
	 * such an ID is not reused.
	 */
	private String getRegistrationId(Context context) {
	    String registrationId = preferenze.getString(PROPERTY_REG_ID, "");
	    if (registrationId.equals("")) {
	        return "";
	    }
	    // verify the app version for upgrade
	    int registeredVersion = preferenze.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        return "";
	    }
	    return registrationId;
	}
	/**
	 * Reads the versionCode of this app's own package; a failed lookup becomes an unchecked
	 * exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Registers with GCM off the main thread using the sender ID from the google_code_id resource;
	 * gcm is created lazily when onCreate did not create it.
	 */
	private class RegForPushTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {

				try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				NOTIFICATION_REG_ID = gcm.register(context.getResources().getString(R.string.google_code_id));
				LogManager.debug("Device registered, registration ID=" + NOTIFICATION_REG_ID);
				} catch (IOException ex) {
					LogManager.error("Error :", ex);
				}
				return NOTIFICATION_REG_ID;
		}
		
		@Override
        protected void onPostExecute(String result) {
			// Runs on the main thread, writes the result into the static field again and sends the
			// empty message to the inherited uiHandler, as the other finished tasks in this class
			// do.
			uiHandler.sendEmptyMessage(0);
			NOTIFICATION_REG_ID = result;
			LogManager.warn(NOTIFICATION_REG_ID);
	           super.onPostExecute(result);
	     }
		
	}
	
}
