/*
 * Result row for the beauty routine type. inflateView adds its own layout to this view before the
 * base wiring runs. loadResult shows a greeting with the stored user's first name and renders the
 * result value as HTML in a WebView. With no stored user or a null result, the row is left empty.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.LoginManager;
import it.bridavel.android.bridavel.dto.SurveyTest;
import it.bridavel.android.bridavel.dto.User;

public class BeautyTestResultApril2015BeautyRoutineView extends BeautyTestResultApril2015BaseView {

	public BeautyTestResultApril2015BeautyRoutineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BeautyTestResultApril2015BeautyRoutineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BeautyTestResultApril2015BeautyRoutineView(Context context) {
		super(context);
	}
	
	@Override
	public void inflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Attaching the layout to this view before super.inflateView lets the base class find the
	    // title bar, button and content area.
	    inflater.inflate(R.layout.beauty_test_result_routine_item, this);
	    
	    super.inflateView();
	}

	@Override
	public void loadResult(SurveyTest result) {
		// The greeting needs the signed-in user, so the whole row is skipped when none is stored.
		User user = LoginManager.getInstance().getStoredUser(getContext());
		
		if (user != null && contentLayout != null) {
			if (result != null) {
				TextView title = (TextView) contentLayout.findViewById(R.id.thanksText);
				
				if (title != null) {
					// A fixed greeting followed by the user's first name.
					title.setText("Grazie " + user.getFirstname());
				}
				
				if (result.getValue() != null) {
					WebView contentWebView = (WebView) contentLayout.findViewById(R.id.contentWebView);
					
					contentWebView.setWebViewClient(new ResultWebViewClient());
					contentWebView.setWebChromeClient(new ResultWebChromeClient());
					// The result value is rendered as HTML. The charset is given in the MIME type,
					// and the encoding argument is null.
					contentWebView.loadData(result.getValue(), "text/html; charset=UTF-8", null);
				}
			}
		}
	}
}
