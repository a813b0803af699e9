/*
 * Handles the user account: it keeps the current user in preferences and calls the remote user
 * endpoints. storeUser writes the user as JSON plus separate email and password keys, and
 * getStoredUser puts those two keys back over the parsed object. Each remote call puts its
 * arguments in a map and sends them as a GET query. It reads the body as a string, parses it with
 * Gson into a response wrapper, and turns any failure into a ManagerException carrying the server
 * message or a generic one. login saves the HTTP cookie store in SessionUtil, which modifyUser,
 * logout and isAuthenticated then reuse, so those calls depend on an earlier login.
 */
package it.bridavel.android.bridavel.business.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.bridavel.android.bridavel.LoginActivity;
import it.bridavel.android.bridavel.business.manager.ManagerException;
import it.bridavel.android.bridavel.business.manager.SessionUtil;
import it.bridavel.android.bridavel.dto.User;
import it.bridavel.android.bridavel.util.FormatterUtil;
import it.bridavel.android.bridavel.util.PreferencesUtils;

import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Servizi per login
 */
public class LoginServices extends AbstractServices {
	
	private static final String TAG = "BridavelServices";

	private static LoginServices instance;
	
	private LoginServices() {
		super();
	}
	
	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static LoginServices getInstance() {
		if (instance == null)
			instance = new LoginServices();
		
		return instance;
	}
	
	/**
	 * Memorizza l'utente in preferences
	 * 
	 * @param context
	 * @param user
	 */
	public void storeUser(Context context, User user) {
		Gson simpleGson = createGson();
		String userStr = simpleGson.toJson(user);
		
		// The whole user goes under one key, and email and password also go under their own keys,
		// which getStoredUser reads back.
		PreferencesUtils.setString(context, "bridavel-settings-user", userStr);
		PreferencesUtils.setString(context, "bridavel-settings-user-mail", user.getEmail());
		PreferencesUtils.setString(context, "bridavel-settings-user-password", user.getPassword());
	}
	
	/**
	 * Rilegge l'utente in preferences
	 * 
	 * @param context
	 */
	public User getStoredUser(Context context) {
		// A null default means nothing stored, so the method returns null without parsing.
		String userStr = PreferencesUtils.getString(context, "bridavel-settings-user", null);
		
		User user = null;
		if (userStr != null) {
		    Gson gson = createGson();
		    
		    user = gson.fromJson(userStr, User.class);
		    
		    if (user != null) {
			    // The separately stored email and password replace whatever values the JSON copy
			    // held.
			    user.setEmail(PreferencesUtils.getString(context, "bridavel-settings-user-mail", null));
			    user.setPassword(PreferencesUtils.getString(context, "bridavel-settings-user-password", null));
		    }
		}
	    
	    return user;
	}
	
	public String getStoredUserEmail(Context context) {
    	
		return PreferencesUtils.getString(context, "bridavel-settings-user-mail", null);
	}
	
	/**
	 * Rimuove l'utente da preferences
	 * 
	 * @param context
	 */
	public void removeStoredUser(Context context) {
		// Only the JSON key is cleared, so getStoredUser returns null afterwards while
		// getStoredUserEmail still reads the mail key.
		PreferencesUtils.setString(context, "bridavel-settings-user", null);
	}
	
	
	public User register(User user) throws ManagerException {
		
		User retUser = null;
		String errorMessage = null;
		try {
			// Hashtable rejects null values, so a null field throws here; the catch below turns
			// that into the generic error message.
			Map<String, String> parameters = new Hashtable<String, String>();
			parameters.put("username", user.getUsername());
			parameters.put("password", user.getPassword());
			parameters.put("email", user.getUsername());
			parameters.put("firstname", user.getFirstname());
			parameters.put("lastname", user.getLastname());
			parameters.put("phone", "3333");
			int[] yearMonthDay = FormatterUtil.getYearMonthDayFromDate(user.getBirth_date());
			parameters.put("birth_date_year", String.valueOf(yearMonthDay[0]));
			// The value at index 1 is sent plus one, for example 4 goes out as 5.
			parameters.put("birth_date_month", String.valueOf(yearMonthDay[1]+1));
			parameters.put("birth_date_day", String.valueOf(yearMonthDay[2]));
			
			// The query built from the map is appended to the endpoint path, which is then
			// prefixed with the service base URL.
			String url = "user/createUser"+getParameters(parameters);
			
			HttpClient httpclient = getNewHttpClient();
			HttpGet http = new HttpGet("http://mobile-service.example/"+url);
			HttpResponse hres = httpclient.execute(http);
			HttpEntity ent = hres.getEntity();
			String ret = getResponseToString(ent.getContent());
			
			// Parse response
			Gson gson = createGson();
			// The TypeToken keeps the generic argument, so Gson builds User objects for the body
			// entries rather than plain maps.
			java.lang.reflect.Type listType = new TypeToken<ServiceResponseObject<User>>() {}.getType();
			ServiceResponseObject<User> json = gson.fromJson(ret, listType);
			if (isResponseValid(json, url)) {
				// The created user is read from the body entry named "createUser".
				retUser = json.getResponseBody().get("createUser");
			} else {
				errorMessage = json.getMessage();
			}
			
		} catch (Exception err) {
			Log.e(TAG, err.toString(), err);
			// Every exception, including a null parse result, ends up as the same generic message.
			errorMessage = LoginActivity.GENERIC_ERROR_MESSAGE;
		}
		
		// Both the server-error path and the exception path reach this single throw, so callers
		// see only ManagerException.
		if (errorMessage != null) {
			throw new ManagerException(errorMessage);
		}
		
		return retUser;
	}
	
	public User modifyUser(User user) throws ManagerException {
		User retUser = null;
		String errorMessage = null;
		try {
			Map<String, String> parameters = new Hashtable<String, String>();
			parameters.put("firstname", user.getFirstname());
			parameters.put("lastname", user.getLastname());
			parameters.put("phone", "3333");
			int[] yearMonthDay = FormatterUtil.getYearMonthDayFromDate(user.getBirth_date());
			parameters.put("birth_date_year", String.valueOf(yearMonthDay[0]));
			parameters.put("birth_date_month", String.valueOf(yearMonthDay[1]+1));
			parameters.put("birth_date_day", String.valueOf(yearMonthDay[2]));
			
			parameters.put("password", user.getPassword());
			
			String url = "user/modifyUser"+getParameters(parameters);
			
			DefaultHttpClient httpclient = getNewHttpClient();
			// Sends the cookies saved by login so the server links the change to the current
			// session.
			httpclient.setCookieStore(SessionUtil.getInstance().getCookie());
			
			HttpGet http = new HttpGet("http://mobile-service.example/"+url);
			HttpResponse hres = httpclient.execute(http);
			HttpEntity ent = hres.getEntity();
			String ret = getResponseToString(ent.getContent());
			
			// Parse response
			Gson gson = createGsonSmallDate();
			java.lang.reflect.Type listType = new TypeToken<ServiceResponseObject<User>>() {}.getType();
			ServiceResponseObject<User> json = gson.fromJson(ret, listType);
			if (isResponseValid(json, url)) {
				// The updated user comes from the body entry named "modifyUser".
				retUser = json.getResponseBody().get("modifyUser");
			} else {
				errorMessage = json.getMessage();
			}
			
		} catch (Exception err) {
			Log.e(TAG, err.toString(), err);
			errorMessage = LoginActivity.GENERIC_ERROR_MESSAGE;
		}
		
		if (errorMessage != null) {
			throw new ManagerException(errorMessage);
		}
		
		return retUser;
	}
	
	public User login(String user, String password) throws ManagerException {
		User retUser = null;
		String errorMessage = null;
		
		try {
			Map<String, String> parameters = new Hashtable<String, String>();
			parameters.put("username", user);
			parameters.put("password", password);
			
			String url = "user/login"+getParameters(parameters);
			
			DefaultHttpClient httpclient = getNewHttpClient();
			HttpGet http = new HttpGet("http://mobile-service.example/"+url);
			HttpResponse hres = httpclient.execute(http);
			HttpEntity ent = hres.getEntity();
			String ret = getResponseToString(ent.getContent());
			
			// setto il cookie nel singleton
			SessionUtil.getInstance().setCookie(httpclient.getCookieStore());
			
			Gson gson = createGsonSmallDate();
			LoginResponse json = gson.fromJson(ret, LoginResponse.class);
			// Success depends on the success flag in the parsed LoginResponse; a refused login
			// gets the login message, while exceptions get the generic one.
			if (json != null && json.success && user != null) {
				// ok
				retUser = json.getUser();
				
			} else {
				errorMessage = LoginActivity.LOGIN_ERROR_MESSAGE;
			}
		} catch (Exception err) {
			Log.e(TAG, err.toString(), err);
			errorMessage = LoginActivity.GENERIC_ERROR_MESSAGE;
		}
		
		if (errorMessage != null) {
			throw new ManagerException(errorMessage);
		}
		
		return retUser;
	}
	
	public void logout() {
		try {
			
			DefaultHttpClient httpclient = getNewHttpClient();
			// Uses the session cookies so the server ends the current session.
			httpclient.setCookieStore(SessionUtil.getInstance().getCookie());
					
			String url = "user/logout";
			
			HttpGet http = new HttpGet("http://mobile-service.example/"+url);
			httpclient.execute(http);
			
			// The local cookie is dropped only if the request returned without throwing; errors
			// are logged and not passed on.
			SessionUtil.getInstance().removeCookie();
			
		} catch (Exception err) {
			Log.e(TAG, err.toString(), err);
		}
	}
	
	
	public void sendMailReminder(String email) throws ManagerException {
		String errorMessage = null;
		try {
			Map<String, String> parameters = new Hashtable<String, String>();
			parameters.put("email", email);
			
			String url = "user/sendMailReminder"+getParameters(parameters);
			
			DefaultHttpClient httpclient = getNewHttpClient();
			HttpGet http = new HttpGet("http://mobile-service.example/"+url);
			HttpResponse hres = httpclient.execute(http);			
			HttpEntity ent = hres.getEntity();
			
			String ret = getResponseToString(ent.getContent());
			
			Gson gson = createGsonSmallDate();
			ServiceResponse json = gson.fromJson(ret, ServiceResponse.class);
			// Only a missing body or a status of "KO", in any case, counts as failure; any other
			// status, including none, is taken as sent.
			if (json == null || "KO".equalsIgnoreCase(json.getResponseStatus())) {
				if (json != null) {
					errorMessage = json.getMessage();
				} else {
					errorMessage = LoginActivity.GENERIC_ERROR_MESSAGE;
				}
			}
			
		} catch (Exception err) {
			Log.e(TAG, err.toString(), err);
			errorMessage = LoginActivity.GENERIC_ERROR_MESSAGE;
		}
		
		if (errorMessage != null) {
			throw new ManagerException(errorMessage);
		}
	}
	
	public boolean isAuthenticated() {
		
		try {
			DefaultHttpClient httpclient = getNewHttpClient();
			// Authentication is checked with the cookies saved by the last login.
			httpclient.setCookieStore(SessionUtil.getInstance().getCookie());
			
			HttpGet http = new HttpGet("http://mobile-service.example/"+"user/isAuthenticated");
			
			HttpResponse hres = httpclient.execute(http);
			HttpEntity ent = hres.getEntity();
			String ret = getResponseToString(ent.getContent());
			
			Gson gson = createGsonSmallDate();
			ServiceResponse json = gson.fromJson(ret, ServiceResponse.class);
			// Returns true only when the status is "OK" and the message is the text "true"; every
			// other reply and every exception gives false.
			if (json != null && "OK".equalsIgnoreCase(json.getResponseStatus())) {
				if ("true".equalsIgnoreCase(json.getMessage())) {
					return true;
				}
			}
		} catch (Exception err) {
			Log.e(TAG, err.toString(), err);
		}
		
		
		return false;
	}
}
