/*
 * Exercises the first kind of beauty test, with one radio answer per question, from the categories
 * list to its results. Each test logs in, picks a category row and answers through the answer
 * helper, which taps a radio button and then the next button. The results are checked as product
 * cards, as a banner list that leads to a line, or after the app is left and resumed while a
 * request waits on a paused executor.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.dto.Treatment;

public class BeautyTestTest extends AppTest {

	@Test
	public void answersGiveLinesAndWriteTheDiary() throws Exception {
		startHome();
		login();
		ListView list = beautyTestCategories();
		// The adapter's row 1 is the sun category that the test then opens.
		assertEquals("Solari", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.testNameText)).getText().toString());
		clickRow(list, 1);
		waitForFragment(BeautyTestFragment.class);
		waitFor(() -> answers().getChildCount() == 3);
		// no answer, no next question
		click(R.id.nextButton);
		assertEquals("Come reagisce la tua pelle al sole?", ((TextView) view(R.id.questionText)).getText().toString());
		answer(1); // 32: lines 301 and 302
		answer(0); // 34: lines 301 and 302

		// After the last answer, the result screen shows one card for each of the two lines.
		BeautyTestResultFragment result = waitForFragment(BeautyTestResultFragment.class);
		ViewGroup cards = (ViewGroup) result.getView().findViewById(R.id.containerResult);
		assertEquals(2, cards.getChildCount());
		assertEquals("Sole Schermo 50", ((TextView) cards.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
		// the server wrote both lines in the user's diary
		List<Integer> diary = new ArrayList<Integer>();
		// The diary is read back through the services manager for the solari category, and the
		// line ids must come back in this order.
		for (Treatment line : ServicesManager.getInstance().getListProductsLineByUser(activity, "solari")) {
			diary.add(line.getId());
		}
		assertEquals(List.of(301, 302), diary);
		// back no longer steps through the questions
		assertNull(activity.getOnBackPressedListener());
	}

	@Test
	public void bannerResultOpensItsLine() throws Exception {
		startHome();
		login();
		clickRow(beautyTestCategories(), 0);
		waitForFragment(BeautyTestFragment.class);
		waitFor(() -> answers().getChildCount() == 2);
		answer(0); // 21: line 201
		answer(1); // 24: line 201, one banner (and the diary keeps its lines)

		final ListFragment banners = waitForFragment(BeautyTestResultBannerFragment.class);
		// These answers give a single banner. Tapping it opens the line list, which loads its one
		// line later, hence the wait.
		assertEquals(1, banners.getListAdapter().getCount());
		clickRow(banners.getListView(), 0);
		final ListFragment lines = waitForFragment(LineListFragment.class);
		waitFor(() -> lines.getListAdapter().getCount() == 1);
	}

	@Test
	public void leavingWhileQuestionsLoadOrAnswersGoOnResumes() throws Exception {
		startHome();
		login();
		ListView list = beautyTestCategories();
		PausedExecutorService background = new PausedExecutorService();
		// Background tasks queue on the paused executor, so the first leave happens while the
		// questions are still loading.
		ShadowPausedAsyncTask.overrideExecutor(background);
		clickRow(list, 1);
		waitForFragment(BeautyTestFragment.class);
		leaveAndComeBack(background);
		waitFor(() -> answers().getChildCount() == 3);
		answer(1);
		// The second question's answer is tapped directly, not through the helper, so that the
		// executor can be set again before the next click sends the answers.
		answers().getChildAt(0).performClick();
		// The executor is set again, so the request started by the next click is held while the
		// app is left a second time.
		ShadowPausedAsyncTask.overrideExecutor(background);
		click(R.id.nextButton);
		leaveAndComeBack(background);
		// The result screen still appears after the return, so the held request was carried
		// through.
		waitForFragment(BeautyTestResultFragment.class);
	}

	private RadioGroup answers() {
		return (RadioGroup) view(R.id.radioAnswers);
	}

	/** Checks the answer at index of the question shown and goes on. */
	private void answer(int index) {
		answers().getChildAt(index).performClick();
		click(R.id.nextButton);
	}
}
