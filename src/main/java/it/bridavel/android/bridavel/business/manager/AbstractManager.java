/*
 * Empty base type extended by the singleton manager classes.
 */
package it.bridavel.android.bridavel.business.manager;

public abstract class AbstractManager {

}
