/*
 * Base class for DTOs that carry three image addresses: a main one, a second one and an icon.
 * Product, SurveyTest and Treatment extend it and inherit its setters.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Dto con le immagini risolte da ImageServices: principale, secondaria e icona.
 */
public class ImageDto implements Serializable {

	/**
	 * Each subclass declares its own serialVersionUID, because Java serialization checks every
	 * class in the hierarchy separately.
	 */
	private static final long serialVersionUID = 1L;

	private String urlImage;
	private String urlSecondImage;
	private String urlIconImage;

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public String getUrlSecondImage() {
		return urlSecondImage;
	}

	public void setUrlSecondImage(String urlSecondImage) {
		this.urlSecondImage = urlSecondImage;
	}

	public String getUrlIconImage() {
		return urlIconImage;
	}

	public void setUrlIconImage(String urlIconImage) {
		this.urlIconImage = urlIconImage;
	}
}
