/*
 * Holds a registered user's account data: username, password, email, name, birth date and privacy
 * consent. Every field has a getter and a setter.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Utente registrato.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	private String email;
	private String firstname;
	private String lastname;
	/**
	 * This is a java.util.Date, so it holds a time as well as a day; any date-only formatting has
	 * to happen outside this class.
	 */
	private Date birth_date;
	/**
	 * privacy starts false, as boolean fields do, and stays false until setPrivacy sets it.
	 */
	private boolean privacy;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public Date getBirth_date() {
		return birth_date;
	}

	public void setBirth_date(Date birth_date) {
		this.birth_date = birth_date;
	}

	public boolean isPrivacy() {
		return privacy;
	}

	public void setPrivacy(boolean privacy) {
		this.privacy = privacy;
	}
}
