package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Consiglio di bellezza; l'immagine è un file in assets/tips.
 */
public class BeautyTip implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String urlImage;
	private boolean active;

	public String getTitle() {
		return title;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public boolean isActive() {
		return active;
	}
}
