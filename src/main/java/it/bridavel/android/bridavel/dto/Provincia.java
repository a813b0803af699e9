/*
 * Describes a province by name and abbreviation; sorting and display both use the name.
 */
package it.bridavel.android.bridavel.dto;

import java.io.Serializable;

/**
 * Provincia dello store locator; ordinata e mostrata per nome.
 */
public class Provincia implements Serializable, Comparable<Provincia> {

	private static final long serialVersionUID = 1L;

	private String provincia;
	private String sigla;

	public String getProvincia() {
		return provincia;
	}

	public String getSigla() {
		return sigla;
	}

	@Override
	public int compareTo(Provincia another) {
		// Compares the names with case-sensitive String ordering, so "Roma" comes before "ancona".
		// Neither name may be null.
		return provincia.compareTo(another.provincia);
	}

	@Override
	public String toString() {
		return provincia;
	}
}
