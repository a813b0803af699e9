/*
 * Reads the beauty tests through BeautyTestManager with the Robolectric application, marks two
 * answers and saves them. It then reads the tests again to see which selections were stored. The
 * helpers turn the nested tests, questions and answers into strings, so one assertion checks a
 * whole structure.
 */
package it.bridavel.android.bridavel.business.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.bridavel.android.bridavel.dto.BeautyTest;
import it.bridavel.android.bridavel.dto.BeautyTestAnswer;
import it.bridavel.android.bridavel.dto.BeautyTestQuestion;

@RunWith(RobolectricTestRunner.class)
public class BeautyTestManagerTest {

	@Test
	public void readsTheAssetTestsAndSavesTheSelections() {
		Context context = RuntimeEnvironment.getApplication();
		List<BeautyTest> tests = BeautyTestManager.getInstance().getBeautyTests(context);
		// Test 1 has questions 1 to 3, and test 2 has questions 4 and 5.
		assertEquals("[1:[1, 2, 3], 2:[4, 5]]", ids(tests));
		BeautyTest test = tests.get(0);
		assertEquals("[3, 3, 2]", answerCounts(test));
		// These are the first answer of the first question and the first answer of the third.
		BeautyTestAnswer first = test.getQuestions().get(0).getAnswers().get(0);
		BeautyTestAnswer last = test.getQuestions().get(2).getAnswers().get(0);
		assertEquals(3.5, last.getWeight(), 0);
		first.setSelected(true);
		last.setSelected(true);

		// the weight sum of the selected answers, 3 + 3.5; the flags reach the database
		assertEquals(6.5, BeautyTestManager.getInstance().saveResultsBeautyTests(context, test), 0);
		// A fresh read shows what the save wrote to the database.
		test = BeautyTestManager.getInstance().getBeautyTests(context).get(0);
		// Answer ids run on across questions: after 3 + 3 answers, the first answer of the third
		// question is 7.
		assertEquals("[1, 7]", selected(test));
		test.getQuestions().get(0).getAnswers().get(0).setSelected(false);
		// A cleared flag is saved too: the sum drops to 3.5, and a fresh read shows only answer 7.
		assertEquals(3.5, BeautyTestManager.getInstance().saveResultsBeautyTests(context, test), 0);
		assertEquals("[7]", selected(BeautyTestManager.getInstance().getBeautyTests(context).get(0)));
	}

	private static String ids(List<BeautyTest> tests) {
		List<String> ret = new ArrayList<String>();
		for (BeautyTest test : tests) {
			List<Integer> questions = new ArrayList<Integer>();
			for (BeautyTestQuestion question : test.getQuestions()) {
				questions.add(question.getIdBeautyTestQuestion());
			}
			ret.add(test.getIdBeautyTest() + ":" + questions);
		}
		return ret.toString();
	}

	private static String answerCounts(BeautyTest test) {
		List<Integer> ret = new ArrayList<Integer>();
		for (BeautyTestQuestion question : test.getQuestions()) {
			ret.add(question.getAnswers().size());
		}
		return ret.toString();
	}

	private static String selected(BeautyTest test) {
		List<Integer> ret = new ArrayList<Integer>();
		for (BeautyTestQuestion question : test.getQuestions()) {
			for (BeautyTestAnswer answer : question.getAnswers()) {
				if (answer.isSelected()) {
					ret.add(answer.getIdBeautyTestAnswer());
				}
			}
		}
		return ret.toString();
	}
}
