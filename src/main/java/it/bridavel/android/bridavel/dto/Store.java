/*
 * Describes one store found by the locator, with code, name, address, phone and coordinates; every
 * field is read-only.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Farmacia restituita dallo store locator.
 */
public class Store implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codcli;
	private String ragsoc;
	private String indirizzo;
	private String cap;
	private String localita;
	private String prov;
	private String tel;
	private double lat;
	/**
	 * Coordinates here are lat and lon, unlike lat and lng in BeautyEvent, so code that handles
	 * both classes must use each class's own getters.
	 */
	private double lon;
	private boolean top;

	public String getCodcli() {
		return codcli;
	}

	public String getRagsoc() {
		return ragsoc;
	}

	public String getIndirizzo() {
		return indirizzo;
	}

	public String getCap() {
		return cap;
	}

	public String getLocalita() {
		return localita;
	}

	public String getProv() {
		return prov;
	}

	public String getTel() {
		return tel;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	/**
	 * This class has isTop in place of the isActive method that most DTOs here expose.
	 */
	public boolean isTop() {
		return top;
	}
}
