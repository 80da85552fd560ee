// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String snippet;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		snippet = options.getSnippet();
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
