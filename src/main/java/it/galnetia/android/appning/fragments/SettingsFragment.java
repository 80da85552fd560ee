/*
 * Shows and edits the search settings: a distance radius on a seek bar, which gender to look for,
 * which gender is interested, and an age range picked in a dialog. loadData reads the stored
 * preferences into one shared Settings object and reflects it in the views. Every user change then
 * writes both that in-memory Settings and the matching preference at once, so there is no separate
 * save step. The click, touch and seek-bar handlers all write to settings, so they need loadData
 * to have run before any user input reaches them.
 */
package it.galnetia.android.appning.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.listeners.RightDrawableOnTouchListener;
import it.galnetia.android.appning.models.People.Interests;
import it.galnetia.android.appning.models.Settings;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;
import it.galnetia.android.appning.utils.TypefaceManager;
import it.galnetia.android.appning.utils.ViewUtils;

import java.util.Arrays;

public class SettingsFragment extends AbstractFragment implements View.OnClickListener {

	private SeekBar sbRadius;
	private TextView bnSeek1,bnSeek2,bnSeek3;
	private TextView bnInterested1,bnInterested2,bnInterested3;
	private TextView txSeekTitle;
	private TextView txInterestedTitle;
	private TextView txAgeRangeVal;
	private TextView txAgeRangeTitle;
	private TextView txRadiusVal1,txRadiusVal2,txRadiusVal3,txRadiusVal4,txRadiusVal5,txRadiusTitle;
	/**
	 * In-memory copy of the stored settings, created in loadData and updated by every handler so
	 * that reopening the age dialog preselects the latest values.
	 */
	private Settings settings;
	
	/**
	 * Localized words cached in onAttach and joined with the ages as from + " " + ageFrom + " " +
	 * to + " " + ageTo + " " + years; with ages 18 and 35 this reads from-word, 18, to-word, 35,
	 * years-word.
	 */
	private String from,to,years;
	
	@Override
    public void onAttach(Activity activity) {
		Resources res = getActivity().getResources();
		from = res.getString(R.string.key_impostazioni_da);
		to = res.getString(R.string.key_impostazioni_a);
		years = res.getString(R.string.key_impostazioni_anni);
		super.onAttach(activity);
	}
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.settings_fragment, container,false);
	}

	@Override
	protected void initializeComponents() {
		txRadiusTitle = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_impostazioni_distanza, true);
		sbRadius = (SeekBar) ViewUtils.prepareObject(ctx, rootView, R.id.settings_distance_radius, true);
		txRadiusVal1 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_distance_radius_val1, true);
		txRadiusVal2 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_distance_radius_val2, true);
		txRadiusVal3 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_distance_radius_val3, true);
		txRadiusVal4 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_distance_radius_val4, true);
		txRadiusVal5 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_distance_radius_val5, true);
		
		txSeekTitle = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_impostazioni_mostra, true);
		bnSeek1 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_seek_val1, true);
		bnSeek2 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_seek_val2, true);
		bnSeek3 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_seek_val3, true);
		
		txInterestedTitle = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_impostazioni_interessi, true);
		bnInterested1 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_interested_val1, true);
		bnInterested2 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_interested_val2, true);
		bnInterested3 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_interested_val3, true);

		txAgeRangeTitle = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.key_impostazioni_eta, true);
		txAgeRangeVal = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.settings_age_range_val, true);
		
		// Only the third "show" option gets the bold text face here; the other options keep the
		// face from their layout or ViewUtils.
		bnSeek3.setTypeface(TypefaceManager.getTypeface(ctx, TypefaceManager.FontType.FONT_TEXT),Typeface.BOLD);

		setActionBar(getString(R.string.key_int_3));
	}

	@Override
	protected void loadData() {
		settings = loadSettings();
		fillSettings(settings);
	}

	@Override
	protected void bindEvents() {
		bnSeek1.setOnClickListener(this);
		bnSeek2.setOnClickListener(this);
		bnSeek3.setOnClickListener(this);
		bnInterested1.setOnClickListener(this);
		bnInterested2.setOnClickListener(this);
		bnInterested3.setOnClickListener(this);

		// A tap on the right-hand drawable of the age label opens a dialog with two spinners for
		// the start and end age; taps on the text itself do nothing.
		txAgeRangeVal.setOnTouchListener(new RightDrawableOnTouchListener(txAgeRangeVal) {
	        @Override
	        public boolean onDrawableTouch(final MotionEvent event) {
	        	View v =  getActivity().getLayoutInflater().inflate(R.layout.age_range_dialog, null);
	        	    	    	
	            final Spinner spStart = (Spinner) ViewUtils.prepareObject(ctx, v, R.id.age_range_spinner_start, true);
	            final Spinner spEnd = (Spinner) ViewUtils.prepareObject(ctx, v, R.id.age_range_spinner_end, true);
	            // Spinner list values
	            String[] values = getResources().getStringArray(R.array.ageSpinnerItems);
	            // Index in spinner lists
	            int idx_start = Arrays.asList(values).indexOf(String.valueOf(settings.getAgeFrom()));
	            int idx_end = Arrays.asList(values).indexOf(String.valueOf(settings.getAgeTo()));
	            LogManager.debug("Start: "+idx_start+" End: "+idx_end);
	            // Set initial selections
		    	spStart.setSelection(idx_start);
		    	spEnd.setSelection(idx_end);
	            
	            // Both buttons get empty handlers here, so each simply closes the dialog. complete
	            // then replaces the positive button's listener; it has to run after show(),
	            // because AlertDialog.getButton gives a button only once the dialog has been
	            // created.
	            final AlertDialog d = new AlertDialog.Builder(ctx)
	        	.setTitle(getString(R.string.key_impostazioni_eta))
	        	.setView(v)
	        	.setPositiveButton(getString(R.string.ottimo), new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int whichButton) {
	        	    	
	        	    }
	        	}).setNegativeButton(getString(R.string.key_cercacitta_bt_chiudi), new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int whichButton) {

	        	    }
	        	}).show();
	         
            // The negative button keeps its default behaviour and closes the dialog without saving
            // anything.
            complete(d, spStart, spEnd);
	            
	            return false;
	        }

	        @Override
	        public boolean onTextTouch(MotionEvent event) {
	            return false;
	        }
	        

	        // Replaces the positive button handler so the dialog stays open on invalid ranges
	        private void complete(final AlertDialog d, final Spinner spStart, final Spinner spEnd) {
	            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
	            b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                // Spinner items are parsed back as ints, so every entry in the age array has
	                // to be plain decimal text.
	                int from = Integer.parseInt(spStart.getSelectedItem().toString());
	                int to = Integer.parseInt(spEnd.getSelectedItem().toString());
	            	// Equal ages pass this check, so 30 to 30 is saved; 40 to 30 only shows a
	            	// toast, and because dismiss is not called the dialog stays open for another
	            	// choice.
	            	if(to < from){
	            		// Alert (to) menore di (from)
	            		Commons.showToastLongMessage(ctx, getString(R.string.age_dialog_spinner_mismatch_error));
	            	}
	                else{
	                	// salvo i valori sulle preferences	            	
	                	txAgeRangeVal.setText(SettingsFragment.this.from+" "+from+" "+SettingsFragment.this.to+" "+to+" "+SettingsFragment.this.years);
		                // Preferences and the in-memory settings both get the new ages, so reopening
		                // the dialog on this screen preselects them.
		                Preferences.savePreferences(ctx,  Preference.SETTINGS_SEARCH_AGE_START, from);
		                Preferences.savePreferences(ctx,  Preference.SETTINGS_SEARCH_AGE_END, to);
		                settings.setAgeFrom(from);
		                settings.setAgeTo(to);
		                // chiudo il dialog
		                d.dismiss();
	                }
	            		
	                }
	            });
	        }
	    });
		

		// Radius changes are saved on every progress step, including each step of a drag. fromUser
		// is not checked, so a setProgress made from code also updates settings and preferences.
		sbRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				settings.setRadius(progress);
				Preferences.savePreferences(ctx, Preference.SETTINGS_RADIUS_KEY, progress);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == bnSeek1.getId()) {
			if (!v.isSelected()) {
				// Inside this branch v is unselected, so this line always selects it.
				v.setSelected(!v.isSelected() ? true : false);
				bnSeek2.setSelected(false);
				bnSeek3.setSelected(false);
				settings.setLookFor(Interests.M);
				Preferences.savePreferences(ctx, Preference.SETTINGS_LOOK_FOR_KEY,Interests.M.name());
			}
		} else if (v.getId() == bnSeek2.getId()) {
			if (!v.isSelected()) {
				v.setSelected(!v.isSelected() ? true : false);
				bnSeek1.setSelected(false);
				bnSeek3.setSelected(false);
				settings.setLookFor(Interests.F);
				Preferences.savePreferences(ctx, Preference.SETTINGS_LOOK_FOR_KEY,Interests.F.name());
			}
		}else if (v.getId() == bnSeek3.getId()) {
			if (!v.isSelected()) {
				v.setSelected(!v.isSelected() ? true : false);
				bnSeek1.setSelected(false);
				bnSeek2.setSelected(false);
				settings.setLookFor(Interests.E);
				Preferences.savePreferences(ctx, Preference.SETTINGS_LOOK_FOR_KEY,Interests.E.name());
			}
		}else if (v.getId() == bnInterested1.getId()) {
			if (!v.isSelected()) {
				v.setSelected(!v.isSelected() ? true : false);
				bnInterested2.setSelected(false);
				bnInterested3.setSelected(false);
				settings.setInterestedIn(Interests.M);
				Preferences.savePreferences(ctx, Preference.SETTINGS_INTERESTED_IN_KEY,Interests.M.name());
			}
		}else if (v.getId() == bnInterested2.getId()) {
			if (!v.isSelected()) {
				v.setSelected(!v.isSelected() ? true : false);
				bnInterested1.setSelected(false);
				bnInterested3.setSelected(false);
				settings.setInterestedIn(Interests.F);
				Preferences.savePreferences(ctx, Preference.SETTINGS_INTERESTED_IN_KEY,Interests.F.name());
				}
		}else if (v.getId() == bnInterested3.getId()) {
			if (!v.isSelected()) {
				v.setSelected(!v.isSelected() ? true : false);
				bnInterested1.setSelected(false);
				bnInterested2.setSelected(false);
				settings.setInterestedIn(Interests.E);
				Preferences.savePreferences(ctx, Preference.SETTINGS_INTERESTED_IN_KEY,Interests.E.name());
				}
		}else
			super.onClick(v);
	
	}
	
	/**
	 * Both gender choices default to E. A stored string must be an exact Interests constant name,
	 * or valueOf throws IllegalArgumentException. The age bounds fall back to the Constants
	 * defaults, while the radius uses readIntPreference's own default.
	 */
	private Settings loadSettings(){
		Settings ret = new Settings();
		ret.setRadius(Preferences.readIntPreference(ctx, Preference.SETTINGS_RADIUS_KEY));
		ret.setLookFor(Interests.valueOf(Preferences.readStringPreference(ctx, Preference.SETTINGS_LOOK_FOR_KEY, Interests.E.name())));
		ret.setInterestedIn(Interests.valueOf(Preferences.readStringPreference(ctx, Preference.SETTINGS_INTERESTED_IN_KEY, Interests.E.name())));
		ret.setAgeFrom(Preferences.readIntPreference(ctx, Preference.SETTINGS_SEARCH_AGE_START,Constants.DEFAULT_AGE_START));
		ret.setAgeTo(Preferences.readIntPreference(ctx, Preference.SETTINGS_SEARCH_AGE_END,Constants.DEFAULT_AGE_END));
		return ret;
	}
	
	/**
	 * Uses the same button-to-enum mapping as onClick, but it only ever selects and never clears,
	 * so it assumes every option starts unselected.
	 */
	private void fillSettings(Settings val){
		sbRadius.setProgress(val.getRadius());
		switch (val.getLookFor()) {
		case E:
			bnSeek3.setSelected(true);
			break;
		case F:
			bnSeek2.setSelected(true);
			break;
		case M:
			bnSeek1.setSelected(true);
			break;
		}
		
		switch (val.getInterestedIn()) {
		case E:
			bnInterested3.setSelected(true);
			break;
		case F:
			bnInterested2.setSelected(true);
			break;
		case M:
			bnInterested1.setSelected(true);
			break;
		}
		// Builds the label in the same format as the dialog's save path, so the text looks the
		// same after loading and after editing.
		txAgeRangeVal.setText(from+" "+val.getAgeFrom()+" "+to+" "+val.getAgeTo()+" "+years);
	}

}
