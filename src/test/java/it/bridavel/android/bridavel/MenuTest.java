/*
 * Checks the drawer rows against the screens they open, before and after login, and checks the
 * logout flow. SCREENS lists the expected screen for each drawer row in order. openEveryRow clicks
 * every row, returns home after each one, and expects the login form for the first rows while
 * nobody is logged in.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import it.bridavel.android.bridavel.business.manager.LoginManager;

public class MenuTest extends AppTest {

	/**
	 * Index i is the screen that drawer row i opens.
	 */
	private static final Class<?>[] SCREENS = { ProfileFragment.class, DiaryListFragment.class, BeautyTestListFragment.class,
			TreatmentsCategoriesListFragment.class, PromoListFragment.class, BeautyTipsFragment.class, BeautyPlacesListFragment.class };

	@Test
	public void drawerRowsOpenTheirScreensAfterLogin() throws Exception {
		startHome();
		// While logged out, the label reads login, and rows 0 to 2 ask for the login.
		openEveryRow(R.string.home_menu_login, 3);
		login();
		// After login the home screen is started again. Now the label reads exit and no row asks
		// for the login.
		startHome();
		openEveryRow(R.string.home_menu_exit, 0);
	}

	@Test
	public void logoutGoesBackToTheLoginForm() throws Exception {
		startHome();
		login();
		// With someone logged in, the label opens the exit confirmation rather than the login
		// form.
		activity.findViewById(R.id.exitLogin).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.home_menu_exit_dialog_title),
				((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// Confirming logs out, finishes the activity and starts LoginActivity; idle lets the
		// click's posted work run first.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(LoginManager.getInstance().isLogged(activity));
		assertTrue(activity.isFinishing());
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		activity = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(LoginFragment.class, current().getClass());
		// The login form is filled in with the email of the user who just logged out.
		assertEquals(EMAIL, ((EditText) view(R.id.emailText)).getText().toString());
	}

	/** The rows before loginRows ask for the login, the others open their screens. */
	private void openEveryRow(int label, int loginRows) {
		assertEquals(activity.getString(label), ((TextView) activity.findViewById(R.id.exitLogin)).getText().toString());
		for (int i = 0; i < SCREENS.length; i++) {
			clickMenu(i);
			// For example, with loginRows at 3, rows 0, 1 and 2 give LoginFragment.
			assertEquals(i < loginRows ? LoginFragment.class : SCREENS[i], current().getClass());
			// Returning home each time means every row is clicked from the same screen.
			activity.findViewById(R.id.homeButton).performClick();
			assertEquals(HomeFragment.class, current().getClass());
		}
	}
}
