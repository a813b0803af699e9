package it.bridavel.android.bridavel.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Lettura di file
 */
public class IoUtils {
	
	private static final String TAG = "IoUtils";

	/**
	 * Legge un file degli assets come testo UTF-8; in caso di errore ritorna quanto letto fino a
	 * quel punto
	 * 
	 * @param context
	 * @param path percorso dentro assets, es. "html/privacy.html"
	 * @return
	 */
	public static String getStringOfAssetsFile(Context context, String path) {
		StringBuilder ret = new StringBuilder();
		
		try {
			appendLines(context.getAssets().open(path), ret);
		}
		catch (IOException err) {
			Log.e(TAG, err.toString(), err);
		}
		
		return ret.toString();
	}

	/**
	 * Aggiunge a ret le righe dello stream, letto come testo UTF-8, e lo chiude
	 * 
	 * @param stream
	 * @param ret
	 * @throws IOException
	 */
	public static void appendLines(InputStream stream, StringBuilder ret) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				ret.append(line).append("\n");
			}
		}
		finally {
			reader.close();
		}
	}
}
