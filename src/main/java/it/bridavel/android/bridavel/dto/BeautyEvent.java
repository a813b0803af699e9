/*
 * Describes one beauty event with title, city, start date, image and coordinates; every field is
 * read through a getter.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Evento di bellezza con data, luogo e descrizione HTML.
 */
public class BeautyEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String name;
	private String description;
	private String city;
	private Date dateFrom;
	private String urlImage;
	/**
	 * lat and lng are plain doubles, so a coordinate that was never set reads as 0.0, not null.
	 */
	private double lat;
	private double lng;
	private boolean active;

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCity() {
		return city;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/**
	 * AbstractServices.getActivateObjectList finds this method by name through reflection and
	 * keeps the event only when it returns true.
	 */
	public boolean isActive() {
		return active;
	}
}
