/*
 * Checks that with no active network the app shows the no-connection alert at start and closes
 * itself when the alert is confirmed.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class NoConnectionTest extends AppTest {

	@Test
	public void withoutNetworkTheAlertClosesTheApp() {
		Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		startHome();
		AlertDialog alert = null;
		// The alert is found among all shown dialogs by its message. String.valueOf turns a
		// missing message into "null" rather than throwing, and a later match replaces an earlier
		// one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (activity.getString(R.string.alert_no_connection).equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
				alert = (AlertDialog) dialog;
			}
		}
		// If no such dialog was shown, alert is still null here and the click throws.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
