package it.bridavel.android.bridavel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.Constants;

public class SplashActivity extends Activity implements Constants{

	public final static String SPLASH_URL = "SPLASH_URL";
	private String url;
	private WebView webView;
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash_activity);
	    findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	finish();
            }
	    });
	    // The extra is read straight from getExtras, so the starting intent must carry extras.
	    url = getIntent().getExtras().getString(SPLASH_URL);
	    
	    webView = (WebView)findViewById(R.id.webview);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl(url);
	    webView.setWebViewClient(new SplashWebViewClient());
    }

    @Override
	public void onResume() {
		super.onResume();
		if(url != null){
			GAService.track("splash-page?url=" + url);
		}else{
			GAService.track("splash-page/");
		}
	}
    
	@Override
	public void onStart() {
		super.onStart();
		GAService.trackStartActivity(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GAService.trackEndActivity(this);
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView's history and falls through to the default handling only
	    // when there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	 private class SplashWebViewClient extends WebViewClient{
		 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			if(url != null && url.startsWith("http://")){
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HomeActivity.getInstance().getAppVersionUrl(url))));
				handled = true;
			}else if(url != null && url.startsWith("bridavel://")){
				Intent data = new Intent();
				data.putExtra("BRIDAVEL_PROTOCOL_ACTION_KEY", url.substring("bridavel://".length()));
				setResult(RESULT_OK, data);
				finish();
				handled = true;
			}
			return handled;
		}
	}
}
