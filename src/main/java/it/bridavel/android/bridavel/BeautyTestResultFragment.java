/*
 * Shows each survey result as a detail card with a title, description, image and two buttons.
 * setArguments keeps the result list from the bundle, onCreateView finds containerResult, and
 * onActivityCreated sets up the toolbar and image options before initData adds one card per
 * result. The lines button turns the result into a Treatment and opens LineListFragment; the
 * pharmacy button opens PharmacyMapFragment with SHOW_USER_LOCATION_KEY set to true. onResume
 * reports the screen to GAService.
 */
package it.bridavel.android.bridavel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

import java.util.List;

public class BeautyTestResultFragment extends Fragment {
	protected View contentView;
	protected LinearLayout containerResult;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	protected DisplayImageOptions options;

	protected List<SurveyTest> surveyTestList;

	@Override
	public void setArguments(Bundle args) {
		// A null bundle or a missing key leaves surveyTestList as it was, and initData then adds
		// nothing.
		if (args != null) {
			if (args.getSerializable(BeautyTestFragment.SURVAY_TEST_KEY) != null) {
				surveyTestList = (List<SurveyTest>) args
						.getSerializable(BeautyTestFragment.SURVAY_TEST_KEY);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.beauty_test_result, container, false);

		containerResult = (LinearLayout) contentView.findViewById(R.id.containerResult);

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		GAService.track("survey-result/");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().showPromoBanner();

		// Options have to exist before initData, because getItemView passes them to every image
		// load.
		options = GuiUtil.initDisplayImageOptions();

		initData();
	}

	protected void initData() {
		if (surveyTestList != null) {
			// Cards are appended in list order after any views containerResult already holds.
			for (SurveyTest surveyTest : surveyTestList) {
				containerResult.addView(getItemView(surveyTest));
			}
		}
	}

	protected View getItemView(final SurveyTest surveyTest) {
		LayoutInflater vi = LayoutInflater.from(getActivity());
		// Inflated without a parent; initData attaches it to containerResult.
		View view = vi.inflate(R.layout.beauty_test_result_detail, null);

		view.setTag(surveyTest);

		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		TextView descriptionText = (TextView) view.findViewById(R.id.descriptionText);
		ImageView image = (ImageView) view.findViewById(R.id.image);

		// With no survey image URL the image view keeps what the layout gives it.
		if (surveyTest.getUrlImageSurvey() != null) {
			imageLoader.displayImage(surveyTest.getUrlImageSurvey(), image, options, animateFirstListener);
		}

		titleText.setText(surveyTest.getTitle());
		descriptionText.setText(surveyTest.getDescription());

		view.findViewById(R.id.lineeButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// surveyTest is final so each button's listener opens the line for its own
						// card.
						openLine(surveyTest);
					}
				});

		view.findViewById(R.id.pharmacyButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMaps();
					}
				});

		return view;
	}

	private void openLine(SurveyTest surveyTest) {
		// apro la linea
		Treatment treatment = new Treatment();
		// The Treatment carries only these five values; activated is fixed at 1, and the image is
		// getUrlImage, not the survey image shown on the card.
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

	private void showMaps() {
		// Replaces the current screen with the pharmacy map and sets the bundle flag to show the
		// user location.
		PharmacyMapFragment pharmacyMapFragment = new PharmacyMapFragment();
		Bundle args = new Bundle();
		args.putBoolean(PharmacyMapFragment.SHOW_USER_LOCATION_KEY, true);
		pharmacyMapFragment.setArguments(args);

		HomeActivity.getInstance().replaceFragment(pharmacyMapFragment);
	}
}
