/*
 * Checks that a GPS fix near a store makes the location service post one notification naming that
 * store, and that tapping the notification opens the app on the pharmacy map. The service is
 * started by hand, and the fix is pushed through the shadow location manager. A new HomeActivity
 * is then built from the notification's saved intent.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import it.bridavel.android.bridavel.notification.GeoPosService;

public class GeoNotificationTest extends AppTest {

	@Test
	public void fixNearStoreNotifiesAndOpensItsScreen() {
		startHome();
		// HomeActivity starts it
		createStartedService(GeoPosService.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.4668);
		fix.setLongitude(9.1849);
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		final ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is posted some time after the location is handled, hence the wait for
		// exactly one.
		waitFor(() -> notifications.size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertTrue(Shadows.shadowOf(notification).getContentText().toString().contains("Farmacia Centrale Milano"));
		// a tap on it opens the app on the screen the server's message names: the pharmacies
		Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityFragmentEnum.MenuControllerBeautyPlaces, open.getIntExtra(HomeActivity.START_FROM_NOTIFICATION, 0));
		// A fresh HomeActivity built from that intent opens the pharmacy map, whose markers load
		// later.
		activity = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
		waitForFragment(PharmacyMapFragment.class);
		waitFor(() -> !HomeActivity.mapFragment.getMap().getMarkers().isEmpty());
	}
}
