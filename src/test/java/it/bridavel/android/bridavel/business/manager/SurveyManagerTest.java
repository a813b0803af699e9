/*
 * Exercises SurveyManager's listener calls in two cases: loading the survey categories, and a PDF
 * request whose listener a stopping screen can detach. Pdf only records which callbacks arrived
 * and the text handed to onPDFLoadEnd.
 */
package it.bridavel.android.bridavel.business.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import it.bridavel.android.bridavel.AppTest;
import it.bridavel.android.bridavel.dto.SurveyCategory;

public class SurveyManagerTest extends AppTest {

	private static class Pdf implements SurveyManager.SurveyManagerPDFListener {
		boolean started, ended;
		String message;

		@Override
		public void onPDFLoadStart(SurveyManager owner) {
			started = true;
		}

		@Override
		public void onPDFLoadEnd(SurveyManager owner, String url) {
			ended = true;
			message = url;
		}
	}

	@Test
	public void categoriesAndPdfRequests() {
		// The callback fills this list, and waitFor polls until the list holds something.
		final List<Integer> ids = new ArrayList<Integer>();
		SurveyManager manager = SurveyManager.getInstance();
		manager.loadSurveys(new SurveyManager.SurveyManagerListener() {
			@Override
			public void onLoadStart(SurveyManager owner) {
			}

			@Override
			public void onLoadEnd(SurveyManager owner, ArrayList<SurveyCategory> list) {
				for (SurveyCategory category : list) {
					ids.add(category.getId());
				}
			}
		}, null);
		// the April 2015 test takes the place of the old one of its type (viso), in id order
		waitFor(() -> !ids.isEmpty());
		assertEquals(List.of(2, 3, 4), ids);

		// A result is saved first, so the PDF requests below have something to send.
		manager.saveResult("4", "idAnswers=401&id=4&mail=anna.rossi@example.it&dtn=19800315&cogn=Rossi&nome=Anna");
		Pdf stopped = new Pdf(), shown = new Pdf();
		manager.getPDFForSurvey("4", stopped);
		assertTrue(stopped.started);
		// a screen that stops hears no more of its request
		assertFalse(manager.removePDFListenerIfEqual(shown));
		// removePDFListenerIfEqual gives false for shown, which has made no request yet, and true
		// for the listener that is registered.
		assertTrue(manager.removePDFListenerIfEqual(stopped));
		// shown registers now, and its message is expected to carry the email saved with the
		// result.
		manager.getPDFForSurvey("4", shown);
		waitFor(() -> shown.ended);
		assertTrue(shown.message, shown.message.contains("anna.rossi@example.it"));
		// stopped was removed before the answer came, so its end callback never ran.
		assertFalse(stopped.ended);

		// after a logout there is nothing to send: the answer comes at once, empty
		manager.resetOnLogout();
		Pdf afterLogout = new Pdf();
		manager.getPDFForSurvey("4", afterLogout);
		// After resetOnLogout, the end callback runs at once with null, and the start callback
		// never does.
		assertTrue(afterLogout.ended);
		assertFalse(afterLogout.started);
		assertNull(afterLogout.message);
	}
}
