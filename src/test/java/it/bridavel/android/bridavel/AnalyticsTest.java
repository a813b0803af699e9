/*
 * Checks that the screen hits recorded by EasyTracker, after the analytics service starts, follow
 * the order in which the screens appear.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import it.bridavel.android.bridavel.business.services.GAService;

public class AnalyticsTest extends AppTest {

	@Test
	public void screensSendTheirHitsThroughTheServiceTheAppStarts() {
		// BridavelApplication starts it
		createStartedService(GAService.class);
		List<Map<String, String>> hits = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getHits();
		// This offset excludes hits recorded before the home screen starts.
		int before = hits.size();
		startHome();
		clickMenu(4);
		waitForFragment(PromoListFragment.class);
		List<String> screens = new ArrayList<String>();
		for (Map<String, String> hit : hits.subList(before, hits.size())) {
			// &cd holds each hit's screen name.
			screens.add(hit.get("&cd"));
		}
		// The activity's class name comes first, then the home and promo-listing screens.
		assertEquals(Arrays.asList(HomeActivity.class.getName(), "home/", "promo-listing/"), screens);
	}
}
