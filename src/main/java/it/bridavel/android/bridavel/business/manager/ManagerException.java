/*
 * Checked exception carrying a message, declared by LoginManager's service-calling methods.
 */
package it.bridavel.android.bridavel.business.manager;

public class ManagerException extends Exception {

	private static final long serialVersionUID = 1L;
	public ManagerException(String errorMessage) {
		super(errorMessage);
    }
}
