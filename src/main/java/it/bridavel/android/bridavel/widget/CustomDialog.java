package it.bridavel.android.bridavel.widget;

import android.app.AlertDialog;
import android.content.Context;

import it.bridavel.android.bridavel.R;

/**
 * Dialog di uso comune
 */
public class CustomDialog {

	/**
	 * Avviso con il messaggio indicato e pulsante OK
	 * 
	 * @param context
	 * @param stringId messaggio
	 */
	public static void showWarningDialog(Context context, int stringId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_title_warning);
		builder.setMessage(stringId);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}
}
