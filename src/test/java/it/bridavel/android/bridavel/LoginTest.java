/*
 * Checks the login form and the pages reached from it, against the stub server. One test logs in
 * from a drawer row that needs a login and lands on that row's screen. Others cover the password
 * reminder, the about page's web view, and the progress wait ending while the server is down. The
 * private helper opens the form from the drawer's login label.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

public class LoginTest extends AppTest {

	@Test
	public void loginFromTheDrawerLandsOnTheTarget() {
		startHome();
		// Drawer row 1, the diary, needs a login, so the login form opens instead.
		clickMenu(1);
		assertEquals(LoginFragment.class, current().getClass());
		// With both fields empty, a message asks for the email and the password.
		assertEquals("Inserire email e password", clickForMessage(R.id.accessButton));
		type(R.id.emailText, EMAIL);
		type(R.id.passwordText, "sbagliata");
		// A wrong password gets the server error message, and the password field is cleared.
		assertEquals(activity.getString(R.string.login_server_error_message), clickForMessage(R.id.accessButton));
		assertEquals("", ((EditText) view(R.id.passwordText)).getText().toString());
		type(R.id.passwordText, PASSWORD);
		click(R.id.accessButton);
		// After a correct login the app goes to the diary, the row first asked for, and the drawer
		// label now offers exit.
		waitForFragment(DiaryListFragment.class);
		assertEquals(activity.getString(R.string.home_menu_exit), ((TextView) activity.findViewById(R.id.exitLogin)).getText().toString());
	}

	@Test
	public void passwordReminderForKnownAndUnknownEmail() {
		openLoginForm();
		click(R.id.passwordForgetButton);
		assertEquals(RestorePasswordFragment.class, current().getClass());
		type(R.id.emailText, "nessuna@example.it");
		// An unknown address gets an error. A known one sends the reminder and returns to the
		// login form.
		assertEquals("L'indirizzo email non risulta registrato", clickForMessage(R.id.restoreButton));
		type(R.id.emailText, EMAIL);
		click(R.id.restoreButton);
		waitForFragment(LoginFragment.class);
	}

	@Test
	public void aboutPageLoadsTheServersPage() {
		openLoginForm();
		click(R.id.aboutButton);
		assertEquals(AboutFragment.class, current().getClass());
		Dialog progress = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) view(R.id.mainWebView);
		ShadowWebView shadow = Shadows.shadowOf(webView);
		waitFor(() -> shadow.getLastLoadedUrl() != null);
		assertEquals("http://api.service-one.example/pages/about.html", shadow.getLastLoadedUrl());
		// The shadow web view does not load pages, so the end of the page is reported by hand, and
		// that closes the progress dialog.
		shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
		assertFalse(progress.isShowing());
	}

	@Test
	public void aboutPageWithoutItsAddressStopsWaiting() {
		openLoginForm();
		// With the stub server stopped, the about page's requests fail, and the progress dialog
		// must still close. The finally block starts the server again for the tests that follow.
		StubServer.start().stop();
		try {
			click(R.id.aboutButton);
			Dialog progress = ShadowDialog.getLatestDialog();
			waitFor(() -> !progress.isShowing());
		} finally {
			StubServer.start();
		}
	}

	/** The drawer's login label opens the login form when nobody is logged in. */
	private void openLoginForm() {
		startHome();
		activity.findViewById(R.id.exitLogin).performClick();
		assertEquals(LoginFragment.class, current().getClass());
	}
}
