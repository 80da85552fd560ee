// Stand-in for Google Maps' CircleOptions: a circle to add (its colours and stroke are look settings, not kept).
package com.google.android.gms.maps.model;

public final class CircleOptions {
	private LatLng center;
	private double radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double meters) {
		radius = meters;
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
