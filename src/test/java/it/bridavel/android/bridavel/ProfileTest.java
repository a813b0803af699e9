/*
 * Registers a new user on the stub server, logs in through the profile row and changes the
 * profile. The change is then checked both in the app's stored user and on the server, by logging
 * in again with the new password.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.GregorianCalendar;

import org.junit.Test;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.services.LoginServices;
import it.bridavel.android.bridavel.dto.User;
import it.bridavel.android.bridavel.util.FormatterUtil;

public class ProfileTest extends AppTest {

	@Test
	public void profileUpdateIsKeptByTheServer() throws Exception {
		startHome();
		// a user of this test, registered and logged out
		String email = "marta" + System.nanoTime() + "@example.it";
		User user = new User();
		user.setUsername(email);
		user.setPassword("segreto1");
		user.setFirstname("Marta");
		user.setLastname("Neri");
		// GregorianCalendar counts months from 0, so 9 is October, shown as 01/10/1985.
		user.setBirth_date(new GregorianCalendar(1985, 9, 1).getTime());
		LoginManager.getInstance().register(activity, user);
		LoginManager.getInstance().logout(activity);
		// the profile row asks for the login, the form knows the last email
		clickMenu(0);
		assertEquals(email, text(R.id.emailText));
		type(R.id.passwordText, "segreto1");
		click(R.id.accessButton);
		waitForFragment(ProfileFragment.class);
		assertEquals("Marta 01/10/1985", text(R.id.firstnameText) + " " + text(R.id.ageText));
		type(R.id.firstnameText, "Martina");
		type(R.id.passwordText, "nuova123");
		type(R.id.redigitPassowordText, "nuova123");
		// A successful update shows its message and returns to the home screen.
		assertEquals(activity.getString(R.string.profile_update_ok), clickForMessage(R.id.updateButton));
		assertEquals(HomeFragment.class, current().getClass());
		assertEquals("Martina", LoginManager.getInstance().getStoredUser(activity).getFirstname());
		// the server logs the new password in and gives the new name back
		User saved = LoginServices.getInstance().login(email, "nuova123");
		assertEquals("Martina Neri 01/10/1985", saved.getFirstname() + " " + saved.getLastname() + " "
				+ FormatterUtil.dateToString(saved.getBirth_date()));
	}

	private String text(int id) {
		return ((EditText) view(id)).getText().toString();
	}
}
