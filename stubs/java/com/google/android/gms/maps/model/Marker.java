// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final BitmapDescriptor icon;
	private final String snippet;
	private final Runnable onChange;

	/** Made by GoogleMap.addMarker; onChange redraws the map. */
	public Marker(MarkerOptions options, Runnable onChange) {
		position = options.getPosition();
		icon = options.getIcon();
		snippet = options.getSnippet();
		this.onChange = onChange;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		if (onChange != null)
			onChange.run();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getSnippet() {
		return snippet;
	}
}
