/*
 * Shows the results of the April 2015 survey and lets the user request a PDF of them. The survey
 * id comes from the arguments. initData rebuilds the result container with one row view per
 * SurveyTest, below the send button and the progress view. Tapping send calls SurveyManager with
 * this fragment as the listener. onPDFLoadStart shows the progress view, and onPDFLoadEnd hides
 * it, clears the loadData guard and shows the returned message in a dialog. onStop hands this
 * fragment to SurveyManager's listener removal.
 */
package it.bridavel.android.bridavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.bridavel.android.bridavel.business.manager.SurveyManager;
import it.bridavel.android.bridavel.dto.SurveyTest;

public class BeautyTestApril2015ResultFragment
					extends BeautyTestResultFragment 
					implements SurveyManager.SurveyManagerPDFListener
{
	public static final String SURVAY_APRIL_2015_TEST_KEY = "SURVAY_APRIL_2015_TEST_KEY";
	protected View listProgress;
	protected boolean loadData;
	protected String surveyId = null;
	
	@Override
	public void setArguments(Bundle args) {
		if (args != null && args.getSerializable(SURVAY_APRIL_2015_TEST_KEY) != null)
		{
			// The value is read as Serializable and cast to String.
			surveyId = (String) args.getSerializable(SURVAY_APRIL_2015_TEST_KEY);
		}
		// The bundle is passed on unchanged, so the base class still receives its own keys.
		super.setArguments(args);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		contentView = inflater.inflate(R.layout.beauty_test_april_2015_result, container, false);
		
		containerResult = (LinearLayout) contentView.findViewById(R.id.containerResult);
		listProgress = contentView.findViewById(R.id.listProgress);
		loadData = false;
		View v = containerResult.findViewById(R.id.sendResultContainer);
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestPDF();
			}
		});

		return contentView;
	}
	
	@Override
	protected View getItemView(SurveyTest surveyTest) {
		// Inflates a new result detail row without a parent for each call.
		return LayoutInflater.from(getActivity()).
				inflate(R.layout.beauty_test_result_detail, null);
	}
	

	
	@Override
	public void onStop() {
		SurveyManager.getInstance().removePDFListenerIfEqual(this);
		super.onStop();	
	}
	
	protected void buildResultViews() {
		// Both fixed views are looked up before removeAllViews detaches them, so they can be added
		// back first.
		View sendResultContainer = containerResult.findViewById(R.id.sendResultContainer);
		View progressView = containerResult.findViewById(R.id.listProgress);
		containerResult.removeAllViews();
		// keep the send button and the progress view at the top
		containerResult.addView(sendResultContainer);
		containerResult.addView(progressView);
		
		if (surveyTestList != null && surveyTestList.size() > 0) {
			for (SurveyTest item : surveyTestList) {
				BeautyTestResultApril2015BaseView view = 
						BeautyTestResultApril2015BaseView.
							createItemForResult(item, getActivity());
				view.loadResult(item);
				// Every result row is tagged with this fragment's class name.
				view.setTag(this.getClass().getName()); 
				view.setOwner(this);
				containerResult.addView(view);
			}
		}
		containerResult.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void initData() {
		buildResultViews();
	}

	
	@Override
	public void onPDFLoadStart(SurveyManager manager) {
		listProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPDFLoadEnd(SurveyManager manager, String resultString) {
		// The guard is cleared on each outcome, including the error path from requestPDF, so the
		// user can request again.
		listProgress.setVisibility(View.GONE);
		loadData = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(resultString)
			.setNegativeButton(R.string.close_application, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	protected void requestPDF()
	{
		// While a request is in flight, further taps are ignored.
		if (!loadData)
		{
			if (surveyId != null && surveyId.length() > 0) {
				loadData = true;
				SurveyManager.getInstance().getPDFForSurvey(surveyId, this);
			}
			else {
				// A missing or empty id is reported through the same end path with a null manager
				// and the generic error message.
				onPDFLoadEnd(null, getString(R.string.generic_error_message));
			}
		}
	}
}
