/*
 * Lists survey results as image banners and opens the matching line list when one is tapped.
 * setArguments keeps the result list from the bundle; onActivityCreated sets up the toolbar and
 * image options and, while loadData is true, runs initData. initData drops null entries, hides the
 * progress view and binds the list to ResultTestAdapter. Each row carries its SurveyTest as a tag,
 * which onListItemClick turns into a Treatment for LineListFragment.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class BeautyTestResultBannerFragment extends ListFragment {
	private View contentView;
	private View listProgress;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private List<SurveyTest> surveyTestList;

	/**
	 * True from construction until initData has bound a list, so a later onActivityCreated on the
	 * same instance does not run initData again.
	 */
	private boolean loadData = false;

	public BeautyTestResultBannerFragment() {
		loadData = true;
	}

	@Override
	public void setArguments(Bundle args) {
		// A null bundle or a missing key leaves surveyTestList as it was.
		if (args != null) {
			if (args.getSerializable(BeautyTestFragment.SURVAY_TEST_KEY) != null) {
				surveyTestList = (List<SurveyTest>) args
						.getSerializable(BeautyTestFragment.SURVAY_TEST_KEY);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.beauty_test_result_banner, container, false);

		listProgress = contentView.findViewById(R.id.listProgress);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().showPromoBanner();

		options = GuiUtil.initDisplayImageOptions();

		if (loadData) {
			initData();
		}
	}

	private void initData() {
		// With no list the progress view stays visible and loadData stays true.
		if (surveyTestList != null) {
			// Copies without nulls, e.g. [a, null, b] becomes [a, b], so the adapter shows two
			// rows and never gets a null item.
			List<SurveyTest> tmp = new ArrayList<SurveyTest>();
			for (SurveyTest surveyTest : surveyTestList) {
				if (surveyTest != null) {
					tmp.add(surveyTest);
				}
			}
			surveyTestList = tmp;

			listProgress.setVisibility(View.GONE);
			setListAdapter(new ResultTestAdapter(getActivity(), surveyTestList));

			loadData = false;
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// The tag is set in getView only for a non-null item, so a row without one is ignored
		// here.
		SurveyTest surveyTest = (SurveyTest) v.getTag();
		if (surveyTest != null) {
			// apro l'area
			Treatment treatment = new Treatment();
			// Builds a Treatment from the result's fields with activated set to 1, then replaces
			// the current screen with the line list for it.
			treatment.setActivated(1);
			treatment.setId(surveyTest.getId());
			treatment.setParentId(surveyTest.getParentId());
			treatment.setTitle(surveyTest.getTitle());
			treatment.setUrlImage(surveyTest.getUrlImage());

			LineListFragment lineListFragment = new LineListFragment();
			Bundle args = new Bundle();
			args.putSerializable(LineListFragment.TREATMENT_KEY, treatment);
			lineListFragment.setArguments(args);
			HomeActivity.getInstance().replaceFragment(lineListFragment);
		}

	}

	private class ResultTestAdapter extends ArrayAdapter<SurveyTest> {

		private List<SurveyTest> items;
		private LayoutInflater inflater;

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ResultTestAdapter(Context context, List<SurveyTest> items) {
			super(context, R.layout.beauty_test_result_banner_item, items);
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycles convertView when given, so every field set below has to be set again for
			// each position.
			View v = convertView;

			if (v == null) {
				v = inflater.inflate(R.layout.beauty_test_result_banner_item, null);
			}

			SurveyTest item = items.get(position);

			if (item != null) {
				v.setTag(item);
				// A null URL clears the recycled row's banner.
				ImageView image = (ImageView) v.findViewById(R.id.image);
				imageLoader.displayImage(item.getUrlImage(), image, options, animateFirstListener);
			}

			return v;
		}
	}
}
