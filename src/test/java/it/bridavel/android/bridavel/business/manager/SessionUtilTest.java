/*
 * Checks that SessionUtil.authSession keeps a cookie the server still accepts. When the cookie is
 * stale or gone, it must log in again from the stored user. The cases are told apart by whether
 * the CookieStore object it holds has changed.
 */
package it.bridavel.android.bridavel.business.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.http.client.CookieStore;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import it.bridavel.android.bridavel.AppTest;
import it.bridavel.android.bridavel.business.services.LoginServices;

public class SessionUtilTest extends AppTest {

	@Test
	public void lostSessionIsRenewedFromTheStoredUser() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SessionUtil session = SessionUtil.getInstance();
		LoginManager.getInstance().login(context, EMAIL, PASSWORD);
		// a valid cookie: no new login
		CookieStore valid = session.getCookie();
		// Getting the same CookieStore object back means no new login happened.
		session.authSession(context);
		assertSame(valid, session.getCookie());
		// a cookie the server no longer knows
		LoginServices.getInstance().logout();
		// After the logout ends the server's session, putting the old cookie back leaves the
		// client with a cookie the server no longer knows.
		session.setCookie(valid);
		assertFalse(LoginServices.getInstance().isAuthenticated());
		session.authSession(context);
		assertNotSame(valid, session.getCookie());
		assertTrue(LoginServices.getInstance().isAuthenticated());
		// no cookie at all
		session.removeCookie();
		session.authSession(context);
		assertTrue(LoginServices.getInstance().isAuthenticated());
	}
}
