/*
 * Describes a test category with its title, type and result settings; instances sort by ascending
 * id.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Categoria di test; l'ordine naturale è per id.
 */
public class SurveyCategory implements Serializable, Comparable<SurveyCategory> {

	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String diary;
	private String survey_type;
	private String field;
	private String result_type;
	private boolean active;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDiary() {
		return diary;
	}

	public String getSurvey_type() {
		return survey_type;
	}

	public String getField() {
		return field;
	}

	public String getResult_type() {
		return result_type;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public int compareTo(SurveyCategory another) {
		// The comparison uses no subtraction, so ids near Integer.MIN_VALUE or MAX_VALUE cannot
		// overflow. For example, ids 3 and 7 give -1, 7 and 7 give 0, and 9 and 7 give 1.
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
