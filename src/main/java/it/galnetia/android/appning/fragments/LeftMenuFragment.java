/*
 * Shows the side menu's eleven entries and opens the screen for each one through the host
 * AppningSlideMainActivity's switchContent. The static BUTTON_SELECTED records the current
 * section, so tapping the open entry only toggles the menu. Entries 2 and 4 check the premium flag
 * in preferences: premium users get the feature, others get the premium screen with a message.
 * Entry 11 runs a logout task that, on success, closes the Facebook session, deletes the stored
 * session file and restarts MainActivity. The icons of entries 2 and 4 are redrawn both on resume
 * and each time the menu opens.
 */
package it.galnetia.android.appning.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.AppningSlideMainActivity;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.tasks.SetLogoutAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftMenuFragment extends AbstractFragment implements View.OnClickListener {
	
	/**
	 * btMenuN holds entry N of the layout; the number N is the value BUTTON_SELECTED takes for
	 * that entry.
	 */
	private TextView btMenu1, btMenu2, btMenu3, btMenu4, btMenu5,
		btMenu6, btMenu7, btMenu8, btMenu9, btMenu10, btMenu11;
	
	private enum TaskParam { 
		FACEBOOK_TOKEN,
		FACEBOOK_USER_ID,
		FACEBOOK_EMAIL,
		USER_EMAIL,
		USER_PASSWORD
	}



	/**
	 * Static, so it is shared by every instance. It holds the number of the section now shown, set
	 * back to 1 (check-in people, the first screen) each time the menu is built. A click on the
	 * entry already selected falls through to the final else, which only toggles the menu.
	 */
	protected static int BUTTON_SELECTED = 1;
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		// Inflated without attaching; the container only supplies layout parameters, and the base
		// class receives the view as the root.
		View v = inflater.inflate(R.layout.menu_fragment, container, false);
		return v;
	}

	/**
	 * Casts the host to AppningSlideMainActivity, so hosting this fragment anywhere else throws
	 * ClassCastException. It then registers onOpen so the icons refresh each time the menu slides
	 * open.
	 */
	@Override
	protected void initializeComponents() {
		
		((AppningSlideMainActivity)getActivity()).getSlidingMenu().setOnOpenListener(onOpen);
		BUTTON_SELECTED = 1;
						
		this.btMenu1 =(TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_1, true);
		this.btMenu2= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_2, true);
		this.btMenu3= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_3, true);
		this.btMenu4= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_4, true);
		this.btMenu5= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_5, true);
		this.btMenu6= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_6, true);
		this.btMenu7= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_7, true);
		this.btMenu8= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_8, true);
		this.btMenu9= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_9, true);
		this.btMenu10= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_10, true);
		this.btMenu11= (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.left_menu_button_11, true);
		
		
	}

	@Override
	protected void loadData() {
		
	}

	/**
	 * Redraws on every resume, so a premium change made on another screen shows when the user
	 * comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogManager.error("LeftMenuFragment.onResume()");
		redrawMenuIcons();
	}
	/**
	 * Reads the premium flag fresh on each call and sets only the left drawable of entries 2 and
	 * 4, with the premium or plain icon.
	 */
	private void redrawMenuIcons() {
		if(Preferences.readBooleanPreference(ctx, Preferences.Preference.CURRENT_USER_IS_PREMIUM)) {
			btMenu2.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_cercaperlocale_premium ), null, null, null);
			btMenu4.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_bomba_premium), null, null, null);
		} else {
			btMenu2.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_cercaperlocale), null, null, null);
			btMenu4.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_bomba), null, null, null);
		}
	}

	@Override
	protected void bindEvents() {
		this.btMenu1.setOnClickListener(this);
		this.btMenu2.setOnClickListener(this);
		this.btMenu3.setOnClickListener(this);
		this.btMenu4.setOnClickListener(this);
		this.btMenu5.setOnClickListener(this);
		this.btMenu6.setOnClickListener(this);
		this.btMenu7.setOnClickListener(this);
		this.btMenu8.setOnClickListener(this);
		this.btMenu9.setOnClickListener(this);
		this.btMenu10.setOnClickListener(this);
		this.btMenu11.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		
		// A branch fires only when the id matches and that entry is not already selected. For
		// example, with BUTTON_SELECTED at 5, a tap on btMenu5 fails every test and ends in the
		// final else, which just toggles the menu.
		if(v.getId() == btMenu1.getId() && BUTTON_SELECTED != 1) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.CheckInPeopleFragment));
			BUTTON_SELECTED = 1;
		} else if(v.getId() == btMenu2.getId() && BUTTON_SELECTED != 2) {
			// A non-premium user is sent to the premium screen, and BUTTON_SELECTED becomes 8.
			// Tapping entry 2 again therefore reopens the premium screen, while tapping entry 8
			// only toggles.
			if(Preferences.readBooleanPreference(ctx, Preferences.Preference.CURRENT_USER_IS_PREMIUM)){
				this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.CheckInPlacesFragment));
				BUTTON_SELECTED = 2;
			} else {
				AbstractFragment f = FragmentFactory.newFragment(FragmentFactory.FragmentSet.PremiumFragment);
				Bundle args = new Bundle();
				// The message is stored under the enum constant's name as the key; the premium
				// screen gets it through these arguments.
				args.putString(Constants.IntentExtras.PREMIUM_EXCEPTION_MESSAGE.name(), getString(R.string.key_non_puoi_cercare_locale));
				this.openFragment(f);
				f.setArguments(args);
				BUTTON_SELECTED = 8;
			}
			
		} else if(v.getId()==btMenu3.getId() && BUTTON_SELECTED != 3) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.ProfiloUtenteEditFragment));
			BUTTON_SELECTED = 3;
		} else if(v.getId()==btMenu4.getId() && BUTTON_SELECTED != 4) {
			if(Preferences.readBooleanPreference(ctx, Preferences.Preference.CURRENT_USER_IS_PREMIUM)){
				this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.DropBombFragment));
				BUTTON_SELECTED = 4;
			} 
			else {
				AbstractFragment f = (FragmentFactory.newFragment(FragmentFactory.FragmentSet.PremiumFragment));
				
				Bundle args = new Bundle();
				args.putString(Constants.IntentExtras.PREMIUM_EXCEPTION_MESSAGE.name(), getString(R.string.key_non_puoi_lanciare_bombe));
				this.openFragment(f);
				f.setArguments(args);
				BUTTON_SELECTED = 8;
			}
		} else if(v.getId()==btMenu5.getId() && BUTTON_SELECTED != 5) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.FavouriteUsersFragment));
			BUTTON_SELECTED = 5;
		} else if(v.getId()==btMenu6.getId() && BUTTON_SELECTED != 6) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.InviteUsersFragment));
			BUTTON_SELECTED = 6;
		} else if(v.getId()==btMenu7.getId() && BUTTON_SELECTED != 7) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.BlockedUsersFragment));
			BUTTON_SELECTED = 7;
		} else if(v.getId()==btMenu8.getId() && BUTTON_SELECTED != 8) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.PremiumFragment));
			BUTTON_SELECTED = 8;
		} else if(v.getId()==btMenu9.getId() && BUTTON_SELECTED != 9) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.SettingsFragment));
			BUTTON_SELECTED = 9;
		} else if(v.getId()==btMenu10.getId() && BUTTON_SELECTED != 10) {
			this.openFragment(FragmentFactory.newFragment(FragmentFactory.FragmentSet.CreditsFragment));
			BUTTON_SELECTED = 10;
		} else if(v.getId()==btMenu11.getId() && BUTTON_SELECTED != 11) {
			// Stored in a field before the task starts, because getJSon runs later on the task and
			// reads it from there.
			email =	Preferences.readStringPreference(ctx, Preferences.Preference.CURRENT_USER_EMAIL);
			// While the logout runs, a second tap only toggles the menu.
			BUTTON_SELECTED = 11;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				newLogoutTask().execute();
			else
				newLogoutTask().execute();
			
		} else {
			((AppningSlideMainActivity)getActivity()).toggle();
			// Reached for the entry already selected and for any view that is not a menu entry;
			// the menu closes or opens, and the base class then handles the click.
			super.onClick(v);
		}
		
		
	}
	
	/**
	 * Each entry creates a new fragment from FragmentFactory and hands it to the host, which swaps
	 * the main content.
	 */
	private void openFragment(AbstractFragment f) {
		AppningSlideMainActivity app = ((AppningSlideMainActivity)getActivity());
		app.switchContent(f);
				
	}
	
	/**
	 * Empty until the logout entry is tapped; the logout task's JSON reads it.
	 */
	String email = ""; 
	/** A new task for each logout: a task runs only once, and a failed logout may be tried again. */
	SetLogoutAsyncTask newLogoutTask() { return new SetLogoutAsyncTask(ctx) {
		
		@Override
		protected void onSuccess() {
			
			// Clearing the token information, not only closing, keeps the next start from reusing
			// the cached Facebook login.
			if (Session.getActiveSession() != null)
				Session.getActiveSession().closeAndClearTokenInformation();
				
			
			// drop the locally stored session file
			File jsSession = getActivity().getBaseContext()
					.getFileStreamPath("appning_session.json");
			// The file may not exist, for example after a login that never wrote it, so deletion
			// is attempted only when it is present.
			if (jsSession.exists())
				jsSession.delete();
			
			Preferences.savePreferences(getActivity().getBaseContext(),
					Preferences.Preference.CURRENT_USER_NICKNAME_TO_CHANGE,
					"tochange_23");
			
			// CLEAR_TOP removes activities above an existing MainActivity, and finishing this
			// activity keeps Back from returning to the logged-in menu.
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle b = new Bundle();
			b.putString(Constants.IntentExtras.CALLER.name(), LeftMenuFragment.class.getName());
			intent.putExtras(b);
			startActivity(intent);
			getActivity().finish();		
		}
		
		// A failed logout shows its message and leaves the user on the current screen, where the
		// logout entry works again.
		@Override
		protected void onFailure(String msg) {
			Commons.showToastLongMessage(ctx, msg);
			// -1 matches no entry, so every entry counts as unselected, and even the screen now
			// shown can be reopened from the menu.
			BUTTON_SELECTED = -1;
		}
		
		@Override
		protected JSONObject getJSon() {
			// Sends the fixed language "it" and the email captured at click time. A JSONException
			// is only printed, so the object may lack a field.
			JSONObject jobj = new JSONObject();
			try {
				jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
				jobj.put(Constants.JSONParameter.EMAIL.getName(), email);
			} catch (JSONException exc) {
				exc.printStackTrace();
			}
			// Logs the whole payload, including the user's email, at warn level.
			LogManager.warn("Sto per inviare " + jobj.toString());
			return jobj;
		}
	}; }
	/**
	 * A field initializer, so it already exists when initializeComponents registers it. It redraws
	 * the icons on every opening, because opening the menu does not trigger onResume.
	 */
	SlidingMenu.OnOpenListener onOpen = new SlidingMenu.OnOpenListener() {
		
		@Override
		public void onOpen() {
			LogManager.error("LeftMenuFragment.onOpen()");
			redrawMenuIcons();
		}
	};
}
