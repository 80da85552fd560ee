// Stand-in for Google Maps' Circle: a circle on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}

	public LatLng getCenter() {
		return options.getCenter();
	}

	public double getRadius() {
		return options.getRadius();
	}
}
