package it.bridavel.android.bridavel.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import it.bridavel.android.bridavel.R;

/**
 * Utility per l'interfaccia
 */
public class GuiUtil {

	/**
	 * Opzioni comuni per il caricamento delle immagini: cache in memoria e su disco
	 * 
	 * @return
	 */
	public static DisplayImageOptions initDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	/**
	 * Mostra (show true) o nasconde (show false) la view con una dissolvenza; a fine dissolvenza
	 * la view nascosta va in GONE
	 * 
	 * @param view
	 * @param show
	 */
	public static void crossfadeView(final View view, boolean show) {
		int duration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		if (show) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1f).setDuration(duration).setListener(null);
		} else {
			view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Dialog con titolo, messaggio e pulsante OK
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void showMessageDialog(Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		View rootView = activity.getLayoutInflater().inflate(R.layout.alertdialog, null);
		builder.setView(rootView);
		
		((TextView) rootView.findViewById(R.id.title)).setText(title);
		((TextView) rootView.findViewById(R.id.message)).setText(message);
		
		builder.setPositiveButton(android.R.string.ok, null);
		
		builder.create().show();
	}
}
