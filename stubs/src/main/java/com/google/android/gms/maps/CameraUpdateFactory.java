/*
 * Stand-in for the Google Maps Android API v2 CameraUpdateFactory: camera moves to a position,
 * to a point at a zoom, to a zoom, or to fit a box within the map's view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return position;
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(target, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(map.getCameraPosition().target, zoom);
			}
		};
	}

	/**
	 * Centres the box and takes the highest zoom at which it fits in the map's view less padding
	 * pixels on each side.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				double west = GoogleMap.worldX(bounds.southwest);
				double east = GoogleMap.worldX(bounds.northeast);
				double north = GoogleMap.worldY(bounds.northeast);
				double south = GoogleMap.worldY(bounds.southwest);
				double width = Math.max(1, map.viewWidth() - 2 * padding);
				double height = Math.max(1, map.viewHeight() - 2 * padding);
				double zoomX = Math.log(width / (map.worldSize(0) * (east - west))) / Math.log(2);
				double zoomY = Math.log(height / (map.worldSize(0) * (south - north))) / Math.log(2);
				LatLng center = GoogleMap.fromWorld((west + east) / 2, (north + south) / 2);
				return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
			}
		};
	}
}
