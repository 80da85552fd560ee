// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private LatLng position;
	private final String snippet;
	private final List<Marker> onMap;

	/** Made by GoogleMap.addMarker, with the list of markers that the map keeps. */
	public Marker(MarkerOptions options, List<Marker> onMap) {
		position = options.getPosition();
		snippet = options.getSnippet();
		this.onMap = onMap;
	}

	/** Takes the marker off its map. */
	public void remove() {
		onMap.remove(this);
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
