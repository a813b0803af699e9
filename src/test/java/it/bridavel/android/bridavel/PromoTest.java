/*
 * Drives the promo screens through the UI against the local server from StubServer: first the list
 * and its detail page, then the home banner under three server data sets. The banner test swaps
 * the server's data by restarting it on a rewritten copy of its json. Its finally block must put
 * the default data back, because StubServer keeps one instance for the whole JVM.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Shadows;

import it.bridavel.android.bridavel.dto.Promo;
import stubs.server.StubServer;

public class PromoTest extends AppTest {

	@Test
	public void listShowsActivePromosAndOpensDetail() {
		startHome();
		clickMenu(4);
		final ListView list = waitForFragment(PromoListFragment.class).getListView();
		// The adapter fills only after the server answers, so the count is checked only once a
		// first row is there.
		waitFor(() -> list.getAdapter().getCount() > 0);
		// the inactive promo of the server's four is left out
		assertEquals(3, list.getAdapter().getCount());
		Promo promo = (Promo) list.getAdapter().getItem(1);
		assertEquals("Estate al sole", promo.getTitle());
		clickRow(list, 1);
		waitForFragment(PromoDetailFragment.class);
		WebView webView = (WebView) view(R.id.webView);
		// The detail page loads the promo's own detail url into the WebView.
		assertEquals(promo.getUrlDetail(), Shadows.shadowOf(webView).getLastLoadedUrl());
		// a bridavel:// link on the page opens that menu, and the page doesn't load it
		assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bridavel://beautytips"));
		waitForFragment(BeautyTipsFragment.class);
	}

	@Test
	public void bannerOpensDetailMenuOrBrowserAsItsPromoSays() throws Exception {
		// the server shows as banner the active promo marked _banner: promo 1 opens its detail
		clickBanner();
		assertEquals("http://api.service-one.example/pages/promo-primavera.html", Shadows.shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
		try {
			// the "controller" promo 2 (value 7: beauty places)
			restartServerWithBanner(2);
			clickBanner();
			assertTrue(current() instanceof BeautyPlacesListFragment);
			// the "link" promo 3 opens the browser on its page, with the app version
			restartServerWithBanner(3);
			clickBanner();
			// Opening the browser shows up as the next activity started, as recorded by the
			// Robolectric shadow, not as a screen inside the app.
			Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://api.service-one.example/pages/promo-corpo.html?os=android&appVersion=1.0", browser.getDataString());
		} finally {
			// Clearing the property makes the next start() read the default data file again.
			// stop() on the instance that start() returns also clears the static one, so the
			// second start() builds a fresh server.
			System.clearProperty("stubs.server.data");
			StubServer.start().stop();
			StubServer.start();
		}
	}

	private void clickBanner() {
		startHome();
		// The click waits until the banner ImageView has a drawable, that is until its picture has
		// been set.
		waitFor(() -> ((ImageView) activity.findViewById(R.id.promoBanner)).getDrawable() != null);
		activity.findViewById(R.id.promo).performClick();
		idle();
	}

	private static void restartServerWithBanner(int promotionId) throws Exception {
		// Reads the default data file, not the one the property may point at, so each call starts
		// from the original promos.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement promo : data.getAsJsonArray("promos")) {
			// Every promo loses its _banner mark first, because the server shows the first active
			// promo that carries one. A leftover mark on an earlier promo would win over the
			// chosen id, and the chosen promo must itself be active.
			promo.getAsJsonObject().remove("_banner");
			if (promo.getAsJsonObject().get("promotionId").getAsInt() == promotionId) {
				promo.getAsJsonObject().addProperty("_banner", true);
			}
		}
		// A temp copy leaves the shared data file unchanged, and deleteOnExit removes the copy
		// when the JVM ends.
		Path file = Files.createTempFile("data", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubs.server.data", file.toString());
		StubServer.start().stop();
		StubServer.start();
	}
}
