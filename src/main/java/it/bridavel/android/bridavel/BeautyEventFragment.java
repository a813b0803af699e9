/*
 * Shows a single BeautyEvent passed in through the arguments bundle: its title, its long-form
 * start date, its HTML description in a WebView that fades in once loaded, and an optional image
 * fetched with Universal Image Loader and sized to the image view's width. The map button hands
 * the same event to a BeautyEventMapFragment, but only when it has coordinates. The instance is
 * retained, so the event field outlives the view, while onStop drops the image loader and listener
 * and each onCreateView makes them again before initData uses them.
 */
package it.bridavel.android.bridavel;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.BeautyEvent;
import it.bridavel.android.bridavel.util.FormatterUtil;
import it.bridavel.android.bridavel.util.GuiUtil;

public class BeautyEventFragment extends Fragment {
    private ImageLoader imageLoader=ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener=new EventDisplayListener();

    public static final String BEAUTY_EVENT_KEY="BEAUTY_EVENT_KEY";
    public BeautyEventFragment() {
    }

    private TextView nameText;
    private TextView dateText;
    private WebView contentWebView;
    private ImageView image;

    private View mContentView;

    /**
     * Set only by setArguments; while it is null the view shows no data and the map button does
     * nothing.
     */
    private BeautyEvent beautyEvent;

    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        // Reads the event straight from the bundle; a null bundle or a missing key keeps whatever
        // event was set before.
        if (args!=null && args.getSerializable(BEAUTY_EVENT_KEY)!=null) {
            beautyEvent=(BeautyEvent)args.getSerializable(BEAUTY_EVENT_KEY);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().hidePromoBanner();
        HomeActivity.getInstance().showHomeButton();
        options=GuiUtil.initDisplayImageOptions();

        // A retained instance keeps beautyEvent when the activity is recreated, and a new view is
        // then filled from it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView=inflater.inflate(R.layout.beauty_event, null);
        nameText=(TextView)mContentView.findViewById(R.id.nameText);
        dateText=(TextView)mContentView.findViewById(R.id.dateText);
        contentWebView=(WebView)mContentView.findViewById(R.id.contentWebView);
        image=(ImageView)mContentView.findViewById(R.id.image);

        mContentView.findViewById(R.id.mapsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMaps();
            }
        });
        // onStop drops the loader and listener, and a retained instance makes its view again
        imageLoader=ImageLoader.getInstance();
        animateFirstListener=new EventDisplayListener();
        initData();

        GAService.track("beauty-event/");

        return mContentView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The loader and listener are nulled here; onCreateView makes them again before initData.
        animateFirstListener=null;
        imageLoader.stop();
        imageLoader=null;
    }

    private void initData() {
        if (beautyEvent!=null) {
            nameText.setText(beautyEvent.getTitle());
            dateText.setText(FormatterUtil.dateToStringExtended(beautyEvent.getDateFrom()));

            // The description starts invisible; onPageFinished sets the page background
            // transparent and fades it in from 0 to 1 over 350 ms.
            contentWebView.setAlpha(0.0f);
            // The description is HTML text, not an address; the charset goes in the MIME type, so
            // the encoding argument is null.
            contentWebView.loadData(beautyEvent.getDescription(), "text/html; charset=UTF-8", null);

            contentWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    super.onPageFinished(view, url);
                    contentWebView.setAlpha(1.0f);
                    Animation anim_alpha = new AlphaAnimation(0.0f, 1.0f);
                    anim_alpha.setDuration(350);
                    anim_alpha.setFillEnabled(true);
                    contentWebView.startAnimation(anim_alpha);
                }
            });

            // With no image address the image view keeps whatever the layout gives it.
            if (beautyEvent.getUrlImage() != null) {
                imageLoader.loadImage(beautyEvent.getUrlImage(), options, animateFirstListener);
            }
        }
    }

    private void goToMaps() {
        // A latitude or longitude of exactly 0.0 counts as no location, so such events never open
        // the map.
        if (beautyEvent!=null && beautyEvent.getLat()!=0.0 && beautyEvent.getLng()!=0.0) {
            BeautyEventMapFragment beautyEventMapFragment = new BeautyEventMapFragment();

            Bundle dBundle = new Bundle();
            dBundle.putSerializable(BEAUTY_EVENT_KEY, beautyEvent);

            beautyEventMapFragment.setArguments(dBundle);
            HomeActivity.getInstance().addFragment(beautyEventMapFragment, getClass().getName());
        }
    }


    /**
     * loadImage is given no target view, so this listener puts the bitmap into the image field
     * itself after resizing that view.
     */
    protected class EventDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (loadedImage!=null) {
                ImageView imageView=image;
                // Width in pixels when the download completes; before layout it is 0, which gives
                // a scale of 0 and a 0 by 0 view.
                float width=imageView.getWidth();
                float desity=getActivity().getResources().getDisplayMetrics().density;

                scaleImage(imageView, loadedImage, (int)width);

                imageView.setImageDrawable(new BitmapDrawable(getResources(), loadedImage));
            }
        }
    }

    /**
     * Changes only the view's layout size, not the bitmap: the scale is the smaller of bound/width
     * and bound/height, so the result fits a square of side bound and touches it on one axis.
     * Example: an 800 by 400 bitmap with bound 400 gives 0.5 and 1.0, scale 0.5, size 400 by 200.
     */
    private void scaleImage(ImageView view, Bitmap src, int boundBoxInDp) {
        // Get current dimensions
        int width = src.getWidth();
        int height = src.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) boundBoxInDp) / width;
        float yScale = ((float) boundBoxInDp) / height;
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Now change ImageView's dimensions to match the scaled image
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) (LinearLayout.LayoutParams) view.getLayoutParams());
        params.width = (int)(width*scale);
        params.height = (int)(height*scale);

        view.setLayoutParams(params);
    }

    /**
     * Multiplies by the screen density and rounds, so 10 dp at density 1.5 gives 15 px.
     */
    private int dpToPx(int dp) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }
}
