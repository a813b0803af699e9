/*
 * Describes one test question with its image, its answer list and a maximum number of answers,
 * tied to a treatment category by treatmentCat1Id.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Domanda di un test con le sue risposte.
 */
public class Survey implements Serializable {

	private static final long serialVersionUID = 1L;

	private int treatmentCat1Id;
	private String question;
	private String urlImage;
	/**
	 * A max_answer that was never set reads as 0, because int fields default to zero.
	 */
	private int max_answer;
	/**
	 * Each SurveyAnswer in this list carries its own selected state.
	 */
	private List<SurveyAnswer> answer;
	private boolean active;

	public int getTreatmentCat1Id() {
		return treatmentCat1Id;
	}

	public String getQuestion() {
		return question;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public int getMax_answer() {
		return max_answer;
	}

	public List<SurveyAnswer> getAnswer() {
		return answer;
	}

	public boolean isActive() {
		return active;
	}
}
