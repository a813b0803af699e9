/*
 * Reads beauty tests from the local database with their questions and answers attached. It also
 * writes back which answers were selected while it scores a completed test. Each method opens and
 * closes its own DB adapters, and the singleton holds no other state.
 */
package it.bridavel.android.bridavel.business.manager;

import android.content.Context;

import it.bridavel.android.bridavel.business.persistence.BeautyTestAnswerDBAdapter;
import it.bridavel.android.bridavel.business.persistence.BeautyTestDBAdapter;
import it.bridavel.android.bridavel.business.persistence.BeautyTestQuestionDBAdapter;
import it.bridavel.android.bridavel.dto.BeautyTest;
import it.bridavel.android.bridavel.dto.BeautyTestAnswer;
import it.bridavel.android.bridavel.dto.BeautyTestQuestion;

import java.util.List;

public class BeautyTestManager extends AbstractManager {
	
	private static BeautyTestManager instance;
	
	private BeautyTestManager() {
		
	}
	
	/**
	 * Singleton access method to the BeautyTestManager.
	 * 
	 * @return
	 */
	public static BeautyTestManager getInstance() {
		// Created on the first call and reused by later calls.
		if (instance == null) {
			instance = new BeautyTestManager();
		}
		return instance;
	}	
	
	/* Public methods */

	public List<BeautyTest> getBeautyTests(Context context) {
		BeautyTestDBAdapter beautyTestDBAdapter = new BeautyTestDBAdapter(context);
		beautyTestDBAdapter.open();
		List<BeautyTest> beautyTests = beautyTestDBAdapter.findAll();
		beautyTestDBAdapter.close();
		
		// One question adapter stays open for the whole loop, while a fresh answer adapter is
		// opened and closed for each test.
		BeautyTestQuestionDBAdapter beautyTestQuestionDBAdapter = new BeautyTestQuestionDBAdapter(context);
		beautyTestQuestionDBAdapter.open();
		for (BeautyTest beautyTest : beautyTests) {
			List<BeautyTestQuestion> beautyTestQuestions = beautyTestQuestionDBAdapter.findAll(beautyTest.getIdBeautyTest());
			BeautyTestAnswerDBAdapter beautyTestAnswerDBAdapter = new BeautyTestAnswerDBAdapter(context);
			beautyTestAnswerDBAdapter.open();
			for (BeautyTestQuestion beautyTestQuestion : beautyTestQuestions) {
				// Answers are attached to each question before the question list is set on its
				// test, so callers receive the full test, question and answer tree.
				beautyTestQuestion.setAnswers(beautyTestAnswerDBAdapter.findAll(beautyTestQuestion.getIdBeautyTestQuestion()));
			}
			beautyTestAnswerDBAdapter.close();
			beautyTest.setQuestions(beautyTestQuestions);
		}
		beautyTestQuestionDBAdapter.close();
		return beautyTests;
	}	
	
	/**
	 * Returns the sum of the weights of the selected answers across all questions; e.g. selected
	 * weights 2 and 3 with an unselected 5 give 5.0, and a test with nothing selected scores 0.
	 */
	public double saveResultsBeautyTests(Context context, BeautyTest beautyTest) {
		double result = 0;
		BeautyTestAnswerDBAdapter beautyTestAnswerDBAdapter = new BeautyTestAnswerDBAdapter(context);
		beautyTestAnswerDBAdapter.open();
		for (BeautyTestQuestion beautyTestQuestion : beautyTest.getQuestions()) {
			for (BeautyTestAnswer beautyTestAnswer : beautyTestQuestion.getAnswers()) {
				if (beautyTestAnswer.isSelected()) result += beautyTestAnswer.getWeight();
				// The selection flag of every answer is written, selected or not, so earlier
				// choices stored in the database are overwritten.
				beautyTestAnswerDBAdapter.updateSelected(beautyTestAnswer.isSelected(), beautyTestAnswer.getIdBeautyTestAnswer());
			}
		}
		beautyTestAnswerDBAdapter.close();
		return result;
	}
	
}
