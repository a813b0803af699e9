/*
 * Stand-in for the Google Maps Android API v2 Marker: a pin on a GoogleMap, holding the options
 * it was added with; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapMarkers;
	private final MarkerOptions options;

	/** Made by GoogleMap.addMarker, which passes its own list of markers. */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		this.mapMarkers = mapMarkers;
		this.options = options;
	}

	public void remove() {
		mapMarkers.remove(this);
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}
