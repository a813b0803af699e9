/*
 * Stand-in for the Google Maps Android API v2 CameraUpdate: a camera move made by
 * CameraUpdateFactory, worked out against the map it is applied to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/** The camera position this move leads to from the map's current one. */
	abstract CameraPosition apply(GoogleMap map);
}
