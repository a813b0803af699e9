package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class HomeActivityTest extends AppTest {

	@Test
	public void startShowsHomeBannerAndSplash() {
		startHome();
		assertTrue(current() instanceof HomeFragment);
		// the promo banner comes from the server and shows once its image is loaded
		final View promo = activity.findViewById(R.id.promo);
		waitFor(() -> ((ImageView) promo.findViewById(R.id.promoBanner)).getDrawable() != null);
		// the server's splash page opens SplashActivity
		ShadowActivity shadow = Shadows.shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent splash = shadow.getNextStartedActivityForResult().intent;
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// its bridavel:// link comes back as a menu command: beautyplaces opens the places
		SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		WebView webView = (WebView) splashActivity.findViewById(R.id.webview);
		// (handled: the page itself doesn't load it)
		assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bridavel://beautyplaces"));
		assertTrue(splashActivity.isFinishing());
		ShadowActivity splashShadow = Shadows.shadowOf(splashActivity);
		shadow.receiveResult(splash, splashShadow.getResultCode(), splashShadow.getResultIntent());
		waitForFragment(BeautyPlacesListFragment.class);
	}
}
