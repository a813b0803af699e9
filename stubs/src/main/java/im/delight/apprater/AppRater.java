/*
 * Stand-in for the AppRater library (im.delight.apprater): a "rate this app" prompt. show() opens
 * an AlertDialog with the title, text and three choices set by setPhrases, at most once for each
 * activity it is made with. "Rate now" opens the app's store page (market://details?id=<package>)
 * and, like "never", is remembered in SharedPreferences so the prompt no longer shows; "later"
 * only closes it, so it asks again on a later start.
 */
package im.delight.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class AppRater {

	private static final String PREFERENCES = "im.delight.apprater";
	private static final String PREF_DONE = "done";

	/** The activity the prompt was last shown for, so resuming it does not ask again. */
	private static WeakReference<Activity> lastShownFor;

	private final Activity activity;
	private int title, text, rateNow, rateLater, rateNever;

	public AppRater(Activity activity) {
		this.activity = activity;
	}

	public void setPhrases(int title, int text, int rateNow, int rateLater, int rateNever) {
		this.title = title;
		this.text = text;
		this.rateNow = rateNow;
		this.rateLater = rateLater;
		this.rateNever = rateNever;
	}

	public void show() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_DONE, false)) {
			return;
		}
		if ((lastShownFor != null) && (lastShownFor.get() == activity)) {
			return;
		}
		lastShownFor = new WeakReference<Activity>(activity);
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(rateNow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DONE, true).apply();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException err) {
							// no store app on the device
						}
					}
				})
				.setNeutralButton(rateLater, null)
				.setNegativeButton(rateNever, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DONE, true).apply();
					}
				})
				.show();
	}
}
