/*
 * Stand-in for the Google Analytics for Android v3 EasyTracker: one tracker per app. Nothing is
 * sent anywhere: each hit, the tracker's fields (set, plus "&tid" from the ga_trackingId string)
 * overlaid with the hit's own, is kept in memory in the order sent (getHits, the stand-in's own,
 * for tests). activityStart sends an app view named after the activity class when the
 * ga_autoActivityTracking bool resource is true.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final boolean autoActivityTracking;

	private EasyTracker(Context context) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		int id = res.getIdentifier("ga_trackingId", "string", packageName);
		if (id != 0) {
			fields.put("&tid", res.getString(id));
		}
		id = res.getIdentifier("ga_autoActivityTracking", "bool", packageName);
		autoActivityTracking = (id != 0) && res.getBoolean(id);
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
	}

	public void activityStart(Activity activity) {
		if (autoActivityTracking) {
			Map<String, String> hit = MapBuilder.createAppView().build();
			hit.put("&cd", activity.getClass().getCanonicalName());
			send(hit);
		}
	}

	public void activityStop(Activity activity) {
		// no hit: the stand-in keeps no sessions
	}

	/** Stand-in only: the hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return hits;
	}
}
