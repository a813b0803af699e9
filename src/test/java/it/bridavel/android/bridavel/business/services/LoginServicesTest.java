/*
 * Checks the messages that LoginServices' calls put in a ManagerException. A refusal from the
 * server carries the server's own text, while no answer at all gives the app's generic server
 * error string.
 */
package it.bridavel.android.bridavel.business.services;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

import it.bridavel.android.bridavel.AppTest;
import it.bridavel.android.bridavel.R;
import it.bridavel.android.bridavel.business.manager.ManagerException;
import it.bridavel.android.bridavel.dto.User;
import stubs.server.StubServer;

public class LoginServicesTest extends AppTest {

	/**
	 * A Runnable can't throw the checked ManagerException; this interface lets error() take a
	 * lambda that does.
	 */
	private interface Call {
		void run() throws ManagerException;
	}

	@Test
	public void koGivesTheServersMessageAndNoServerTheGenericOne() {
		startHome();
		User user = new User();
		user.setUsername(EMAIL);
		user.setPassword("altra123");
		user.setFirstname("Anna");
		user.setLastname("Rossi");
		// Calendar months count from 0, so month 2 is the third month.
		user.setBirth_date(new GregorianCalendar(1980, 2, 15).getTime());
		assertEquals("L'indirizzo email " + EMAIL + " \u00e8 gi\u00e0 registrato", error(() -> LoginServices.getInstance().register(user)));
		// the server down (its data comes back on restart)
		StubServer.start().stop();
		// start() returns the running instance, and stop() shuts it down and clears it. The
		// finally block starts a fresh server that reads the data file again.
		try {
			String generic = activity.getString(R.string.generic_server_error_message);
			assertEquals(generic, error(() -> LoginServices.getInstance().register(user)));
			assertEquals(generic, error(() -> LoginServices.getInstance().login(EMAIL, PASSWORD)));
		} finally {
			StubServer.start();
		}
	}

	/**
	 * Gives null when the call succeeds, and the exception's message otherwise.
	 */
	private static String error(Call call) {
		try {
			call.run();
			return null;
		} catch (ManagerException e) {
			return e.getMessage();
		}
	}
}
