/*
 * Shows one product of a treatment. setArguments takes the Product and the Treatment, onCreateView
 * binds the text and image views, and initData, run from onActivityCreated, fills them once they
 * exist. The product's name, title and detail text are written both to the main area and to a
 * popup. Two buttons fade the popup's detailLayout with GuiUtil.crossfadeView. A third button
 * opens PharmacyMapFragment with the user's location turned on.
 */
package it.bridavel.android.bridavel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.Product;
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

public class LineProductDetailFragment extends Fragment {

	public static final String PRODUCT_KEY = "PRODUCT_KEY";

    private View contentView;

    private Product product;
    private Treatment treatment;

    private View detailLayout;

    private TextView treatmentTitleText;
    private TextView treatmentDescriptionText;

    private ImageView imageProduct;

    private TextView titleText;
    private TextView subtitleText;
    private TextView descriptionText;

    private TextView titlePopupText;
    private TextView subtitlePopupText;
    private TextView descriptionPopupText;

    private DisplayImageOptions options;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public void setArguments(Bundle args) {
        // Each argument is read on its own, and either may be missing. A Bundle with a product but
        // no treatment leaves the treatment heading unfilled.
        if(args != null && args.getSerializable(PRODUCT_KEY) != null)
            this.product = (Product) args.getSerializable(PRODUCT_KEY);
        if(args != null && args.getSerializable(LineListFragment.TREATMENT_KEY) != null)
            this.treatment = (Treatment) args.getSerializable(LineListFragment.TREATMENT_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.line_product_detail, container, false);

        detailLayout = contentView.findViewById(R.id.detailLayout);

        treatmentTitleText = (TextView) contentView.findViewById(R.id.treatmentTitleText);
        treatmentDescriptionText = (TextView) contentView.findViewById(R.id.treatmentDescriptionText);

        imageProduct = (ImageView) contentView.findViewById(R.id.imageProduct);

        titleText = (TextView) contentView.findViewById(R.id.titleText);
        subtitleText = (TextView) contentView.findViewById(R.id.subtitleText);
        descriptionText = (TextView) contentView.findViewById(R.id.descriptionText);

        titlePopupText = (TextView) contentView.findViewById(R.id.titlePopupText);
        subtitlePopupText = (TextView) contentView.findViewById(R.id.subtitlePopupText);
        descriptionPopupText = (TextView) contentView.findViewById(R.id.descriptionPopupText);

        contentView.findViewById(R.id.productButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The open and close buttons call crossfadeView on the same detailLayout, with
                // true and false respectively.
                GuiUtil.crossfadeView(detailLayout, true);
            }
        });

        contentView.findViewById(R.id.closePopupButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GuiUtil.crossfadeView(detailLayout, false);
            }
        });

        contentView.findViewById(R.id.pharmacyButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The pharmacy map is opened without passing this product or treatment along.
            	showMaps();
            }
        });

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showHomeButton();
        HomeActivity.getInstance().showPromoBanner();

        // Options must be set before initData, which hands them to the image loader.
        options = GuiUtil.initDisplayImageOptions();

        // Runs after onCreateView has bound every view, since initData writes to those fields.
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name uses the product title and product line id, such as
        // "product-detail-Cream-5". Without a product, a fixed name is sent.
        if(product != null)
            GAService.track("product-detail-" + product.getProductTitle() + "-" + product.getProductLineId());
        else
            GAService.track("product-detail/");
    }

    private void initData() {
        // Without a product nothing is filled, and the layout's default content remains.
        if(product != null) {

            // A missing image URL skips loading and leaves the image view as the layout defines
            // it.
            if(product.getUrlImage() != null)
                imageLoader.displayImage(product.getUrlImage(), imageProduct, options, animateFirstListener);

            // Treatment texts are filled only when a treatment arrived with the arguments.
            if(treatment != null) {
                treatmentTitleText.setText(treatment.getTitle());
                treatmentDescriptionText.setText(treatment.getDescription());
            }

            titleText.setText(product.getProductName());
            subtitleText.setText(product.getProductTitle());
            descriptionText.setText(product.getProductDescriptionDetail());

            // The popup repeats the same three product texts as the main area.
            titlePopupText.setText(product.getProductName());
            subtitlePopupText.setText(product.getProductTitle());
            descriptionPopupText.setText(product.getProductDescriptionDetail());
        }
    }
    
    private void showMaps() {
    	PharmacyMapFragment pharmacyMapFragment = new PharmacyMapFragment();
    	Bundle args = new Bundle();
    	// Asks the map screen to show the user's location; no other argument is passed.
    	args.putBoolean(PharmacyMapFragment.SHOW_USER_LOCATION_KEY, true);
    	pharmacyMapFragment.setArguments(args);
        HomeActivity.getInstance().replaceFragment(pharmacyMapFragment);
    }

}
