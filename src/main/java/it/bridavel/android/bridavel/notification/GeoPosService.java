/*
 * Follows the device position while the service runs and looks up a message for each rounded
 * position through ServicesManager. onCreate registers the service as the listener for both the
 * network and GPS providers, and onDestroy unregisters it. Each fix starts a background lookup. A
 * non-null result reaches showNotification on the main thread, which builds an intent that carries
 * the message's screen to HomeActivity.
 */
package it.bridavel.android.bridavel.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import it.bridavel.android.bridavel.HomeActivity;
import it.bridavel.android.bridavel.R;
import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.dto.MessageGeoNotification;

import java.util.Locale;

/**
 * Push notification geo pos service: follows the device position and, where the server has a
 * message for it, posts a notification that opens HomeActivity on the message's screen.
 */
public class GeoPosService extends Service implements LocationListener {

	/**
	 * Id of the notification channel that showNotification creates on Android 8 and later;
	 * creating an existing channel again does not change its importance.
	 */
	private static final String CHANNEL_ID = "GeoPosService";
	/**
	 * The id is fixed, so each new message replaces the notification already shown instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, never bound, so returning null refuses any bind request.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Updates arrive at most once every 60000 ms (one minute) and only after a move of at
			// least 500 metres. Both providers call the same listener, so a fix may come from
			// either one.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 500, this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 500, this);
		} catch (RuntimeException e) {
			// no provider or no location permission: no geo notifications
		}
	}

	@Override
	public void onDestroy() {
		// Stops updates from both providers so that no callback reaches the service after it is
		// destroyed.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Key of the server's message for a position: latitude and longitude to two decimals (about a
	 * kilometre).
	 */
	public static String getMessageKey(Location location) {
		// Locale.ENGLISH forces a dot as the decimal separator. Latitude 45.4642 and longitude
		// 9.1900 give "45.46,9.19" on any device, where an Italian locale would print commas.
		return String.format(Locale.ENGLISH, "%.2f,%.2f", location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onLocationChanged(final Location location) {
		// The lookup goes over the network, so it runs off the main thread. Each fix starts its
		// own task, and onPostExecute runs back on the main thread.
		new AsyncTask<Void, Void, MessageGeoNotification>() {
			@Override
			protected MessageGeoNotification doInBackground(Void... params) {
				return ServicesManager.getInstance().getGeoNotificationMessage(getMessageKey(location));
			}

			@Override
			protected void onPostExecute(MessageGeoNotification message) {
				// A null message means there is nothing to show for this position, so no
				// notification is posted.
				if (message != null) {
					showNotification(message);
				}
			}
		}.execute();
	}

	private void showNotification(MessageGeoNotification message) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra(HomeActivity.START_FROM_NOTIFICATION, message.getMenuController());
		// NEW_TASK is needed to start an activity from a service. CLEAR_TASK drops the existing
		// task, so HomeActivity starts fresh with the extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest message's screen. FLAG_IMMUTABLE is required from Android 12 onward.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8 and later drop notifications that have no channel, so the channel is created
		// before the builder uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Auto-cancel removes the notification once the user taps it.
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
				.setContentText(message.getMessage()).setContentIntent(pendingIntent).setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
