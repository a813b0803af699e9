package it.bridavel.android.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.bridavel.android.bridavel.dto.Product;
import it.bridavel.android.bridavel.dto.Treatment;

/**
 * Walks the treatments menu from categories to sub-category sections, then to product lines and
 * one product's detail popup, checking rows through the adapters' own views. A second case holds
 * an AsyncTask's background work on a paused executor. That lets the test release the results only
 * after the activity is destroyed.
 */
public class TreatmentsTest extends AppTest {

	@Test
	public void categoriesSectionsLinesAndProductDetail() {
		startHome();
		clickMenu(3);
		// list() waits for the exact row count, here 3 categories.
		ListView list = list(TreatmentsCategoriesListFragment.class, 3);
		assertEquals("Viso", text(list.getAdapter().getView(0, null, list), R.id.nameText));
		clickRow(list, 0);

		// one header a sub-category, its lines under it: idratazione (2 lines), anti-età (1)
		list = list(TreatmentsListFragment.class, 5);
		// The subtitle repeats the category chosen on the previous screen.
		assertEquals("Viso", text(current().getView(), R.id.subtitleText));
		ListAdapter sections = list.getAdapter();
		assertEquals("Idratazione", text(sections.getView(0, null, list), R.id.list_header_title));
		assertEquals("Anti-età", text(sections.getView(3, null, list), R.id.list_header_title));
		assertFalse(sections.isEnabled(3));
		assertEquals("Lift Rigenerante", ((Treatment) sections.getItem(4)).getTitle());
		// Row 1 is the first line under the first header.
		clickRow(list, 1);

		list = list(LineListFragment.class, 2);
		assertEquals("Hydra Intensiva Siero", text(list.getAdapter().getView(1, null, list), R.id.titleText));
		// a product with an icon and no main image shows its icon; a row recycled for one without
		// an icon shows no picture
		((Product) list.getAdapter().getItem(0)).setUrlImage(null);
		// With urlImage cleared, the row still asks the image loader for a picture, the icon.
		View row = list.getAdapter().getView(0, null, list);
		ImageView icon = (ImageView) row.findViewById(R.id.image);
		assertNotNull(ImageLoader.getInstance().getLoadingUriForView(icon));
		((Product) list.getAdapter().getItem(1)).setUrlIconImage(null);
		// Passing the first row as convertView reuses it for product 1, whose icon was cleared. No
		// loader request and no drawable may remain, or the recycled row would keep product 0's
		// picture.
		list.getAdapter().getView(1, row, list);
		assertNull(ImageLoader.getInstance().getLoadingUriForView(icon));
		assertNull(icon.getDrawable());
		clickRow(list, 1);

		LineProductDetailFragment detail = waitForFragment(LineProductDetailFragment.class);
		assertEquals("Hydra Intensiva", text(detail.getView(), R.id.treatmentTitleText));
		assertEquals("Siero concentrato", text(detail.getView(), R.id.subtitleText));
		View popup = view(R.id.detailLayout);
		// The detail popup starts hidden, and the product button opens it.
		assertEquals(View.GONE, popup.getVisibility());
		click(R.id.productButton);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("Hydra Intensiva Siero", text(popup, R.id.titlePopupText));
		click(R.id.closePopupButton);
		// The popup is checked only after the main looper's clock has moved on by one second, so
		// work it posts with a delay has run.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, popup.getVisibility());
	}

	@Test
	public void treatmentsArrivingWhenTheScreenIsGone() {
		startHome();
		clickMenu(3);
		ListView list = list(TreatmentsCategoriesListFragment.class, 3);
		// The paused executor keeps the AsyncTask's background work from running until runAll.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		clickRow(list, 0);
		ListFragment treatments = waitForFragment(TreatmentsListFragment.class);
		// runAll runs the background part, but its result goes through the main looper, which the
		// test has not idled yet.
		background.runAll();
		// the app is closed before the results arrive
		home.pause().stop().destroy();
		idle();
		// The adapter stays null: the result that arrives after destroy is not put into the list.
		assertNull(treatments.getListAdapter());
	}

	/** Waits for the screen's list to hold count rows. */
	private ListView list(Class<? extends ListFragment> type, final int count) {
		final ListFragment fragment = waitForFragment(type);
		// Both checks are needed: an adapter set before its rows are in would fail the later row
		// checks.
		waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == count);
		return fragment.getListView();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
