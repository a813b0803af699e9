/*
 * Lists the products of one treatment. The Treatment comes in through setArguments, and its image
 * is shown at the top. A background AsyncTask fetches the treatment's products from
 * ServicesManager by id and fills an ArrayAdapter. Tapping a row opens LineProductDetailFragment
 * with both the treatment and the tapped Product. The loadData flag is set in the constructor and
 * cleared after a successful fetch, so a retained instance does not fetch again when
 * onActivityCreated runs a second time.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.Product;
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class LineListFragment extends ListFragment {

	/**
	 * Bundle key for the Treatment; LineProductDetailFragment reads its treatment with this same
	 * key.
	 */
	public static final String TREATMENT_KEY = "TREATMENT_KEY";

    private View contentView;
    private View listProgress;

    private Treatment treatment;

    private LineAdapter adapter;

    private ImageView imageView;

    /**
     * Stays true until products arrive. A null result from the service leaves it true, so the next
     * onActivityCreated tries again.
     */
    private boolean loadData = false;

    private DisplayImageOptions options;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

  public LineListFragment(){
    loadData = true;
  }
    
    @Override
    public void setArguments(Bundle args) {
        // Only the treatment is taken from the arguments. A Bundle without it leaves treatment
        // null, and initData then loads nothing.
        if(args != null && args.getSerializable(TREATMENT_KEY) != null)
            this.treatment = (Treatment) args.getSerializable(TREATMENT_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name includes title and id: a treatment titled "Face" with id 12 gives
        // "treatments-detail-Face-12". Without a treatment, a fixed name is sent.
        if(treatment != null)
            GAService.track("treatments-detail-" + treatment.getTitle() + "-" + treatment.getId());
        else
            GAService.track("treatments-detail/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing the container with false gives the layout its parent's layout params without
        // attaching it; the fragment manager attaches the returned view.
        contentView = inflater.inflate(R.layout.line_list, container, false);

        listProgress = contentView.findViewById(R.id.listProgress);
        
        imageView = (ImageView) contentView.findViewById(R.id.image);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showHomeButton();
        HomeActivity.getInstance().showPromoBanner();

        options = GuiUtil.initDisplayImageOptions();

        // Retaining the instance keeps treatment, adapter and loadData when the activity is
        // recreated.
        setRetainInstance(true);       

        // The header image is loaded only when there is a treatment that has an image URL.
        if(treatment != null && treatment.getUrlImage() != null)
        	imageLoader.displayImage(treatment.getUrlImage(), imageView, options, animateFirstListener);
        
        if (loadData)
            initData();
    }

    private void initData() {
        if(treatment != null) {

            // Starts with an empty list that LoadDataTask fills, so the list shows nothing until
            // the fetch ends.
            adapter = new LineAdapter(getActivity(), new ArrayList<Product>());
            setListAdapter(adapter);

            // The service call runs off the main thread; the adapter and progress view are touched
            // only in the task's main-thread callbacks.
            new LoadDataTask().execute();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // getView tags only rows that have a product, so a tap on an untagged row does nothing.
        if(v.getTag() != null) {
        	LineProductDetailFragment lineProductDetailFragment = new LineProductDetailFragment();
            Bundle args = new Bundle();
            // The treatment goes along with the product so the detail screen can show the
            // treatment's title and description.
            args.putSerializable(TREATMENT_KEY, treatment);
            args.putSerializable(LineProductDetailFragment.PRODUCT_KEY, (Product) v.getTag());
            lineProductDetailFragment.setArguments(args);
            HomeActivity.getInstance().replaceFragment(lineProductDetailFragment);
        }
    }


    private class LoadDataTask extends AsyncTask<Void, Void, List<Product>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the fetch: it drops old rows and shows the progress
            // view.
            adapter.clear();
            adapter.notifyDataSetChanged();
            listProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            // Runs on a background thread and asks for the products of this treatment's id, using
            // the outer fragment's activity as the context.
            return ServicesManager.getInstance().getListProductByProductLineId(LineListFragment.this.getActivity(), treatment.getId());
        }

        @Override
        protected void onPostExecute(List<Product> productList) {

            // Progress is hidden whether or not the fetch returned a list.
            listProgress.setVisibility(View.GONE);

            // A null result adds nothing and keeps loadData true. For example, three products
            // append three rows, followed by a single notify.
            if (productList != null) {
                for (Product product : productList)
                    adapter.add(product);

                adapter.notifyDataSetChanged();
                loadData = false;
            }
        }
    }


    /**
     * The adapter
     *
     */
    private class LineAdapter extends ArrayAdapter<Product> {

        private LayoutInflater inflater;

        public LineAdapter(Context context, List<Product> items) {
            super(context, R.layout.line_list_item, items);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.line_list_item, null);
            }

            Product item = getItem(position);

            if(item != null) {
            	// The row is tagged with its product so that onListItemClick can pass it to the
            	// detail screen.
            	v.setTag(item);
            	
            	// A null icon URL clears the picture, so a recycled row does not keep its old one.
            	ImageView image = (ImageView) v.findViewById(R.id.image);
            	imageLoader.displayImage(item.getUrlIconImage(), image, options, animateFirstListener);

                TextView titleText = (TextView) v.findViewById(R.id.titleText);
                titleText.setText(item.getProductName());
                
                TextView descriptionText = (TextView) v.findViewById(R.id.descriptionText);
                descriptionText.setText(item.getProductTitle());
            }

            return v;
        }
    }

}
