/*
 * Gson target for service replies whose body maps each name to one T; register reads "createUser"
 * from it and modifyUser reads "modifyUser".
 */
package it.bridavel.android.bridavel.business.services;

import com.google.gson.internal.LinkedTreeMap;

public class ServiceResponseObject<T> extends ServiceResponse {
	
	private static final long serialVersionUID = 1L;

	private LinkedTreeMap<String, T> responseBody;

	/**
	 * @return the responseBody
	 */
	public LinkedTreeMap<String, T> getResponseBody() {
		return responseBody;
	}

	/**
	 * @param responseBody the responseBody to set
	 */
	public void setResponseBody(LinkedTreeMap<String, T> responseBody) {
		this.responseBody = responseBody;
	}
}
