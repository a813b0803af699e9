/*
 * Draws ChooseBar and CircleIndicator and reads the image positions from the canvas description.
 * It also feeds ChooseBar a single ACTION_DOWN at a given x to see which option it selects.
 */
package it.bridavel.android.bridavel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The widgets drawn on a 600 x 200 canvas, whose legacy shadow lists the images drawn and where. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WidgetsTest {

	@Test
	public void chooseBarSelectsTheOptionTouchedAndPointsAtIt() {
		ChooseBar bar = new ChooseBar(RuntimeEnvironment.getApplication());
		bar.setItems(new String[] { "Mai", "A volte", "Spesso", "Sempre" });
		// margins of 60, 24 px option images: options centred at 72, 220, 380 and 528
		draw(bar);
		// After a touch at 300, between the centres, option 0 is expected.
		touch(bar, 300);
		assertEquals(0, bar.getSelectedOption());
		touch(bar, 380);
		assertEquals(2, bar.getSelectedOption());
		// the 40 px pointer over it
		assertTrue(draw(bar).contains("drawable/seek_point at (360,0)"));
		// The pointer is drawn half its 40 px, 20 px, left of the option's centre: 380 - 20 = 360
		// above, and 528 - 20 = 508 here.
		touch(bar, 528);
		assertEquals(3, bar.getSelectedOption());
		assertTrue(draw(bar).contains("drawable/seek_point at (508,0)"));
	}

	@Test
	public void chooseBarWithOneOptionDrawsItAtBothEnds() {
		ChooseBar bar = new ChooseBar(RuntimeEnvironment.getApplication());
		bar.setItems(new String[] { "Sempre" });
		// With one option the pointer is at 52, that is 72 - 20, the first centre.
		assertTrue(draw(bar).contains("drawable/seek_point at (52,0)"));
	}

	@Test
	public void circleIndicatorLightsTheSelectedOneOfItsCentredRow() {
		CircleIndicator indicator = new CircleIndicator(RuntimeEnvironment.getApplication());
		indicator.setIndicators(4);
		indicator.setIndicatorSelected(2);
		// four 20 px indicators centred in 600 px, from 260; the third lit
		String drawn = draw(indicator);
		// 4 x 20 = 80 px, and (600 - 80) / 2 = 260. With no gaps, index 2 starts at 260 + 2 x 20 =
		// 300 and index 3 at 320.
		assertTrue(drawn.contains("drawable/indicator_off at (260,0)"));
		assertTrue(drawn.contains("drawable/indicator_on at (300,0)"));
		assertTrue(drawn.contains("drawable/indicator_off at (320,0)"));
	}

	private static String draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return Shadows.shadowOf(canvas).getDescription();
	}

	private static void touch(View view, float x) {
		// The bar gets only an ACTION_DOWN at y 20, with no move or up event after it.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
	}
}
