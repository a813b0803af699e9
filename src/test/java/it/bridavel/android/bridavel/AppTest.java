package it.bridavel.android.bridavel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.business.manager.SessionUtil;
import stubs.server.StubServer;

/**
 * Base of the app's tests: the stub server answers the app's hosts, and the app starts as the
 * launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Users in stubs/server/data.json. */
	protected static final String EMAIL = "anna.rossi@example.it", PASSWORD = "bellezza1";
	/** The user whose surname has a space. */
	protected static final String SPACED_EMAIL = "giulia.bianchi@example.it", SPACED_PASSWORD = "sole2015";

	protected HomeActivity activity;
	/** Drives the activity's life, as the system does. */
	protected ActivityController<HomeActivity> home;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetSession() {
		// app singletons outlive a test in Robolectric's sandbox
		SessionUtil.getInstance().removeCookie();
		// the map that the map screens share, as a new process starts without it
		HomeActivity.mapFragment = null;
	}

	protected HomeActivity startHome() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		activity = home.get();
		idle();
		return activity;
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not reached");
				}
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Opens the tips from the menu and goes back, so the screen left makes its view again. */
	protected void openTipsAndGoBack() {
		clickMenu(5);
		waitForFragment(BeautyTipsFragment.class);
		activity.findViewById(R.id.backButton).performClick();
	}

	/** Stops the app while its progress dialog shows, and starts it again. */
	protected void leaveAndComeBack(PausedExecutorService background) {
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		home.pause().stop();
		assertFalse(progress.isShowing());
		background.runAll();
		home.restart().resume();
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	protected Fragment current() {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_conteiner);
	}

	protected <T extends Fragment> T waitForFragment(final Class<T> type) {
		waitFor(() -> type.isInstance(current()));
		return type.cast(current());
	}

	protected View view(int id) {
		return current().getView().findViewById(id);
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	/** Taps the drawer's row at the position (R.array.home_menu order). */
	protected void clickMenu(int position) {
		ListView list = ((HomeMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** Opens the beauty test menu and waits for its three categories; returns their list. */
	protected ListView beautyTestCategories() {
		clickMenu(2);
		final ListFragment fragment = waitForFragment(BeautyTestListFragment.class);
		waitFor(() -> fragment.getListAdapter().getCount() == 3);
		return fragment.getListView();
	}

	/** Clicks the view and waits for the GuiUtil.showMessageDialog dialog that follows; returns its message. */
	protected String clickForMessage(int id) {
		final AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		click(id);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message) != null);
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString();
	}

	/** Taps the row at position of a list, as the user does. */
	protected static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Creates the service the app started, as the system would (Robolectric only records the start). */
	protected static <T extends Service> T createStartedService(Class<T> type) {
		Intent start = null;
		for (Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				start = intent;
			}
		}
		if (start == null) {
			throw new AssertionError(type.getSimpleName() + " not started");
		}
		return Robolectric.buildService(type, start).create().get();
	}

	/** Logs the stored test user in, as LoginFragment does. */
	protected void login() throws Exception {
		login(EMAIL, PASSWORD);
	}

	protected void login(String email, String password) throws Exception {
		LoginManager.getInstance().login(activity, email, password);
	}

	/** Waits for a dialog shown after the given one (null: any), and returns it. */
	protected static AlertDialog waitForDialogAfter(final AlertDialog previous) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
