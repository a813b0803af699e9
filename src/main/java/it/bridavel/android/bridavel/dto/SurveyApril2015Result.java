/*
 * Holds the stored result string for one survey; only resultString can be replaced after
 * construction.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Risultato salvato di un test aprile 2015.
 */
public class SurveyApril2015Result implements Serializable {

	private static final long serialVersionUID = 1L;

	private int surveyId;
	private String resultString;
	private boolean active;

	public int getSurveyId() {
		return surveyId;
	}

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	/**
	 * AbstractServices.getActivateObjectList looks this up by name and keeps the result only when
	 * it returns true.
	 */
	public boolean isActive() {
		return active;
	}
}
