package it.bridavel.android.bridavel.dto;

/**
 * Costanti comuni alle activity e ai fragment che la implementano.
 */
public interface Constants {

}
