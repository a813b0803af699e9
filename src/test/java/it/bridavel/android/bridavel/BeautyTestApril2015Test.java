/*
 * Drives the April 2015 beauty test end to end through the app's screens, using AppTest's helpers
 * for login, clicks and waits. The first test answers the three questions within the answer limit.
 * It then checks the result cards, the PDF request and the calendar reminders, which are written
 * through a faked calendar provider. The second test holds background tasks on a paused executor,
 * so the app can be left and resumed while the questions load, and then swaps in a question that
 * has no answers. The private helpers read and click the answer check boxes of the question shown.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import it.bridavel.android.bridavel.dto.Survey;
import it.bridavel.android.bridavel.util.AddToCalendarDialogFragment;

public class BeautyTestApril2015Test extends AppTest {

	@Test
	public void limitedAnswersResultsPdfAndReminders() throws Exception {
		startHome();
		login(SPACED_EMAIL, SPACED_PASSWORD);
		// Row 2 of the beauty test categories opens this test.
		clickRow(beautyTestCategories(), 2);
		waitForFragment(BeautyTestApril2015Fragment.class);

		// at most two answers; the exclusive one clears the others and is cleared by them
		waitFor(() -> answers().getChildCount() == 4);
		check(0);
		check(1);
		// Answers 0 and 1 fill the two allowed places, so answer 2 is refused: it stays unchecked
		// and a toast says the maximum is reached.
		check(2);
		assertEquals("[true, true, false, false]", checked());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hai già selezionato il numero massimo"));
		// Answer 3 is the exclusive one. Checking it gives [false, false, false, true], and
		// checking answer 0 afterwards clears it again.
		check(3);
		assertEquals("[false, false, false, true]", checked());
		check(0);
		assertEquals("[true, false, false, false]", checked());
		// After the first answer, the next question is recognised by its two answers and by its
		// opening words.
		click(R.id.nextButton);
		waitFor(() -> answers().getChildCount() == 2
				&& ((TextView) view(R.id.questionText)).getText().toString().startsWith("Quanto tempo"));
		check(0);
		click(R.id.nextButton);
		waitFor(() -> ((TextView) view(R.id.questionText)).getText().toString().startsWith("Hai notato"));
		check(0);
		click(R.id.nextButton);

		// routine, products (idratazione: 1001, 1002; tono: 1004) and prevention
		final BeautyTestApril2015ResultFragment result = waitForFragment(BeautyTestApril2015ResultFragment.class);
		// The result holds five cards: the thanks card at index 2 greets the logged-in user by
		// first name, products are at 3 and the prevention view is at 4.
		ViewGroup container = (ViewGroup) view(R.id.containerResult);
		assertEquals(5, container.getChildCount());
		assertEquals("Grazie Giulia", ((TextView) container.getChildAt(2).findViewById(R.id.thanksText)).getText().toString());
		final ViewGroup products = (ViewGroup) container.getChildAt(3).findViewById(R.id.contentLayer);
		// Product rows are added after the card itself, so the count of three is waited for rather
		// than read at once.
		waitFor(() -> products.getChildCount() == 3);
		assertEquals("Lift Rigenerante Notte", ((TextView) products.getChildAt(2).findViewById(R.id.titleText)).getText().toString());
		View prevention = container.getChildAt(4);
		assertTrue(prevention instanceof BeautyTestResultApril2015VeronesiView);
		// Tapping the title bar expands the prevention view's content.
		prevention.findViewById(R.id.titleLayer).performClick();
		assertTrue(prevention.findViewById(R.id.contentLayer).isShown());

		// the PDF request answers with the link to the PDF
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.sendResultContainer);
		String message = shadowOf(waitForDialogAfter(previous)).getMessage().toString();
		// (?s) lets the dot cross line breaks, so the message must contain the user's email
		// somewhere and end with a link to a numbered .pdf file.
		assertTrue(message, message.matches("(?s).*giulia.bianchi@example.it.*http://api.service-one.example/pdf/\\d+\\.pdf"));

		// reminders: one event with its alert for each option left checked, in the first calendar
		ShadowContentResolver calendar = shadowOf(activity.getContentResolver());
		// The calendar query gets a one-row cursor whose every long column is 7, so the first
		// calendar found has id 7. Its close does nothing, so the app can close the cursor.
		calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public long getLong(int column) {
				return 7;
			}

			@Override
			public void close() {
			}
		});
		// Insert ids are counted from 40, and the event written first comes back as 41, the id its
		// alert must carry.
		calendar.setNextDatabaseIdForInserts(40);
		prevention.findViewById(R.id.addToCalendarButton).performClick();
		idle();
		// The dialog is looked up by the empty tag it is shown under, in the result fragment's
		// child manager.
		AddToCalendarDialogFragment dialog = (AddToCalendarDialogFragment) result.getChildFragmentManager().findFragmentByTag("");
		ViewGroup options = (ViewGroup) dialog.getView().findViewById(R.id.optionsContentView);
		// There are three reminder options, all checked. Tapping the second unchecks it, which
		// leaves two.
		assertEquals(3, options.getChildCount());
		options.getChildAt(1).performClick();
		dialog.getView().findViewById(R.id.addToCalendarButton).performClick();
		idle();
		// The success toast and the dialog no longer being added show that every write has
		// finished.
		assertEquals(activity.getString(R.string.add_reminders_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isAdded());

		List<ShadowContentResolver.InsertStatement> inserts = calendar.getInsertStatements();
		// Two checked options, each written as an event plus its alert, give four inserts in the
		// order event, alert, event, alert.
		assertEquals(4, inserts.size());
		ContentValues event = inserts.get(0).getContentValues();
		assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
		assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
		assertEquals("Promemoria visita senologica ed ecografia", event.getAsString(CalendarContract.Events.TITLE));
		// The first event starts 20 days from today at 10:00:00.000 local time and ends 3600000 ms
		// (one hour) later.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 20);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTimeInMillis(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
		assertEquals(start.getTimeInMillis() + 3600000, (long) event.getAsLong(CalendarContract.Events.DTEND));
		ContentValues alert = inserts.get(1).getContentValues();
		assertEquals(CalendarContract.Reminders.CONTENT_URI, inserts.get(1).getUri());
		assertEquals(41L, (long) alert.getAsLong(CalendarContract.Reminders.EVENT_ID));
		assertEquals(CalendarContract.Reminders.METHOD_ALERT, (int) alert.getAsInteger(CalendarContract.Reminders.METHOD));
		// the unchecked second option was skipped: the third one is 60 days away
		start.add(Calendar.DAY_OF_MONTH, 40);
		// Index 2 is the second event inserted, so it belongs to the third option: 20 + 40 = 60
		// days ahead.
		assertEquals(start.getTimeInMillis(), (long) inserts.get(2).getContentValues().getAsLong(CalendarContract.Events.DTSTART));
	}

	@Test
	public void leavingWhileQuestionsLoadAndAQuestionWithoutAnswers() throws Exception {
		startHome();
		login(SPACED_EMAIL, SPACED_PASSWORD);
		ListView categories = beautyTestCategories();
		// AsyncTasks run on this paused executor only when it is told to run them, so the question
		// download is still pending while the app is left.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		clickRow(categories, 2);
		BeautyTestApril2015Fragment test = waitForFragment(BeautyTestApril2015Fragment.class);
		// the app is stopped while the questions load, and started again
		leaveAndComeBack(background);
		waitFor(() -> answers().getChildCount() == 4);

		// a question that comes without its answer list shows with no answers
		test.surveyList.set(0, new Gson().fromJson("{\"question\": \"Che pelle hai?\"}", Survey.class));
		test.onImageLoaded();
		assertEquals("Che pelle hai?", ((TextView) view(R.id.questionText)).getText().toString());
		assertEquals(0, answers().getChildCount());
	}

	private ViewGroup answers() {
		return (ViewGroup) view(R.id.layoutAnswers);
	}

	/**
	 * Each click is followed by idle, so the work the tap posts to the main looper, such as the
	 * toast or the unchecking of other answers, is done before the next assertion.
	 */
	private void check(int index) {
		answers().getChildAt(index).performClick();
		idle();
	}

	/**
	 * Reads the checked state of every answer in order, for a one-line comparison: "[true, false,
	 * false, false]" means only the first is checked.
	 */
	private String checked() {
		boolean[] ret = new boolean[answers().getChildCount()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ((CheckBox) answers().getChildAt(i)).isChecked();
		}
		return Arrays.toString(ret);
	}
}
