/*
 * Fills the registration form through its views and checks three things: the validation messages,
 * a successful registration that leaves a stored user, and two lifecycle cases. Those cases are
 * the form rebuilt from the back stack and the activity recreated while the request runs. The
 * birth date is set through the date picker dialog.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.dto.User;
import it.bridavel.android.bridavel.util.FormatterUtil;

public class RegisterTest extends AppTest {

	@Test
	public void registrationRulesShowTheirErrors() {
		openRegistration();
		// With nothing filled in, each rule adds its own line ending in a newline, in the order of
		// the form's fields, and the privacy line comes last.
		assertEquals("nome obbligatorio\ncognome obbligatorio\ndata di nascita obbligatoria\nemail obbligatoria\n"
				+ "password obbligatoria\nprivacy non accettata\n", clickForMessage(R.id.accessButton));
		type(R.id.firstnameText, "Laura");
		type(R.id.lastnameText, "Verdi");
		// eighteen tomorrow
		Calendar birth = Calendar.getInstance();
		// Minus 18 years plus one day puts the eighteenth birthday at tomorrow, so the age rule
		// still refuses the date.
		birth.add(Calendar.YEAR, -18);
		birth.add(Calendar.DAY_OF_MONTH, 1);
		pickBirthDate(birth);
		// The address has nothing after the at sign, and the password has five characters, one
		// short of the minimum of 6.
		type(R.id.emailText, "laura.verdi@");
		type(R.id.passwordText, "abc12");
		// Accepting only the first privacy term still gives the privacy error.
		click(R.id.privacyFirstYesButton);
		assertEquals("il servizio \u00e8 disponiblile solo per maggiorenni\nemail non valida\n"
				+ "la password deve avere almeno 6 caratteri\nprivacy non accettata\n", clickForMessage(R.id.accessButton));
		// eighteen today
		birth.add(Calendar.DAY_OF_MONTH, -1);
		pickBirthDate(birth);
		// From here the age line is gone, because turning eighteen today passes the rule.
		type(R.id.emailText, "laura.verdi@example.it");
		type(R.id.passwordText, "segreto1");
		// The two password fields differ. Accepting the second term while refusing the first still
		// fails the privacy rule.
		type(R.id.redigitPassowordText, "segreto2");
		click(R.id.privacySecondYesButton);
		click(R.id.privacyFirstNoButton);
		assertEquals("le due password non corrispondono\nprivacy non accettata\n", clickForMessage(R.id.accessButton));
		// the same password with another case is not the same
		type(R.id.redigitPassowordText, "Segreto1");
		assertEquals("le due password non corrispondono\nprivacy non accettata\n", clickForMessage(R.id.accessButton));
	}

	@Test
	public void newUserIsRegisteredAndLoggedIn() {
		openRegistration();
		// nanoTime makes the email new on every run, since the server keeps registered users in
		// memory and refuses an address it already holds.
		String email = "laura" + System.nanoTime() + "@example.it";
		fillForm("Laura", "Verdi", email, "segreto1");
		click(R.id.accessButton);
		// the beauty test row asked for the login: registration goes on to it
		waitForFragment(BeautyTestListFragment.class);
		// The stored user is read back through LoginManager. Joining its fields into one string
		// shows every mismatch in a single failure.
		User user = LoginManager.getInstance().getStoredUser(activity);
		assertEquals(email + " Laura 20/05/1990 segreto1", user.getEmail() + " " + user.getFirstname() + " "
				+ FormatterUtil.dateToString(user.getBirth_date()) + " " + user.getPassword());
	}

	@Test
	public void formMadeAgainFromTheBackStackShowsNoDateItLost() {
		openRegistration();
		fillForm("Laura", "Verdi", "laura.verdi@example.it", "segreto1");
		openTipsAndGoBack();
		waitForFragment(RegisterFragment.class);
		// The rebuilt form shows no date, and the messages hold only the date line, so the other
		// fields came back filled.
		assertEquals("", ((TextView) view(R.id.ageText)).getText().toString());
		assertEquals("data di nascita obbligatoria\n", clickForMessage(R.id.accessButton));
	}

	@Test
	public void activityRecreatedWhileRegistering() throws Exception {
		startHome();
		openRegistrationForm();
		// the server turns the email down, once the activity is made again
		fillForm("Anna", "Rossi", EMAIL, PASSWORD);
		view(R.id.accessButton).performClick();
		// The progress dialog is taken right after the click, while the request is still running.
		Dialog progress = ShadowDialog.getLatestDialog();
		home.recreate();
		activity = home.get();
		// Recreating the activity leaves the old activity's dialog no longer showing.
		assertFalse(progress.isShowing());
		// the task's answer comes on the detached form
		for (int i = 0; i < 50; i++) {
			// 50 rounds of 20 ms give about one second for the answer to arrive and be run on the
			// main looper; the test passes if that raises nothing.
			Thread.sleep(20);
			idle();
		}
	}

	private void openRegistration() {
		startHome();
		openRegistrationForm();
	}

	private void openRegistrationForm() {
		clickMenu(2);
		click(R.id.registerButton);
		// The form must be the current fragment before its fields are typed into.
		assertEquals(RegisterFragment.class, current().getClass());
	}

	/** Fills the form for someone born on 20 May 1990 who accepts both privacy terms. */
	private void fillForm(String firstname, String lastname, String email, String password) {
		type(R.id.firstnameText, firstname);
		type(R.id.lastnameText, lastname);
		Calendar birth = Calendar.getInstance();
		birth.set(1990, Calendar.MAY, 20);
		pickBirthDate(birth);
		type(R.id.emailText, email);
		type(R.id.passwordText, password);
		type(R.id.redigitPassowordText, password);
		click(R.id.privacyFirstYesButton);
		click(R.id.privacySecondYesButton);
	}

	private void pickBirthDate(Calendar date) {
		click(R.id.ageText);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar and DatePickerDialog both count months from 0, so MONTH passes through
		// unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// The positive button applies the date, and the idle after it runs what the click posted,
		// so ageText shows the date.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
