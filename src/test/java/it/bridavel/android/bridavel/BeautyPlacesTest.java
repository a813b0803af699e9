package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import it.bridavel.android.bridavel.business.services.StoreLocatorServices;
import it.bridavel.android.bridavel.dto.BeautyEvent;
import it.bridavel.android.bridavel.util.UserLocation;
import stubs.server.StubServer;

public class BeautyPlacesTest extends AppTest {

	private GoogleMap map;

	@Test
	public void pharmaciesByPositionProvinceComuneAndCap() {
		setLocation();
		startHome();
		clickMenu(6);
		ListView places = waitForFragment(BeautyPlacesListFragment.class).getListView();
		assertEquals(Arrays.asList("Farmacie", "Eventi"), Arrays.asList(places.getAdapter().getItem(0), places.getAdapter().getItem(1)));
		clickRow(places, 0);
		waitForFragment(PharmacyMapFragment.class);
		map = HomeActivity.mapFragment.getMap();
		// the pharmacies around the position, nearest first
		waitForMarkers("F00101", "F00102", "F00103");

		// a province: the pharmacies of Roma
		click(R.id.findButton);
		pick(R.id.provinciaText, "Roma");
		click(R.id.findFormButton);
		waitForMarkers("F00201", "F00202");
		// a comune of the province: only its own
		click(R.id.findButton);
		pick(R.id.provinciaText, "Roma");
		pick(R.id.comuneText, "Fiumicino");
		click(R.id.findFormButton);
		waitForMarkers("F00202");
		// another province picked after the comune: its own pharmacies
		click(R.id.findButton);
		pick(R.id.provinciaText, "Roma");
		pick(R.id.comuneText, "Fiumicino");
		pick(R.id.provinciaText, "Torino");
		click(R.id.findFormButton);
		waitForMarkers("F00301");
		// a CAP typed in
		click(R.id.findButton);
		type(R.id.capText, "40121");
		click(R.id.findFormButton);
		waitForMarkers("F00501");

		map.performMarkerClick(map.getMarkers().get(0));
		Dialog store = ShadowDialog.getLatestDialog();
		assertEquals("Farmacia Due Torri", ((TextView) store.findViewById(R.id.nameText)).getText().toString());
		assertEquals("40121 Bologna (BO)", ((TextView) store.findViewById(R.id.addressText2)).getText().toString());
		store.dismiss();

		// no pharmacy there: a message, and the markers stay
		click(R.id.findButton);
		type(R.id.capText, "99999");
		assertEquals("La Tua ricerca non ha prodotto risultati.", clickForMessage(R.id.findFormButton));
		waitForMarkers("F00501");

		// back from the background, find-me finds the pharmacies around again
		home.pause().stop().start().resume();
		click(R.id.findMeButton);
		waitForMarkers("F00101", "F00102", "F00103");

		// another screen from the menu, and back: the map's new view hears the user's moves
		openTipsAndGoBack();
		waitForFragment(PharmacyMapFragment.class);
		assertNotNull(Shadows.shadowOf(view(R.id.interactionView)).getOnTouchListener());
	}

	@Test
	public void pharmacyFormAndEventsFilterBeforeTheirListsLoad() {
		setLocation();
		// as in a new process, with the server down: no province ever loads
		ReflectionHelpers.setStaticField(PharmacyMapFragment.class, "province", null);
		ReflectionHelpers.setField(StoreLocatorServices.getInstance(), "allProvincie", null);
		StubServer.start().stop();
		try {
			startHome();
			clickMenu(6);
			clickRow(waitForFragment(BeautyPlacesListFragment.class).getListView(), 0);
			waitForFragment(PharmacyMapFragment.class);
			// the search around finds nothing; the map's tasks then hold the task queue a while
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message) != null);
			click(R.id.findButton);
			click(R.id.provinciaText);
			assertEquals(-1, position(ShadowAlertDialog.getLatestAlertDialog(), "Roma"));
			activity.findViewById(R.id.backButton).performClick();
			clickRow(waitForFragment(BeautyPlacesListFragment.class).getListView(), 1);
			waitForFragment(BeautyEventListFragment.class);
			// the events are still loading: typing in the filter, or tapping it, does nothing
			type(R.id.filterSearchText, "Milano");
			click(R.id.filterSearchText);
			assertEquals(0, ((ListView) view(android.R.id.list)).getAdapter().getCount());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void eventsFilteredByCityWithDetailAndMap() {
		startHome();
		clickMenu(6);
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		clickRow(waitForFragment(BeautyPlacesListFragment.class).getListView(), 1);
		waitForFragment(BeautyEventListFragment.class);
		// another screen from the menu, and back, while the events load: each is listed once
		openTipsAndGoBack();
		final ListView events = waitForFragment(BeautyEventListFragment.class).getListView();
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		idle();
		assertEquals(5, events.getAdapter().getCount());
		// the city filter lists each city once, sorted
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.filterSearchText);
		ShadowAlertDialog cities = Shadows.shadowOf(waitForDialogAfter(before));
		assertEquals("Milano", cities.getItems()[0].toString());
		cities.clickOnItem(0);
		idle();
		assertEquals(2, events.getAdapter().getCount());
		BeautyEvent event = (BeautyEvent) events.getAdapter().getItem(1);
		assertEquals("Giornata della prevenzione solare", event.getTitle());

		clickRow(events, 1);
		waitForFragment(BeautyEventFragment.class);
		assertEquals(event.getTitle(), ((TextView) view(R.id.nameText)).getText().toString());
		// another screen from the menu, and back: the event shows again, with its image
		openTipsAndGoBack();
		waitForFragment(BeautyEventFragment.class);
		assertEquals(event.getTitle(), ((TextView) view(R.id.nameText)).getText().toString());
		click(R.id.mapsButton);
		waitForFragment(BeautyEventMapFragment.class);
		Marker pin = HomeActivity.mapFragment.getMap().getMarkers().get(0);
		assertEquals("Farmacia Navigli", pin.getTitle());
		assertEquals(45.452, pin.getPosition().latitude, 0);
	}

	@Test
	public void positionHeardAgainAfterStopAndStart() {
		// as a screen stops and starts again
		UserLocation userLocation = new UserLocation(RuntimeEnvironment.getApplication());
		userLocation.start();
		userLocation.stop();
		userLocation.start();
		Location there = new Location(LocationManager.GPS_PROVIDER);
		there.setLatitude(41.9);
		there.setLongitude(12.5);
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(there);
		idle();
		assertEquals(41.9, userLocation.getCurrentLocation().getLatitude(), 0);
	}

	/** The device's last known position: central Milano. */
	private static void setLocation() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.4650);
		here.setLongitude(9.1860);
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Taps the field and picks the named entry of the list dialog it opens. */
	private void pick(final int field, final String entry) {
		// the comuni of a province just picked are still loading: the field does nothing till then
		waitFor(() -> {
			if (position(ShadowAlertDialog.getLatestAlertDialog(), entry) < 0) {
				click(field);
			}
			return position(ShadowAlertDialog.getLatestAlertDialog(), entry) >= 0;
		});
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position(ShadowAlertDialog.getLatestAlertDialog(), entry));
		idle();
	}

	private static int position(AlertDialog dialog, String entry) {
		if (dialog != null && dialog.isShowing() && dialog.getListView() != null) {
			ListAdapter items = dialog.getListView().getAdapter();
			for (int i = 0; i < items.getCount(); i++) {
				if (entry.equals(items.getItem(i).toString())) {
					return i;
				}
			}
		}
		return -1;
	}

	private void waitForMarkers(String... codes) {
		final List<String> expected = Arrays.asList(codes);
		waitFor(() -> {
			List<String> titles = new ArrayList<String>();
			for (Marker marker : map.getMarkers()) {
				titles.add(marker.getTitle());
			}
			return titles.equals(expected);
		});
	}
}
