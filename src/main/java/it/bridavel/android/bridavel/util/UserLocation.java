/*
 * Tracks the device position through the GPS and network providers, and offers static helpers for
 * distances, reverse geocoding, static map URLs and "lat|lng" parsing. start() registers two
 * listeners that both write the shared currentLocation field. The GPS listener always overwrites
 * it, while the network listener writes only while no GPS fix is held. Each update is then passed
 * to the registered LocationRequestSource callbacks through onUserLocationChanged(), and stop()
 * unregisters both listeners. Construction, isGPSEnabled() and isLocationEnabled() can open a
 * dialog that leads the user to the location settings.
 */
package it.bridavel.android.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;

import it.bridavel.android.bridavel.R;
import it.bridavel.android.bridavel.widget.CustomDialog;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Classe per l'uso e la gestione della posizione geografica.
 * 
 */
public class UserLocation {
	
	private static final String STATIC_MAP_URL = "http://maps.google.com/maps/api/staticmap";
	/**
	 * Istanza di LocationManager utilizzata dalla classe
	 */
	private LocationManager locationManager;
	/**
	 * Ultima coordinata geografica ricevuta
	 */
	private Location currentLocation;
	/**
	 * Listener dell'aggiornamento della coordinata tramite HDOP+GPS
	 */
	private LocationListenerGps locationListenerGps;
	/**
	 * Sorgenti del cambiamento di posizione 
	 */
	private Map<Class<?>, LocationRequestSource> locationRequestSources;
	/**
	 * Listener dell'aggiornamento della coordinata tramite IP+WIFI
	 */
	private LocationListenerNetwork locationListenerNetwork;
	private Context context;
	/**
	 * True while both listeners are registered; start() sets it and stop() clears it, so neither
	 * does its work twice in a row.
	 */
	private boolean isGpsRequest = false;
	
	/**
	 * Costruttore della classe
	 * @param context Contesto da associare con l'istanza
	 */
	public UserLocation(Context context) {
		this.context = context;
		// Configurazione del servizio di utilizzo dell'hdop
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.locationListenerNetwork = new LocationListenerNetwork();
		this.locationListenerGps = new LocationListenerGps();
		isGpsRequest = false;
		// Checked once at construction: if the GPS provider is off, the settings dialog is shown
		// right away using the context given here.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showGpsDialog();
		}
	}
	
	/**
	 * Ritorna l'URL dell'immagine di anteprima della mappa
	 */
	public static String getStaticMapImageUrl(Context context, double latitude, double longitude, int width, int height, int zoom) {
		// For latitude 45.0, longitude 9.0, size 300x200 and zoom 15 this builds
		// ...staticmap?center=45.0,9.0&zoom=15&sensor=false&size=300x200&markers=marker%7C45.0,9.0&key=
		// followed by the key string resource; %7C is the URL-encoded '|' that separates the
		// marker style from its location.
		String latLon = latitude + "," + longitude;
		String imageUrl = STATIC_MAP_URL + "?center="+latLon;
		imageUrl += "&zoom=" + zoom;
		imageUrl += "&sensor=false";
		imageUrl += "&size="+width+"x"+height;
		imageUrl += "&markers=marker%7C"+latLon;
		imageUrl += "&key="+context.getString(R.string.google_maps_api_key);
		return imageUrl;
	}

	/**
	 * Calcola la distanza tra i due punti indicati.
	 * @return La distanza espressa in metri.
	 */	
	public static float distance(LatLng latLngA, LatLng latLngB) {
		return distance(latLngA.latitude, latLngA.longitude, latLngB.latitude, latLngB.longitude);
	}
	
	/**
	 * Calcola la distanza tra l'utente e il punto indicato.
	 * @param lat_a e lng_a coordinate geografiche dell'utente.
	 * @param posizione Stringa nel formato "lat1|lng1".
	 * @return La distanza espressa in metri, o Integer.MAX_VALUE se la posizione non è valida.
	 */
	public static float distance(double lat_a, double lng_a, String posizione) {
		LatLng latLon = latlonStringToLatLng(posizione);
		if(latLon != null) {
			return distance(lat_a, lng_a, latLon.latitude, latLon.longitude);
		}
		// An unparseable position gives Integer.MAX_VALUE as a float, which is larger than any
		// distance on Earth, so such points sort last when ordered by this value.
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Haversine formula on a sphere of radius 3958.75 miles, with the mile result multiplied by
	 * 1609 to give meters. Example: from (0, 0) to (1, 0), latDiff is 0.017453 rad, a is about
	 * 7.615e-5 and c is about 0.017453, giving 69.09 miles, or about 111,170 m.
	 */
	public static float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
		double earthRadius = 3958.75;
		double latDiff = Math.toRadians(lat_b - lat_a);
		double lngDiff = Math.toRadians(lng_b - lng_a);
		double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) * Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = earthRadius * c;

		int meterConversion = 1609;
		return (float) (distance * meterConversion);
	}
	
	public static String getAddress(Context context, LatLng latLng) {
		String ret = "";
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			ret = addresses.get(0).getAddressLine(0);
			if(addresses.get(0).getAddressLine(1) != null) {
				ret += "<br>" + addresses.get(0).getAddressLine(1);
			}
			if(addresses.get(0).getAddressLine(2) != null) {
				ret += " - " + addresses.get(0).getAddressLine(2);
			}
		} catch (Exception e) {}
		return ret;
	}
	
	public static String getLocationAddress(Context context, LatLng latLng) {
		String ret = "";
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			ret = addresses.get(0).getAddressLine(0);
			if(addresses.get(0).getAddressLine(1) != null) {
				ret += " - " + addresses.get(0).getAddressLine(1);
			}
			if(addresses.get(0).getAddressLine(2) != null) {
				ret += " - " + addresses.get(0).getAddressLine(2);
			}
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Fa partire il servizio di ascolto dei cambiamenti di posizione sia per
	 * IP+GPS che HDOP+GPS.
	 */
	public void start() {
		
		// Only the first call after construction or after stop() registers the listeners; later
		// calls do nothing, so the listeners are never added twice.
		if (!isGpsRequest) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			
			// Seeds currentLocation before any callback arrives: the last GPS fix if one exists,
			// otherwise the last network fix, which may be null.
			currentLocation = (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			isGpsRequest = true;
		}
	}
	
	/**
	 * Ferma i listener di aggiornamento della coordinata.
	 */
	public void stop() {
		// The flag is cleared, so start() after stop() registers the listeners again.
		if (isGpsRequest) {
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			isGpsRequest = false;
		}
	}
	
	/**
	 * Ritorna l'utima coordinata registrata
	 * @return Coordinata geografica
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	/**
	 * Blocks the calling thread, checking once per second, until currentLocation is non-null or 30
	 * seconds have passed, and returns null on timeout. Interrupts are ignored and the wait goes
	 * on.
	 */
	public Location waitCurrentLocation() {
		long startTime = Calendar.getInstance().getTimeInMillis();
		while (this.currentLocation == null && Calendar.getInstance().getTimeInMillis() - startTime < 30000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		return currentLocation;
	}
	
	public void addLocationRequestSource(LocationRequestSource locationRequestSource) {
		if (locationRequestSources == null) {
			locationRequestSources = new Hashtable<Class<?>, LocationRequestSource>();
		}
		// Sources are keyed by their class, so adding a second instance of the same class replaces
		// the first and at most one object per class is notified.
		locationRequestSources.put(locationRequestSource.getClass(), locationRequestSource);
	}

	public void removeLocationRequestSource(LocationRequestSource locationRequestSource) {
		if (locationRequestSources != null) {
			// Removal is also by class: it drops whichever instance of that class is registered,
			// not necessarily the one passed in.
			locationRequestSources.remove(locationRequestSource.getClass());
		}
	}
	
	public boolean isGPSEnabled() {
		return isGPSEnabled(true);
	}
	
	/**
	 * Returns true only when the GPS provider is enabled; otherwise, if showDialog is set, the
	 * settings dialog is shown.
	 */
	public boolean isGPSEnabled(boolean showDialog) {
		boolean locationEnabled = false;
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (showDialog) {
				this.showGpsDialog();
			}
		} else {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (showDialog) {
					CustomDialog.showWarningDialog(context, R.string.gps_error_message);
				}
			} else {
				locationEnabled = true;
			}
		}
		return locationEnabled;
	}
	
	/**
	 * Less strict than isGPSEnabled: returns true when either GPS or network location is on, and
	 * shows the dialog only when both are off and showDialog is set.
	 */
	public boolean isLocationEnabled(boolean showDialog) {
		boolean locationEnabled = true;
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationEnabled = false;
		}
		if (!locationEnabled && showDialog) {
			this.showGpsDialog();
		}
		return locationEnabled;
	}
	
	/******************************************************************************
	 ***********************************                   ************************
	 *********************************** PRIVATE INSTANCES ************************
	 ***********************************                   ************************
	 ******************************************************************************/
	
	/**
	 * Informa le sorgenti registrate dell'avvenuto aggiornamento
	 * della coordinata geografica
	 */
	private void onUserLocationChanged() {
		// Called by both listeners; does nothing until a source has been added, otherwise passes
		// the new currentLocation to each registered source.
		if (locationRequestSources != null) {
			Iterator<Class<?>> classes = locationRequestSources.keySet().iterator();
			while (classes.hasNext()) {
				locationRequestSources.get(classes.next()).onLocationChanged(currentLocation);
			}
		}
	}
	
	/**
	 * Listener della posizione IP+GPS
	 */
	private class LocationListenerNetwork implements LocationListener {
		public void onLocationChanged(Location location) {
			// A network fix is accepted only when there is no fix yet or the current one is not
			// from GPS. Once a GPS fix is held, network updates are ignored and only the GPS
			// listener moves the position.
			if (currentLocation == null || !currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				currentLocation = location;
				onUserLocationChanged();
			}
		}

		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	}
	
	/**
	 * Listener della posizione HDOP+GPS
	 */
	private class LocationListenerGps implements LocationListener {
		public void onLocationChanged(Location location) {
			// GPS fixes always replace the current position, whatever provider it came from.
			currentLocation = location;
			onUserLocationChanged();
		}

		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	}
	
	private void showGpsDialog() {
		showGpsDialog(context);
	}
	
	/**
	 * Mostra la finestra dove si invita l'utente ad abilitare il servizio
	 * di posizionamento HDOP+GPS
	 */
	public void showGpsDialog(final Context activity) {

		// The positive button opens the system location source settings through the given context;
		// the negative button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.alert_dialog_icon);
 		builder.setTitle(R.string.no_gps_title)
	       .setMessage(R.string.no_gps_message)
	       .setPositiveButton(R.string.no_gps_yes_button, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	           }
	       })
	       .setNegativeButton(R.string.no_gps_no_button, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	             /* User clicked cancel */
	           }
	       }).create();
	
 		builder.show();
		
	}

	/**
	 * Callback for objects that want every new position; register it with
	 * addLocationRequestSource.
	 */
	public interface LocationRequestSource {
		
		public void onLocationChanged(Location location);
		
	}

	/**
	 * Splits at '|' and trims each part, so " 45.46 | 9.19 " gives (45.46, 9.19). Null input, a
	 * non-numeric part or more than two parts throws inside the try and returns null; a single
	 * value leaves the longitude at 0.0.
	 */
	public static LatLng latlonStringToLatLng(String latlon) {
		LatLng latLng = null;
		try {
			double[] ret = new double[2];
			StringTokenizer st = new StringTokenizer(latlon, "|");
			int index = 0;
			while (st.hasMoreElements()) {
				String s = (String) st.nextElement();
				ret[index++] = Double.valueOf(s.trim());
			}
			latLng = new LatLng(ret[0], ret[1]);
		} catch (Exception e) {}
		return latLng;
	}

}
