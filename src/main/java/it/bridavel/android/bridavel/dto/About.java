package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Pagina about: indirizzo della pagina da mostrare.
 */
public class About implements Serializable {

	private static final long serialVersionUID = 1L;

	private String URL;

	public String getURL() {
		return URL;
	}
}
