/*
 * Shows a survey result as HTML in a web view, with a button that opens an add-to-calendar dialog.
 * inflateView builds the layout and wires the button, and loadResult fills the web view from the
 * result's value.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.util.AddToCalendarDialogFragment;

public class BeautyTestResultApril2015VeronesiView extends BeautyTestResultApril2015BaseView {

	public BeautyTestResultApril2015VeronesiView(Context context) {
		super(context);
	}

	public BeautyTestResultApril2015VeronesiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BeautyTestResultApril2015VeronesiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void inflateView() {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.beauty_test_result_veronesi_item, this);

		// The lookup works only because the layout was inflated into this view on the line above.
		findViewById(R.id.addToCalendarButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AddToCalendarDialogFragment dialog = new AddToCalendarDialogFragment();
				dialog.show(getOwner().getChildFragmentManager(), "");
			}
		});

		super.inflateView();
	}

	@Override
	public void loadResult(SurveyTest result) {
		if (result.getValue() != null) {
			WebView contentWebView = (WebView) contentLayout.findViewById(R.id.contentWebView);
			// Both clients are set before loadData so they already handle this page.
			contentWebView.setWebViewClient(new ResultWebViewClient());
			contentWebView.setWebChromeClient(new ResultWebChromeClient());

			// The value is the page markup itself, not a URL; a null value leaves the web view
			// untouched.
			contentWebView.loadData(result.getValue(), "text/html; charset=UTF-8", null);
		}
	}
}
