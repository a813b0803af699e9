package it.bridavel.android.bridavel;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.Promo;

public class PromoDetailFragment extends Fragment {

	public static final String PROMO_KEY = "PROMO_KEY";

	private View contentView;
	private WebView	webView;

	private Promo promo;

	/**
	 * Does not call super, so the base Fragment does not keep the bundle; only the promo is taken
	 * from it.
	 */
	public void setArguments(Bundle args) {
		if(args!=null && args.getSerializable(PROMO_KEY)!=null){
			this.promo = (Promo)args.getSerializable(PROMO_KEY);
		}
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.contentView = inflater.inflate(R.layout.promo_detail, container, false);

		webView = (WebView)contentView.findViewById(R.id.webView);

		webView.setBackgroundColor(Color.TRANSPARENT);
		
		contentView.findViewById(R.id.pharmacyButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMaps();
			}
		});

		return this.contentView;
	}


	/**
	 * called when activity is create
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().hidePromoBanner();

		initData();
	}


	@Override
	public void onResume() {
		super.onResume();
		if(this.promo != null){
			// The tracked label includes the promo title and id; without a promo a generic label
			// is used.
			GAService.track("promo-detail-" + this.promo.getTitle() + "-" + this.promo.getPromotionId());
		} else {
			GAService.track("promo-detail/");
		}
	}
	
	private void initData() {

		// If there is no promo or no detail URL, the WebView stays empty and no custom client is
		// installed.
		if(promo!=null && promo.getUrlDetail()!=null){
			webView.loadUrl(promo.getUrlDetail());
			webView.setWebViewClient(new PromoWebViewClient());
		}
		
	}

	/**
	 * view maps of pharmacy list
	 */
	private void showMaps(){
		
		PharmacyMapFragment pharmacyMapFragment = new PharmacyMapFragment();
		Bundle args = new Bundle();
		args.putBoolean(PharmacyMapFragment.SHOW_USER_LOCATION_KEY, true);
		pharmacyMapFragment.setArguments(args);
		HomeActivity.getInstance().replaceFragment(pharmacyMapFragment);
	}

	private class PromoWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean ret = false;
			if (url != null && url.startsWith("http://")) {

				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HomeActivity.getInstance().getAppVersionUrl(url))));
				ret =  true;

			} else if (url != null && url.startsWith("bridavel://")) {
				HomeActivity.getInstance().openMenu(url.substring("bridavel://".length()));
				ret = true;
			}
			return ret;
		}
	}
}
