/*
 * Tests the diary's results screens, reached from drawer row 1, then the first diary row, then a
 * category list of three rows. The first category lists older test results, which open their
 * product lines and keep their subtitle after back. The third category shows April 2015 results.
 * One test sends answers through the services manager first, checks the result views and the PDF
 * link, then removes the result and sees the content drop to a single view. Another test sees only
 * another test's results and still gets an answer to the PDF request.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.manager.SurveyManager;
import it.bridavel.android.bridavel.dto.Treatment;

public class DiaryTest extends AppTest {

	@Test
	public void oldResultsOpenTheirLines() throws Exception {
		startHome();
		login();
		ListFragment categories = categories();
		clickRow(categories.getListView(), 0);
		final ListFragment results = waitForFragment(DiaryCategoriesDetailListFragment.class);
		// Results load after the fragment appears; the single row is the body test's result.
		waitFor(() -> results.getListAdapter().getCount() == 1);
		assertEquals("Risultati Test Corpo", ((TextView) view(R.id.subtitle)).getText().toString());
		assertEquals("Tonica Corpo", ((Treatment) results.getListAdapter().getItem(0)).getTitle());
		clickRow(results.getListView(), 0);
		final ListFragment lines = waitForFragment(LineListFragment.class);
		waitFor(() -> lines.getListAdapter().getCount() == 1);
		// back to the results: their view is made again, with its subtitle
		activity.findViewById(R.id.backButton).performClick();
		waitForFragment(DiaryCategoriesDetailListFragment.class);
		assertEquals("Risultati Test Corpo", ((TextView) view(R.id.subtitle)).getText().toString());
	}

	@Test
	public void april2015ResultsSendPdfAndGoWhenRemoved() throws Exception {
		startHome();
		login(SPACED_EMAIL, SPACED_PASSWORD);
		ListFragment categories = categories();
		// answers sent as the test screen sends them, for a surname with a space
		ServicesManager.getInstance().getSurveyTestApril2015(activity, Arrays.asList(401, 405, 407), "4");
		clickRow(categories.getListView(), 2);
		waitForFragment(DiaryCategoriesDetailListApril2015Fragment.class);
		final ViewGroup content = (ViewGroup) view(R.id.mainContentView);
		// Once loaded there are four views: a first view, then routine, products and prevention,
		// in that order.
		waitFor(() -> content.getChildCount() == 4);
		assertTrue(content.getChildAt(1) instanceof BeautyTestResultApril2015BeautyRoutineView);
		assertTrue(content.getChildAt(2) instanceof BeautyTestResultApril2015ProductsView);
		assertTrue(content.getChildAt(3) instanceof BeautyTestResultApril2015VeronesiView);
		// the result downloaded here is the one sent for the PDF
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.sendResultContainer);
		String message = shadowOf(waitForDialogAfter(previous)).getMessage().toString();
		assertTrue(message, message.contains("http://api.service-one.example/pdf/"));

		// as the test screen does before sending new answers
		assertTrue(ServicesManager.getInstance().removeSurveyApril2015ResultFromServer(activity, "4"));
		// After the removal, the survey manager no longer holds a result for test 4.
		assertNull(SurveyManager.getInstance().getResult("4"));
		// System back returns to the category list, and its row 2 reopens the April 2015 screen.
		activity.onBackPressed();
		clickRow(waitForFragment(DiaryCategoriesListFragment.class).getListView(), 2);
		waitForFragment(DiaryCategoriesDetailListApril2015Fragment.class);
		// With no result to show, the end of loading is marked only by the progress indicator
		// going away; a single view is left in the content.
		waitFor(() -> view(R.id.listProgress).getVisibility() == View.GONE);
		assertEquals(1, ((ViewGroup) view(R.id.mainContentView)).getChildCount());
	}

	@Test
	public void april2015ResultsOfAnotherTestOnly() throws Exception {
		startHome();
		login();
		ListFragment categories = categories();
		// the user's results left are of another test, not of this one (4)
		assertTrue(ServicesManager.getInstance().removeSurveyApril2015ResultFromServer(activity, "4"));
		clickRow(categories.getListView(), 2);
		waitForFragment(DiaryCategoriesDetailListApril2015Fragment.class);
		waitFor(() -> view(R.id.listProgress).getVisibility() == View.GONE);
		// Only one view remains, the same as when there is no result at all.
		assertEquals(1, ((ViewGroup) view(R.id.mainContentView)).getChildCount());
		// the PDF request is answered
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.sendResultContainer);
		// Any new dialog counts here; its content is not checked.
		waitForDialogAfter(previous);
	}

	/**
	 * Opens the diary categories, which needs a logged-in user, and waits for all three rows,
	 * since they load after the fragment appears.
	 */
	private ListFragment categories() throws Exception {
		clickMenu(1);
		clickRow(waitForFragment(DiaryListFragment.class).getListView(), 0);
		final ListFragment categories = waitForFragment(DiaryCategoriesListFragment.class);
		waitFor(() -> categories.getListAdapter().getCount() == 3);
		return categories;
	}
}
