/*
 * Shows one beauty tip at a time, an image and a title, and swaps to another tip when the device
 * is shaken. initData loads the tips and shows a first one; onSensorChanged watches the
 * accelerometer, which is registered only between onResume and onPause. getNextTip picks tips at
 * random without repeats, recording shown indexes in givenTips until every tip has been seen, then
 * starts over. displayTip fades the current tip out and the new one in, and the fade-out listener
 * reads tipToShow when it ends, so the latest tip chosen wins.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.BeautyTip;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class BeautyTipsFragment extends Fragment implements SensorEventListener {
	private View contentView;
	private ImageView beautyImageView;
	private TextView beautyTextView;

	private List<BeautyTip> beautyTips;
	/**
	 * Indexes into beautyTips already shown in the current round; cleared once it holds all of
	 * them.
	 */
	private HashMap<Integer, BeautyTip> givenTips;
	private BeautyTip tipToShow;

	private SensorManager sensorMgr;
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;
	/**
	 * One second, in the nanoseconds of the sensor event timestamps.
	 */
	private final long DELTA_TIME = 1000000000l;
	/**
	 * Timestamp of the last shake that changed the tip; 0 until one has been counted.
	 */
	private long lastTimeEvent;

	@Override
	public void onResume() {
		super.onResume();

		GAService.track("beauty-tips/");
		// Registered while the screen is in front only, and unregistered in onPause.
		sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		sensorMgr.unregisterListener(this);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.beauty_tips, container, false);

		beautyImageView = (ImageView) contentView.findViewById(R.id.beauty_tips_image);
		beautyTextView = (TextView) contentView.findViewById(R.id.beauty_tips_text);

		// Resets per-view state; initData creates a new givenTips, and lastTimeEvent 0 means no
		// shake has been counted yet.
		tipToShow = null;
		givenTips = null;
		lastTimeEvent = 0;

		// Starting fully transparent makes displayTip show the first tip with a plain fade-in
		// instead of a fade-out.
		beautyImageView.setAlpha(0.0f);
		beautyTextView.setAlpha(0.0f);

		sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().hidePromoBanner();

		initData();
	}

	@Override
	public void onDestroy() {
		sensorMgr = null;
		super.onDestroy();
	}

	private void initData() {
		beautyTips = ServicesManager.getInstance().getBeautyTips();

		// costruisco il pool di tips la prima volta
		givenTips = new HashMap<Integer, BeautyTip>(beautyTips.size());

		if (beautyTips.size() > 0) {
			BeautyTip firstTip = getNextTip();
			displayTip(firstTip);
		}
	}

	private BeautyTip getNextTip() {
		BeautyTip nextTip = null;

		int count = beautyTips.size();

		Random random = new Random();
		// nextInt throws for a count of 0, which is why both callers check beautyTips.size() > 0
		// first.
		int index = random.nextInt(count);

		if (givenTips.size() < count) {
			// Draws again until an unused index comes up, e.g. with 4 tips and indexes 0, 2 and 3
			// given, it loops until it draws 1.
			while (givenTips.containsKey(index)) {
				index = random.nextInt(count);
			}

			nextTip = beautyTips.get(index);

			Log.i("TIPS", "Show tips at index " + index);

			givenTips.put(index, nextTip);
		} else {
			// All tips seen: start a new round and pick again; the recursion goes one level only,
			// since givenTips is now empty and count is above 0.
			givenTips.clear();
			nextTip = getNextTip();
		}

		return nextTip;
	}

	private void displayTip(BeautyTip tip) {
		tipToShow = tip;

		if (tipToShow != null) {
			// Any visible alpha means a tip is on screen, so it fades out first and
			// hideAnimation's end shows tipToShow.
			if (beautyImageView.getAlpha() > 0.0f || beautyTextView.getAlpha() > 0.0f) {
				hideAnimation();
			} else {
				beautyTextView.setText(tipToShow.getTitle());

				// Tip images come from the app assets, e.g. an image value of x.png is read from
				// tips/x.png.
				setImageFromAssetPath("tips/" + tipToShow.getUrlImage());

				showAnimation();
			}
		}
	}

	private void setImageFromAssetPath(String assetPath) {
		AssetManager assetManager = getActivity().getAssets();
		InputStream tempStream;
		try {
			tempStream = assetManager.open(assetPath);
			Drawable drawable = Drawable.createFromStream(tempStream, null);
			tempStream.close();
			beautyImageView.setImageDrawable(drawable);
		} catch (IOException e) {
			beautyImageView.setImageDrawable(null);
		}
	}

	private void hideAnimation() {
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0); // Change
																	// alpha
																	// from
																	// fully
																	// visible
																	// to
																	// invisible
		fadeOutAnimation.setDuration(450); // duration
		fadeOutAnimation.setFillAfter(true); // Keep the last frame active after animation

		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				beautyImageView.setAlpha(1.0f);
				beautyTextView.setAlpha(1.0f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Reads tipToShow now, not when the fade began, so a tip picked during the fade is
				// the one shown.
				beautyTextView.setText(tipToShow.getTitle());

				setImageFromAssetPath("tips/" + tipToShow.getUrlImage());

				showAnimation();
			}
		});

		beautyImageView.startAnimation(fadeOutAnimation); // Start animation
															// (fade out)

		beautyTextView.startAnimation(fadeOutAnimation); // Start animation
															// (fade out)
	}

	private void showAnimation() {
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1); // Change
																	// alpha
																	// from
																	// invisible
																	// to fully
																	// visible
		fadeInAnimation.setDuration(450); // duration
		fadeInAnimation.setFillAfter(true); // Keep the last frame active after animation

		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The views start at alpha 0, which would hide the fade-in; setting 1 lets the
				// animation show and makes later displayTip calls take the fade-out path.
				beautyImageView.setAlpha(1.0f);
				beautyTextView.setAlpha(1.0f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		beautyImageView.startAnimation(fadeInAnimation); // Start animation
															// (fade in)

		beautyTextView.startAnimation(fadeInAnimation); // Start animation
														// (fade in)
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Events within one second of the last tip change are ignored, e.g. a last change at
		// 5,000,000,000 ns and an event at 5,600,000,000 ns gives 600,000,000, below DELTA_TIME.
		if (sensorEvent.timestamp - lastTimeEvent >= DELTA_TIME) {
			float x;
			float y;
			float z;
			float gX;
			float gY;
			float gZ;

			x = sensorEvent.values[0];
			y = sensorEvent.values[1];
			z = sensorEvent.values[2];

			gX = x / SensorManager.GRAVITY_EARTH;
			gY = y / SensorManager.GRAVITY_EARTH;
			gZ = z / SensorManager.GRAVITY_EARTH;

			// gForce will be close to 1 when there is no movement.
			float gForce = FloatMath.sqrt(gX * gX + gY * gY + gZ * gZ);

			// A reading must exceed twice gravity. For example, x = 19.6 gives gX of about 2.0,
			// which does not count as a shake.
			// An empty tip list has nothing to swap to, as in initData.
			if (gForce > SHAKE_THRESHOLD_GRAVITY && beautyTips.size() > 0) {
				BeautyTip nextTip = getNextTip();
				displayTip(nextTip);
				// Only a counted shake moves the window, so quiet readings never delay the next
				// swap.
				lastTimeEvent = sensorEvent.timestamp;
			}
		}
	}
}
