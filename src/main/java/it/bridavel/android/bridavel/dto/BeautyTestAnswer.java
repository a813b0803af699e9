/*
 * Holds one answer of a local test: its id, a numeric weight and whether the user selected it; all
 * three can be changed.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Risposta di un test locale (tabella BEAUTY_TEST_ANSWER).
 */
public class BeautyTestAnswer implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idBeautyTestAnswer;
	private double weight;
	/**
	 * selected starts false, as any boolean field does, and stays false until setSelected changes
	 * it.
	 */
	private boolean selected;

	public int getIdBeautyTestAnswer() {
		return idBeautyTestAnswer;
	}

	public void setIdBeautyTestAnswer(int idBeautyTestAnswer) {
		this.idBeautyTestAnswer = idBeautyTestAnswer;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
