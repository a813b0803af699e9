package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Risposta a una domanda di un test; selected è lo stato scelto dall'utente.
 */
public class SurveyAnswer implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String answer;
	private boolean exclusive;
	private boolean selected;

	public int getId() {
		return id;
	}

	public String getAnswer() {
		return answer;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
