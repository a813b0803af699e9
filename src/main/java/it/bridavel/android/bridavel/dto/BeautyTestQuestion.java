/*
 * Holds one local test question and its answers, one level below BeautyTest: a BeautyTest owns
 * questions, and each question owns BeautyTestAnswer objects.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Domanda di un test locale (tabella BEAUTY_TEST_QUESTION).
 */
public class BeautyTestQuestion implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idBeautyTestQuestion;
	/**
	 * Null until setAnswers runs; the setter keeps the caller's list itself, so later changes to
	 * that list show here.
	 */
	private List<BeautyTestAnswer> answers;

	public int getIdBeautyTestQuestion() {
		return idBeautyTestQuestion;
	}

	public void setIdBeautyTestQuestion(int idBeautyTestQuestion) {
		this.idBeautyTestQuestion = idBeautyTestQuestion;
	}

	public List<BeautyTestAnswer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<BeautyTestAnswer> answers) {
		this.answers = answers;
	}
}
