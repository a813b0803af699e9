/*
 * Stand-in for the Google Maps Android API v2 LatLng: a point in degrees. The latitude is kept
 * within -90..90 and the longitude is wrapped into -180..180, as the real class does.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90d, Math.min(90d, latitude));
		if ((longitude >= -180d) && (longitude < 180d)) {
			this.longitude = longitude;
		} else {
			this.longitude = ((((longitude - 180d) % 360d) + 360d) % 360d) - 180d;
		}
	}
}
