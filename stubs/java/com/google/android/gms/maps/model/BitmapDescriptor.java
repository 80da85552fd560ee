// Stand-in for Google Maps' BitmapDescriptor: a marker's image, which the stand-in map does not draw, so nothing is kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
