/*
 * Describes a treatment subcategory by id and title; isActive lets
 * AbstractServices.getActivateObjectList keep or drop it.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Sottocategoria di trattamenti.
 */
public class TreatmentSubCategory implements Serializable {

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
