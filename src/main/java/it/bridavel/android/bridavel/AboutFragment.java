package it.bridavel.android.bridavel;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;

/**
 * Shows an about page whose address is fetched in the background and then loaded into a WebView,
 * with a blocking progress dialog until the page finishes or fails.
 */
public class AboutFragment extends Fragment {

    private View mContentView;
    private WebView mMainWebView;

    private ProgressDialog pDialog;

    private String urlString;

    @Override
    public void onResume() {
        super.onResume();

        GAService.track("about/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView=inflater.inflate(R.layout.about, null);
        LoginActivity.getInstance().showBackButton();
        LoginActivity.getInstance().showHomeButton();
        mMainWebView=(WebView) mContentView.findViewById(R.id.mainWebView);
        // A fully transparent background lets the layout behind show through the web content.
        mMainWebView.setBackgroundColor(Color.TRANSPARENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Software layering is applied only from Honeycomb on, since setLayerType does not
            // exist below that API level.
            mMainWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onCreateView because the task needs getActivity() for the
        // progress dialog.
        new LoadDataTask().execute();
    }


    /**
     * A null url skips loading entirely and only dismisses the progress dialog shown by
     * LoadDataTask.
     */
    protected void loadURL(String url) {
        urlString=url;
        if (urlString!=null) {
            // Both a finished page and a load error dismiss the dialog; it is not cancelable, so
            // these, a missing address and the view's end are the only ways it closes.
            mMainWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (pDialog!=null) {
                        pDialog.dismiss();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (pDialog!=null) {
                        pDialog.dismiss();
                    }
                }
            });
            mMainWebView.loadUrl(url);
        } else if (pDialog!=null) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the progress dialog belongs to the activity going away with this view
        if (pDialog!=null) {
            pDialog.dismiss();
        }
    }


    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.about_wait_message));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until the page loads, fails or has no address.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; the returned url may be null.
            return ServicesManager.getInstance().getAboutPage();
        }


        @Override
        protected void onPostExecute(String url) {
            loadURL(url);
        }
    }
}
