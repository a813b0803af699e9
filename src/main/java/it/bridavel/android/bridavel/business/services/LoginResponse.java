/*
 * Holds the user/login reply; getUser returns the User the service sent back.
 */
package it.bridavel.android.bridavel.business.services;

import it.bridavel.android.bridavel.dto.User;

/**
 * Risposta del servizio user/login.
 */
public class LoginResponse {

	boolean success;
	private User user;

	public User getUser() {
		return user;
	}
}
