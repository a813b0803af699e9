package it.bridavel.android.bridavel.business.services;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.bridavel.android.bridavel.business.manager.SessionUtil;
import it.bridavel.android.bridavel.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Metodi comuni ai servizi
 */
public abstract class AbstractServices {
	
	private static final String TAG = "AbstractServices";
	
	/* Formati delle date nei json */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String SMALL_DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Esegue la GET sull'url con il cookie di sessione e ritorna lo stream della risposta, null se
	 * la risposta non e' 200 o in caso di errore
	 * 
	 * @param url
	 * @return
	 */
	protected InputStream retrieveStream(String url) {
		DefaultHttpClient client = getNewHttpClient();
		// the session of the logged user, as LoginServices sends it
		if (SessionUtil.getInstance().getCookie() != null) {
			client.setCookieStore(SessionUtil.getInstance().getCookie());
		}
		HttpGet getRequest = new HttpGet(url);
		
		try {
			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			
			if (statusCode != HttpStatus.SC_OK) {
				Log.w(TAG, "Error " + statusCode + " for URL " + url);
				return null;
			}
			
			HttpEntity getResponseEntity = getResponse.getEntity();
			// read whole and closed here, so the connection is released
			return new ByteArrayInputStream(EntityUtils.toByteArray(getResponseEntity));
		}
		catch (IOException e) {
			getRequest.abort();
			Log.w(TAG, "Error for URL " + url, e);
		}
		
		return null;
	}
	
	protected DefaultHttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
	
	/**
	 * Gson con date complete (DATE_FORMAT)
	 */
	protected Gson createGson() {
		return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
	}
	
	/**
	 * Gson con date senza orario (SMALL_DATE_FORMAT)
	 */
	protected Gson createGsonSmallDate() {
		return new GsonBuilder().setDateFormat(SMALL_DATE_FORMAT).create();
	}
	
	/**
	 * La risposta e' valida se presente e con stato "OK"
	 * 
	 * @param response
	 * @param url
	 * @return
	 */
	protected boolean isResponseValid(ServiceResponse response, String url) {
		if (response != null && "OK".equalsIgnoreCase(response.getResponseStatus())) {
			return true;
		}
		
		Log.w(TAG, "Invalid response for URL " + url + (response != null ? ": " + response.getMessage() : ""));
		return false;
	}
	
	/**
	 * Ritorna i soli elementi della lista con la proprieta' "active" a true
	 * 
	 * @param list
	 * @return
	 */
	protected <T> List<T> getActivateObjectList(List<T> list) {
		List<T> ret = new ArrayList<T>();
		
		if (list != null) {
			for (T obj : list) {
				try {
					Method isActive = obj.getClass().getMethod("isActive");
					if (Boolean.TRUE.equals(isActive.invoke(obj))) {
						ret.add(obj);
					}
				}
				catch (Exception err) {
					Log.e(TAG, err.toString(), err);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Costruisce la query string "?nome=valore&..." con i valori codificati in UTF-8
	 * 
	 * @param parameters
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected String getParameters(Map<String, String> parameters) throws UnsupportedEncodingException {
		String ret = "";
		
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			ret += (ret.length() == 0 ? "?" : "&") + URLEncoder.encode(parameter.getKey(), "UTF-8") + "=" + URLEncoder.encode(parameter.getValue(), "UTF-8");
		}
		
		return ret;
	}
	
	/**
	 * Legge tutto lo stream come testo UTF-8
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	protected String getResponseToString(InputStream stream) throws IOException {
		StringBuilder ret = new StringBuilder();
		IoUtils.appendLines(stream, ret);
		return ret.toString();
	}
}
