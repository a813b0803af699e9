/*
 * Holds the address of the page shown at start-up, which can only be read through getUrlDetail.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Pagina da mostrare all'avvio.
 */
public class SplashPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String urlDetail;

	public String getUrlDetail() {
		return urlDetail;
	}
}
