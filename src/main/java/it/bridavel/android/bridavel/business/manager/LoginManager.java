package it.bridavel.android.bridavel.business.manager;

import android.content.Context;

import it.bridavel.android.bridavel.business.services.LoginServices;
import it.bridavel.android.bridavel.dto.User;

/**
 * Wraps LoginServices for login, registration and profile update, keeping the logged-in user
 * stored between app starts.
 */
public class LoginManager extends AbstractManager {

	private static LoginManager instance;
	
	private LoginManager() {
		
	}
	
	/**
	 * Singleton access method to the LoginManager.
	 * 
	 * @return
	 */
	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}
	
	/**
	 * Return the stored user email
	 */
	public String getStoredUserEmail(Context context) {
		return LoginServices.getInstance().getStoredUserEmail(context);
	}	
	
	/**
	 * Return the stored user 
	 */
	public User getStoredUser(Context context) {
		return LoginServices.getInstance().getStoredUser(context);		
	}
	
	/**
	 * Destroy the user session.
	 */
	public boolean logout(Context context) {
		LoginServices.getInstance().logout();
		LoginServices.getInstance().removeStoredUser(context);		
		return true;
	}

	/**
	 * Check if the user is stored (thus the user is logged in)
	 */
	public boolean isLogged(Context context) {
		User user = LoginServices.getInstance().getStoredUser(context);
		if (user != null && user.getEmail() != null && user.getEmail().trim().length() > 0 && 
				user.getPassword() != null && user.getPassword().trim().length() > 0)
			return true;
		else return false;
	}

	/**
	 * Performs a user registration then, if the registration has success, perform a login
	 * and stores the user in the preferences in order for the next app start the user will be 
	 * already logged in.
	 * @param user
	 * @return true in case the registration has been completed; false in case of error.
	 * @throws ManagerException
	 */
	public boolean register(Context context, User user) throws ManagerException {
		// Registration does not sign in by itself: on success a separate login follows with the
		// submitted password.
		User retUser = LoginServices.getInstance().register(user);
		if (retUser != null) {
			// The password is copied from the submitted user so the login call below has it.
			retUser.setPassword(user.getPassword());
			
			retUser = LoginServices.getInstance().login(retUser.getEmail(), retUser.getPassword());
			if (retUser != null) {
				// Set the password of the user in the User object
				retUser.setPassword(user.getPassword());
				
				// Save the user object in the preferences
				LoginServices.getInstance().storeUser(context, retUser);
				return true;				
			} else return false;
		}
		else return false;
	}	
	
	/**
	 * Performs a user login and stores the user in the preferences in order 
	 * for the next app start the user will be already logged in.
	 * 
	 * @param username
	 * @param password
	 * @return true in case of logged in; otherwise false.
	 * @throws ManagerException
	 */
	public boolean login(Context context, String username, String password) throws ManagerException {
		User retUser = LoginServices.getInstance().login(username, password);
		if (retUser != null) {
			// The stored record keeps the password as typed, since that is what isLogged and
			// session renewal read.
			retUser.setPassword(password);
			LoginServices.getInstance().storeUser(context, retUser);
			return true;
		}
		else return false;
	}		
	
	/**
	 * Performs the user update of his personal data and rewrites the user record in his/her preferences.
	 * 
	 * If the given user has no password, the stored user's password is used for the update
	 * and kept in the stored record.
	 * 
	 * @param context
	 * @param user
	 * @return
	 * @throws ManagerException
	 */
	public boolean update(Context context, User user) throws ManagerException {
		// The session is renewed first because modifyUser needs an authenticated session.
		SessionUtil.getInstance().authSession(context);
		User storedUser = LoginServices.getInstance().getStoredUser(context);
		
		// A blank password is replaced by the stored one, so the update never sends an empty
		// password; this requires a stored user, otherwise it throws NullPointerException.
		if (user.getPassword() == null || user.getPassword().trim().length() <= 0)
			user.setPassword(storedUser.getPassword());
		
		User retUser = LoginServices.getInstance().modifyUser(user);
		if (retUser != null) {
			// After the substitution above this branch is normally taken; the else only applies
			// when the stored password was blank too.
			if (user.getPassword() != null && user.getPassword().trim().length() > 0) { 
				retUser.setPassword(user.getPassword());
			}
			else {
				retUser.setPassword(storedUser.getPassword());
			}
			
			LoginServices.getInstance().storeUser(context, retUser);
			return true;
		}
		else return false;
	}			
	
	/**
	 * Perform the password reminder by email.
	 * 
	 * @param context
	 * @param email
	 * @return true when the request has been sent
	 * @throws ManagerException
	 */
	public boolean sendMailReminder(Context context, String email) throws ManagerException {
		// Returns true once the request call returns; failures surface only as exceptions.
		LoginServices.getInstance().sendMailReminder(email);
		return true;
	}

}
