// Stand-in for Google Maps' MarkerOptions: position and snippet of a marker to add (its icon is a look setting, not kept).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
