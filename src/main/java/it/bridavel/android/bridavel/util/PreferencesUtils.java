/*
 * Reads and writes string values in the app's default SharedPreferences.
 */
package it.bridavel.android.bridavel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Accesso alle preferences dell'applicazione
 */
public class PreferencesUtils {

	/**
	 * defValue is returned when the key is absent.
	 */
	public static String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}
	
	/**
	 * Un valore null rimuove la chiave
	 */
	public static void setString(Context context, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		// commit writes to storage synchronously on the calling thread; its boolean result is
		// ignored.
		editor.commit();
	}
}
