// Stand-in for Google Maps' GoogleMap: keeps the markers, circles, camera and listener it is given (readable by tests); no map is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnMarkerClickListener markerClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	public Circle addCircle(CircleOptions options) {
		Circle c = new Circle(options);
		circles.add(c);
		return c;
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target != null ? update.target : camera.target, update.zoom);
	}

	public void setPadding(int left, int top, int right, int bottom) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// --- read by tests ---

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public List<Circle> getCircles() {
		return Collections.unmodifiableList(new ArrayList<Circle>(circles));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** What a tap on the marker does: the click listener's answer (false when none). */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** A plain view where the map would be. */
	View createView(Context context) {
		View view = new View(context);
		view.setBackgroundColor(0xffe5e3df);
		return view;
	}
}
