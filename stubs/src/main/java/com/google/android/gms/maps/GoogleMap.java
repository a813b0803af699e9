/*
 * Stand-in for the Google Maps Android API v2 GoogleMap: no map is drawn; it keeps the markers
 * and the camera the app gives it and calls the app's listeners when the camera moves or the
 * map's view is tapped, long-pressed or dragged (see SupportMapFragment). Positions on the view
 * follow the Web Mercator projection with 256 dp tiles, as the real map's do.
 * performMarkerClick and getMarkers are the stand-in's own: no pins are drawn to tap on.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private boolean myLocationEnabled;
	private boolean dragged;

	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(this));
	}

	/** The camera goes to its end position at once; callback, if any, is told it finished. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	/** Stand-in only: the markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Stand-in only: a tap on the marker's pin. The marker click listener gets it; when there is
	 * none or it returns false, the camera centres on the marker, as the real map does.
	 */
	public boolean performMarkerClick(Marker marker) {
		if ((onMarkerClickListener == null) || !onMarkerClickListener.onMarkerClick(marker)) {
			setCamera(new CameraPosition(marker.getPosition(), cameraPosition.zoom));
		}
		return true;
	}

	void click(float x, float y) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(fromScreen(x, y));
		}
	}

	void longClick(float x, float y) {
		if (onMapLongClickListener != null) {
			onMapLongClickListener.onMapLongClick(fromScreen(x, y));
		}
	}

	/** A drag by (dx, dy) pixels; the camera listener hears of it when the drag ends. */
	void drag(float dx, float dy) {
		cameraPosition = new CameraPosition(fromScreen(viewWidth() / 2f + dx, viewHeight() / 2f + dy), cameraPosition.zoom);
		dragged = true;
	}

	void endDrag() {
		if (dragged) {
			dragged = false;
			setCamera(cameraPosition);
		}
	}

	private void setCamera(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		cameraPosition = new CameraPosition(position.target, zoom);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/** The point shown at pixel (x, y) of the map's view. */
	private LatLng fromScreen(float x, float y) {
		double size = worldSize(cameraPosition.zoom);
		return fromWorld(worldX(cameraPosition.target) + (x - viewWidth() / 2d) / size,
				worldY(cameraPosition.target) + (y - viewHeight() / 2d) / size);
	}

	/** Width in pixels of the whole world at the given zoom. */
	double worldSize(float zoom) {
		return 256d * metrics().density * Math.pow(2d, zoom);
	}

	int viewWidth() {
		View view = fragment.getView();
		return ((view != null) && (view.getWidth() > 0)) ? view.getWidth() : metrics().widthPixels;
	}

	int viewHeight() {
		View view = fragment.getView();
		return ((view != null) && (view.getHeight() > 0)) ? view.getHeight() : metrics().heightPixels;
	}

	private DisplayMetrics metrics() {
		View view = fragment.getView();
		return ((view != null) ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
	}

	/** Mercator x of a point, 0 (180 W) to 1 (180 E). */
	static double worldX(LatLng point) {
		return (point.longitude + 180d) / 360d;
	}

	/** Mercator y of a point, 0 (north edge) to 1 (south edge). */
	static double worldY(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		double y = 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
		return Math.max(0d, Math.min(1d, y));
	}

	static LatLng fromWorld(double x, double y) {
		y = Math.max(0d, Math.min(1d, y));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y)))), x * 360d - 180d);
	}
}
