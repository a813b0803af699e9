/*
 * Keeps a single process-wide cookie store for the HTTP session and logs in again with stored
 * credentials when needed. getInstance creates the instance lazily. authSession is the entry
 * point, and it calls restoreSession only when no store is held or the login service reports the
 * session as not authenticated.
 */
package it.bridavel.android.bridavel.business.manager;

import android.content.Context;

import it.bridavel.android.bridavel.business.services.LoginServices;
import it.bridavel.android.bridavel.dto.User;

import org.apache.http.client.CookieStore;

public class SessionUtil {
	private static SessionUtil instance = null;
	private CookieStore cookieStore = null;
	
	private SessionUtil() {
		
	}
	
	public static SessionUtil getInstance() {
		if( instance == null ) {
			instance = new SessionUtil();
		}
		return instance;
	}
	
	public void setCookie(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
	
	public CookieStore getCookie() {
		return this.cookieStore;
	}
	
	public void removeCookie() {
		this.cookieStore = null;
	}
	
	/**
	 * Any refreshed session comes only through LoginServices.login, because this method never
	 * assigns cookieStore itself.
	 */
	public void authSession(Context context) {
		if(this.cookieStore == null) {
			// Cookie non in memoria, provo a sistemare
			restoreSession(context);
		}
		else {
			// Il cookie è presente in memoria, vediamo se è ancora valido
			if(!LoginServices.getInstance().isAuthenticated()) {
				restoreSession(context);
			}
		}
	}
	
	private void restoreSession(Context context) {
		User storedUser = LoginServices.getInstance().getStoredUser(context);
		// With no stored user nothing happens, and the session stays as it was.
		if(storedUser != null) {
			try {
				LoginServices.getInstance().login(storedUser.getEmail(),
						storedUser.getPassword());
			} catch (ManagerException e) {
				
			}
		}
	}
}
