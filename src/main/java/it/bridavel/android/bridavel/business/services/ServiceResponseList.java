/*
 * Gson target for service replies whose body maps each name to a list of T, on top of the common
 * fields of ServiceResponse.
 */
package it.bridavel.android.bridavel.business.services;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

public class ServiceResponseList<T> extends ServiceResponse {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Each key of the JSON body object maps to the parsed list of T.
	 */
	private LinkedTreeMap<String, List<T>> responseBody;

	/**
	 * @return the responseBody
	 */
	public LinkedTreeMap<String, List<T>> getResponseBody() {
		return responseBody;
	}

	/**
	 * @param responseBody the responseBody to set
	 */
	public void setResponseBody(LinkedTreeMap<String, List<T>> responseBody) {
		this.responseBody = responseBody;
	}
}
