/*
 * Stand-in for the Google Maps Android API v2 BitmapDescriptor: the image of a marker, kept as
 * the drawable resource it was made from (the stand-in map draws no markers).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
