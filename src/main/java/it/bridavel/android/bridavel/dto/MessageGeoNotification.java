package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Messaggio per la notifica di prossimità.
 */
public class MessageGeoNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	/** Screen to open, one of ActivityFragmentEnum's values. */
	private int menuController;

	public String getMessage() {
		return message;
	}

	public int getMenuController() {
		return menuController;
	}
}
