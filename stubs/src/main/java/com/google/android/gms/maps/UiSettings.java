/*
 * Stand-in for the Google Maps Android API v2 UiSettings: the map's on-screen controls; the
 * stand-in map keeps the setting and draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
