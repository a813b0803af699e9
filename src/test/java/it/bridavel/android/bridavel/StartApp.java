/*
 * Starts the local server and builds the launcher activity, then gives its background loading
 * about four seconds before reading the screen. The texts of the visible views go to standard
 * output, and the decor view is drawn into a PNG. The server is stopped in the finally block even
 * if drawing fails.
 */
package it.bridavel.android.bridavel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/**
 * The README's start command: starts the stub server, runs the launcher activity under
 * Robolectric, prints the texts that the first screen shows and saves target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// 40 rounds of 100 ms: the sleep lets worker threads run, and idling the main looper
			// runs what they posted to it.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("== Texts on the first screen ==");
			printTexts(root);
			// The bitmap takes the decor view's current width and height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Screen saved to target/home.png ==");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE hides its whole subtree, so the walk does not go into its
		// children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, and the walk goes depth first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
