/*
 * Groups the questions of one local test under idBeautyTest; the id and the question list are both
 * mutable.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Test di bellezza locale (tabella BEAUTY_TEST).
 */
public class BeautyTest implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idBeautyTest;
	/**
	 * Stays null until setQuestions is called, because no empty list is created. The setter stores
	 * the given list and the getter returns that same reference.
	 */
	private List<BeautyTestQuestion> questions;

	public int getIdBeautyTest() {
		return idBeautyTest;
	}

	public void setIdBeautyTest(int idBeautyTest) {
		this.idBeautyTest = idBeautyTest;
	}

	public List<BeautyTestQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(List<BeautyTestQuestion> questions) {
		this.questions = questions;
	}
}
