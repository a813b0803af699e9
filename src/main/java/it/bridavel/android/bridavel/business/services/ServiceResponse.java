package it.bridavel.android.bridavel.business.services;

import java.io.Serializable;

/**
 * Risposta base dei servizi: responseStatus vale "OK" o "KO", message porta il testo del servizio.
 */
public class ServiceResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String responseStatus;
	private String message;

	/**
	 * @return the responseStatus
	 */
	public String getResponseStatus() {
		return responseStatus;
	}

	/**
	 * @param responseStatus the responseStatus to set
	 */
	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
