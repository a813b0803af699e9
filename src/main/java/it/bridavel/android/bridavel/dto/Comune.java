/*
 * Describes a municipality with postal code and province; sorting and display both use the name.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Comune dello store locator; ordinato e mostrato per nome.
 */
public class Comune implements Serializable, Comparable<Comune> {

	private static final long serialVersionUID = 1L;

	private String comune;
	private String cap;
	private String prov;

	public String getComune() {
		return comune;
	}

	public String getCap() {
		return cap;
	}

	public String getProv() {
		return prov;
	}

	@Override
	public int compareTo(Comune another) {
		// This is a plain String.compareTo, so it is case-sensitive: "Zola" sorts before "aosta"
		// because uppercase letters come first. Both names must be non-null.
		return comune.compareTo(another.comune);
	}

	@Override
	public String toString() {
		return comune;
	}
}
