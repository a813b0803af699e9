/*
 * Queries a remote store-locator endpoint and parses its JSON replies with Gson. Each search
 * method builds one query fragment and passes it to getData, which adds it to a fixed URL and
 * returns the parsed store list. The province and comune tables are fetched once and kept in
 * fields of the singleton, and getComuniByProvincia filters the cached comuni. Failures are logged
 * and come back as null, and a cache that failed to load stays null, so the next call tries again.
 */
package it.bridavel.android.bridavel.business.services;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.bridavel.android.bridavel.dto.Comune;
import it.bridavel.android.bridavel.dto.Provincia;
import it.bridavel.android.bridavel.dto.Store;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreLocatorServices extends AbstractServices {
	
	private static final String TAG = "StoreLocatorServices";
	
	private static StoreLocatorServices instance;
	
	private StoreLocatorServices() {
		super();
	}
	
	public static StoreLocatorServices getInstance() {
		if (instance == null)
			instance = new StoreLocatorServices();
		
		return instance;
	}
	
	/**
	 * Lazily filled caches that live as long as the singleton; null means not loaded yet or the
	 * last load failed.
	 */
	private List<Provincia> allProvincie;
	private List<Comune> allComuni;
	
	@SuppressLint("DefaultLocale")
	public List<Store> getStoreByProv(String prov) {
		
		// prov in maiuscolo
		return getData("prov="+ (prov != null ? prov.toUpperCase() : ""));
	}
	
	public List<Store> getStoreByCap(String cap) {
		
		return getData("cap="+cap);
	}
	
	public List<Store> getStoreByLocation(double lat, double lon) {
		
		// The doubles use Java's default text form, for example 45.0 and 9.19 give
		// "lat=45.0&lon=9.19".
		return getData("lat="+lat+"&lon="+lon);
	}
	
	public List<Store> getStoreByComune(Comune comune) {
		// Searches by the postal code of the given comune, so comune must not be null.
		return getData("cap="+comune.getCap());
	}
	
	public List<Store> getData(String params) {
		
		// "params" contiene uno dei parametri di ricerca
		
		List<Store> ret = null;
		
		try {

			// params is added after "&", so it must be one or more key=value pairs with no leading
			// "&".
			String url = "http://storelocator.example/nwstorelocator/StoreGeoUtility?area=LIE&"+params;
			
			// prendo lo stream contenente il file
			InputStream input = retrieveStream(url);
			
			// With no charset given, InputStreamReader decodes the reply with the platform default
			// charset.
			Reader reader = new InputStreamReader(input);
			// le informazioni sono json, le memorizzo dentro la lista
			Gson gson = createGson();
			java.lang.reflect.Type listType = new TypeToken<List<Store>>() {}.getType();
			ret = gson.fromJson(reader, listType);
			
		} catch (Exception err) {
			Log.e(TAG, err.getMessage(), err);
			// Any failure returns null rather than an empty list, so callers must check for null.
			ret = null;
		}
		
		return ret;
	}
	
	public List<Provincia> getProvincie() {
		
		// Fetches only while the cache is empty; later calls return the same list object.
		if (allProvincie == null) {
			try {
				
				String url = "http://storelocator.example/nwstorelocator/StoreGeoUtility?area=LIE&tabella=prov";
				
				// prendo lo stream contenente il file
				InputStream input = retrieveStream(url);
	
				Reader reader = new InputStreamReader(input);
				// le informazioni sono json, le memorizzo dentro la lista
				Gson gson = createGson();
				java.lang.reflect.Type listType = new TypeToken<List<Provincia>>() {}.getType();
				allProvincie = gson.fromJson(reader, listType);
				
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
			
			if (allProvincie != null) {
				// ordino per lista
				Collections.sort(allProvincie);
			}
		}
		
		return allProvincie;
	}
	
	public List<Comune> getComuniByProvincia(String prov) {
		loadCacheComuni();
		
		List<Comune> ret = null;
		
		if (allComuni != null) {
			
			// A new list is built, so the cache is not changed; no match gives an empty list, and
			// a failed load gives null.
			ret = new ArrayList<Comune>();
			
			for (Comune comune: allComuni) {
				// Each cached comune needs a non-null province code; a null prov argument matches
				// none of them.
				if (comune.getProv().equalsIgnoreCase(prov)) {
					ret.add(comune);
				}
			}

			Collections.sort(ret);
		}
		
		return ret;
	}
	
	public void loadCacheComuni() {
		// Same load-once rule as the province cache, but this list is not sorted; filtered results
		// are sorted in getComuniByProvincia.
		if (allComuni == null){
			try {
				String url = "http://storelocator.example/nwstorelocator/StoreGeoUtility?area=LIE&tabella=comuni";
				
				// prendo lo stream contenente il file
				InputStream input = retrieveStream(url);
				Reader reader = new InputStreamReader(input);
				// le informazioni sono json, le memorizzo dentro la lista
				Gson gson = createGson();
				java.lang.reflect.Type listType = new TypeToken<List<Comune>>() {}.getType();
				allComuni = gson.fromJson(reader, listType);
				
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
		}
	}
}
