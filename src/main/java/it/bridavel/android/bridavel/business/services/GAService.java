/*
 * Android service that stores its created instance in a static field so the static methods can
 * send analytics through EasyTracker. Until onCreate has run, every tracking call does nothing,
 * and binding is refused because onBind returns null.
 */
package it.bridavel.android.bridavel.business.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GAService extends Service{

	private static GAService instance = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
	public static void track(String screenName){
		if (instance != null){
			EasyTracker tracker = EasyTracker.getInstance(instance);
			// Sets the "&cd" field to the screen name before sending an app view hit.
			tracker.set("&cd", screenName);
			tracker.send(MapBuilder.createAppView().build());
		}
	}
	
	public static void trackStartActivity(Activity activity){
		if (instance != null)
			EasyTracker.getInstance(instance).activityStart(activity);
	}
	
	public static void trackEndActivity(Activity activity){
		if (instance != null)
			EasyTracker.getInstance(instance).activityStop(activity);
	}
}
