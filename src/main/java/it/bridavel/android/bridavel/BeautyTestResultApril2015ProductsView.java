/*
 * Shows the products linked to one survey result as a list of tappable rows. loadResult passes the
 * result's value string to LoadDataTask, which asks ServicesManager for the product details off
 * the UI thread and stores them in products. onPostExecute then calls buildProductViews, which
 * replaces the rows in contentLayout with one getView row per product. Tapping a row opens
 * LineProductDetailFragment for that row's product.
 */
package it.bridavel.android.bridavel;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.dto.Product;
import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class BeautyTestResultApril2015ProductsView extends BeautyTestResultApril2015BaseView {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;
	/**
	 * Written only in LoadDataTask's UI-thread callbacks and read by buildProductViews; 8 is an
	 * initial capacity, not a limit.
	 */
	private ArrayList<Product> products = new ArrayList<Product>(8);

	public BeautyTestResultApril2015ProductsView(Context context) {
		super(context);
	}

	public BeautyTestResultApril2015ProductsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BeautyTestResultApril2015ProductsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void inflateView() {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.beauty_test_result_products_item, this);

		super.inflateView();
	}

	@Override
	public void loadResult(SurveyTest result) {
		// Options are set before the task starts so every row that getView builds later uses them.
		options = GuiUtil.initDisplayImageOptions();
		String idsSeparatedByComma;
		// A null result, null value or empty string starts no request and leaves any rows already
		// shown in place.
		if (result != null && result.getValue() != null && result.getValue().length() > 0) {
			idsSeparatedByComma = result.getValue();
			new LoadDataTask().execute(idsSeparatedByComma);
		}
	}

	public void buildProductViews() {
		// Clearing first makes each load replace the rows instead of appending, e.g. a second
		// result with 3 products leaves 3 rows, not old plus new.
		contentLayout.removeAllViews();
		for (Product product : products) {
			View v = getView(product);
			contentLayout.addView(v);
		}
	}

	public View getView(Product item) {
		// Returns null for a null product; otherwise a new row with the product as its tag, which
		// the click handler reads back.
		View v = null;
		if (item != null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.line_list_item, null);
			v.setTag(item);

			// With no icon URL the image view keeps whatever the layout gives it.
			if (item.getUrlIconImage() != null) {
				ImageView image = (ImageView) v.findViewById(R.id.image);
				imageLoader.displayImage(item.getUrlIconImage(), image, options, animateFirstListener);
			}

			TextView titleText = (TextView) v.findViewById(R.id.titleText);
			titleText.setText(item.getProductName());

			TextView descriptionText = (TextView) v.findViewById(R.id.descriptionText);
			descriptionText.setText(item.getProductTitle());

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					LineProductDetailFragment lineProductDetailFragment = new LineProductDetailFragment();
					Bundle args = new Bundle();
					args.putSerializable(LineProductDetailFragment.PRODUCT_KEY, (Product) v.getTag());
					lineProductDetailFragment.setArguments(args);
					// getTag here resolves to this products view, not the clicked row, so the
					// fragment is added under this view's tag.
					HomeActivity.getInstance().addFragment(lineProductDetailFragment,
							(String) getTag());
				}
			});
		}
		return v;
	}

	private class LoadDataTask extends AsyncTask<String, Void, List<Product>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Empties the list before the background fetch starts; the rows on screen stay until
			// onPostExecute rebuilds them.
			products.clear();
		}

		@Override
		protected List<Product> doInBackground(String... params) {
			List<Product> productsDetailsList = null;

			if (params.length > 0) {
				String idsSeparatedByComma = params[0];
				// Runs off the UI thread; the cast requires this view to have been created with an
				// Activity context.
				productsDetailsList = ServicesManager.getInstance().getProductsDetailsList(
						(Activity) getContext(), idsSeparatedByComma);
			}

			return productsDetailsList;
		}

		@Override
		protected void onPostExecute(List<Product> productList) {
			// aggiorno la lista
			products.clear();
			// A null from the service leaves products empty, so buildProductViews removes every
			// row.
			if (productList != null) {
				products.addAll(productList);
			}

			buildProductViews();
		}
	}
}
