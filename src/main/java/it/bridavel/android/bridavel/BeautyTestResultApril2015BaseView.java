/*
 * Base row for one April 2015 survey result, with a title bar and a details area that opens and
 * closes. A subclass inflates its own layout in inflateView and then calls this class's
 * inflateView, which finds the details area and button and wires both the button and the title bar
 * to the same toggle. The constructors call inflateView, so each row is fully wired once it is
 * built. createItemForResult picks the subclass from the result's type string, and each subclass
 * fills its content in loadResult.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.bridavel.android.bridavel.dto.SurveyTest;

public abstract class BeautyTestResultApril2015BaseView extends LinearLayout {
	protected LinearLayout 		contentLayout;
	protected ImageButton		detailsButton;
	
	/**
	 * The fragment that hosts this row, set by the caller through setOwner.
	 */
	protected Fragment			owner;

	protected class ResultWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every URL itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A transparent background after loading lets the row's own background show through
			// the HTML.
			view.setBackgroundColor(Color.TRANSPARENT);
			super.onPageFinished(view, url);
		}
	}

	protected class ResultWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}
	}
	
	public BeautyTestResultApril2015BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateView();
	}

	public BeautyTestResultApril2015BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}

	public BeautyTestResultApril2015BaseView(Context context) {
		super(context);
		inflateView();
	}
	
	public Fragment getOwner() {
		return owner;
	}
	
	public void setOwner(Fragment owner) {
		this.owner = owner;
	}

	public static BeautyTestResultApril2015BaseView createItemForResult(SurveyTest result, Context context) {
		BeautyTestResultApril2015BaseView item = null;
		
		// Types are matched exactly and with case. Any other type returns null, so callers must
		// check the result.
		if (result.getType().compareTo("beauty_routine") == 0) {
			item = new BeautyTestResultApril2015BeautyRoutineView(context);
		} else if (result.getType().compareTo("products") == 0) {
			item = new BeautyTestResultApril2015ProductsView(context);
		} else if (result.getType().compareTo("veronesi") == 0) {
			item = new BeautyTestResultApril2015VeronesiView(context);
		}
		
		return item;
	}
	
	public void inflateView() {
		// These lookups need the subclass layout already inflated into this view, or the button is
		// null when its listener is set.
		contentLayout = (LinearLayout) findViewById(R.id.contentLayer);
		detailsButton = (ImageButton) findViewById(R.id.detailDisclosure);
		
		detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's selected state records whether the details are open. Both listeners
				// flip it, so a tap on the title or on the button has the same effect.
				boolean open = !detailsButton.isSelected();
				
				detailsButton.setSelected(open);
				
				if (open) {
					showDetails();
				} else {
					hideDetails();
				}
			}
		});

		findViewById(R.id.titleLayer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean open = !detailsButton.isSelected();
				
				detailsButton.setSelected(open);
				
				if (open) {
					showDetails();
				} else {
					hideDetails();
				}
			}
		});
	}
	
	public void showDetails() {
		// The null check covers a layout that has no content area.
		if (contentLayout != null) {
			contentLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideDetails() {
		if (contentLayout != null) {
			contentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the details area from one result.
	 */
	public abstract void loadResult(SurveyTest result);
}
