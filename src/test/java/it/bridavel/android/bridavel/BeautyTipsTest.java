/*
 * Checks the beauty tips screen, opened from drawer row 5, which shows a tip with its image and
 * changes it when the device is shaken. A fake accelerometer is added before the home screen
 * starts, and readings are pushed through the shadow sensor manager. The second test checks that
 * the screen listens only while the activity is resumed, and that a restore after the process is
 * killed begins at home.
 */
package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class BeautyTipsTest extends AppTest {

	@Test
	public void showsTipWithItsImageAndShakeGivesAnother() {
		ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// The sensor is added before startHome, so it is already present when the tips screen
		// looks for an accelerometer.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		startHome();
		clickMenu(5);
		waitForFragment(BeautyTipsFragment.class);
		TextView text = (TextView) view(R.id.beauty_tips_text);
		ImageView image = (ImageView) view(R.id.beauty_tips_image);
		String tip = text.getText().toString();
		Drawable tipImage = image.getDrawable();
		assertNotEquals("", tip);
		assertNotNull(tipImage);
		// a shake, more than twice the gravity (5 s after boot, in nanoseconds): the tip fades out
		// and another fades in
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 25f, 5f, 9.8f }).setTimestamp(5000000000L).build());
		// One second of the main looper lets the fade out and the fade in run to the end.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotEquals(tip, text.getText().toString());
		assertNotSame(tipImage, image.getDrawable());
		// The new image is a different drawable, and it is not empty.
		assertNotNull(image.getDrawable());
		// the same shake's next reading, half a second later, gives no other tip
		tip = text.getText().toString();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 25f, 5f, 9.8f }).setTimestamp(5500000000L).build());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(tip, text.getText().toString());
	}

	@Test
	public void shakesAreHeardOnlyWhileShownAndARestoreStarts() {
		ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		startHome();
		clickMenu(5);
		BeautyTipsFragment tips = waitForFragment(BeautyTipsFragment.class);
		assertTrue(sensors.hasListener(tips));
		// Pausing the activity unregisters the fragment as a sensor listener, and resuming
		// registers it again.
		home.pause();
		assertFalse(sensors.hasListener(tips));
		home.resume();
		assertTrue(sensors.hasListener(tips));
		// the process is killed on this screen: the app starts again, at home
		Bundle state = new Bundle();
		// Saving the state, stopping, and then building a fresh HomeActivity from that bundle
		// models the process being killed: the new activity gets only the bundle.
		home.pause().saveInstanceState(state).stop();
		activity = Robolectric.buildActivity(HomeActivity.class).setup(state).get();
		assertTrue(current() instanceof HomeFragment);
	}
}
