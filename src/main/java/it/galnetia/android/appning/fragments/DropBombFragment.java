/*
 * Lets the user write a short text and send it as a "bomb" around their stored location, with a
 * radius picked on a five-step SeekBar and previewed on an embedded Google map. The map, views and
 * SeekBar are wired up by the AbstractFragment hooks initializeComponents, loadData and
 * bindEvents. Every SeekBar move redraws the circle and recentres the camera. A click on the send
 * button checks the text and the stored coordinates, then builds a JSON request in a background
 * SetLanciaBombaAsyncTask. The radius table appears twice, once in drawCircle and once in
 * getRadiusFromProgress, and the two must stay equal.
 */
package it.galnetia.android.appning.fragments;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.tasks.SetLanciaBombaAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DropBombFragment extends AbstractFragment implements View.OnClickListener {

	private TextView txRadiusVal1;
	private SeekBar sbRadius;
	private TextView txRadiusVal5;
	private TextView btBombSend;
	private EditText etBombText;
	/**
	 * Child map fragment found in the inflated layout. It is kept so onDestroyView can remove it.
	 */
	private SupportMapFragment smf;
	/**
	 * Null when getMap cannot supply a map; drawCircle then does nothing.
	 */
	private GoogleMap mMap;
	/**
	 * Options of the circle drawn last; each redraw replaces them.
	 */
	private CircleOptions circleOptions;
	
	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.drop_bomb_fragment, container, false);
		return rootView;
	}

	@Override
	protected void initializeComponents() {
		this.smf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.bomb_map);
		// Every later map call checks mMap for null, because getMap can return null.
		this.mMap = smf.getMap();
		this.btBombSend = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.drop_bomb_send, false);
		this.txRadiusVal1 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.c500m, true);
		this.txRadiusVal5 = (TextView) ViewUtils.prepareObject(ctx, rootView, R.id.drop_bomb_distance_radius_val5, true);
		this.etBombText = (EditText) ViewUtils.prepareObject(ctx, rootView, R.id.drop_bomb_text, false);
		this.sbRadius = (SeekBar) ViewUtils.prepareObject(ctx, rootView, R.id.drop_bomb_distance_radius, true);
		View zoomControls = null;
		if (null != zoomControls && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			// ZoomControl è figlio di un RelativeLayout
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			params.setMargins(margin, margin, margin, margin);
		} else if (mMap != null) {
			// The else branch always runs here because zoomControls is null; this bottom padding
			// of 80 is what applies. getMap is null when the map cannot be shown (no Google Play
			// services).
			mMap.setPadding(0, 0, 0, 80);
		}
		setActionBar("Lancia Bomba");
	}

	@Override
	protected void loadData() {
		// Draws the first radius step (500 m) before the user touches the SeekBar.
		drawCircle(0);
	}

	@Override
	protected void bindEvents() {
		btBombSend.setOnClickListener(this);
		sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each change, from the user or from code, clears the map and draws the circle
				// again.
				drawCircle(progress);
			}
		});
	}
	
	private void drawCircle(int progress) {
		if (mMap == null)
			return;
		// Clearing first leaves only one circle on the map instead of one per SeekBar step.
		mMap.clear();
		// Without a stored location both coordinates fall back to -1, so the circle is drawn at
		// (-1, -1).
		final double longitude = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LONGITUDE, -1);
		final double latitude = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LATITUDE, -1);
		int drawedRadius = 0;
		int zoomLevel = 0;
		// Maps the SeekBar step to a radius in metres and a zoom level. For example, step 2 gives
		// a 1200 m circle at zoom 13. Steps outside 0–4 keep radius 0 and zoom 0.
		switch (progress) {
			case 0:
				drawedRadius=500;
				zoomLevel = 14;
				break;
			case 1:
				drawedRadius=900;
				zoomLevel = 14;
				break;
			case 2:
				drawedRadius=1200;
				zoomLevel = 13;
				break;
			case 3:
				drawedRadius=1600;
				zoomLevel = 13;
				break;
			case 4:
				drawedRadius=2000;
				zoomLevel = 12;
				break;
		}
		
		circleOptions = new CircleOptions().center(new LatLng(latitude, longitude)).radius(drawedRadius).fillColor(Color.argb(100, 200, 51, 51)).strokeColor(Color.RED).strokeWidth(3);
		mMap.addCircle(circleOptions);
		// Centres the camera on the same point as the circle, at the zoom chosen for this step.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btBombSend.getId()) {
			if (validate(etBombText)) {
				// Without a stored location (NaN) there is nowhere to drop the bomb: nothing is sent.
				final double longitude = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LONGITUDE, Double.NaN);
				final double latitude = Preferences.readDoublePreference(ctx, Preferences.Preference.CURRENT_LOCATION_LATITUDE, Double.NaN);
				// Uses the same table as drawCircle, so the radius sent matches the circle shown.
				int radius = getRadiusFromProgress(sbRadius.getProgress());
				if (Double.isNaN(longitude) || Double.isNaN(latitude))
					Commons.showToastLongMessage(ctx, getString(R.string.generic_error));
				else
					sendBombMessage(etBombText.getText().toString(), latitude, longitude, radius);
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Turns a SeekBar step into metres, with the same values as drawCircle but no zoom. Any other
	 * step returns 0.
	 */
	private int getRadiusFromProgress(int progress) {
		int radius = 0;
		switch (progress) {
			case 0:
				radius=500;
				break;
			case 1:
				radius=900;
				break;
			case 2:
				radius=1200;
				break;
			case 3:
				radius=1600;
				break;
			case 4:
				radius=2000;
				break;
		}
		return radius;
	}

	@Override
	public void onDestroyView() {
		// Removes the child map fragment when this screen is removed, before the view goes away.
		if (smf != null && isRemoving()) {
			final FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(smf);
			// commitAllowingStateLoss lets the removal go through even after the state has been
			// saved, where a plain commit would throw.
			ft.commitAllowingStateLoss();
		}
		super.onDestroyView();
    }
	
	private boolean validate(EditText et) {
		// Any non-empty text passes, including text made only of spaces.
		return et.getText().length() > 0;
	}

	private void sendBombMessage(final String msgToSend, final double lat, final double lng, final int radius) {
		final SetLanciaBombaAsyncTask task = new SetLanciaBombaAsyncTask(ctx) {
			
			@Override
			protected void onSuccess() {
				// Both callbacks notify uiHandler with message 0. Only on success is the input
				// field cleared.
				uiHandler.sendEmptyMessage(0);
				Commons.showToastLongMessage(ctx, ctx.getString(R.string.drop_bomb_send_result_ok));
				etBombText.setText("");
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
					jobj.put(Constants.JSONParameter.LAT.getName(), lat);
					jobj.put(Constants.JSONParameter.LNG.getName(), lng);
					jobj.put(Constants.JSONParameter.RAGGIO.getName(), radius);
					jobj.put(Constants.JSONParameter.TYPE.getName(), 3);
					jobj.put(Constants.JSONParameter.TXT.getName(), msgToSend);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool
			// executor is used to let this task run alongside others.
			task.executeOnExecutor(SetLanciaBombaAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
