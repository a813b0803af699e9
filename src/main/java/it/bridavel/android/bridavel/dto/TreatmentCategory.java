/*
 * Describes a treatment category by id and title; isActive is the flag that
 * AbstractServices.getActivateObjectList reads by reflection.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Categoria di trattamenti.
 */
public class TreatmentCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private boolean active;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isActive() {
		return active;
	}
}
