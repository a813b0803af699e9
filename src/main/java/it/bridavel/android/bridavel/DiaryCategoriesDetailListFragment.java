/*
 * Lists the treatments for the diary named by one survey category and opens a LineListFragment for
 * the row that is tapped. The list is fetched in the background through ServicesManager and poured
 * into an ArrayAdapter whose rows carry their Treatment as the view tag. onListItemClick reads
 * that tag back. The instance is retained, and loadData stays true until a non-null list arrives.
 * A failed fetch therefore reloads the next time the activity is created.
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
import it.bridavel.android.bridavel.dto.SurveyCategory;
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.util.FormatterUtil;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class DiaryCategoriesDetailListFragment extends ListFragment {

	protected TextView subtitle;

	protected View contentView;

	protected DisplayImageOptions options;
    protected ImageLoader imageLoader;
    protected TreatmentsAdapter adapter;
    /**
     * Cleared only when the fetch returns a non-null list; an empty list still counts as loaded.
     */
    protected boolean loadData = false;
    protected View listProgress;
    protected SurveyCategory surveyCategory;

	public DiaryCategoriesDetailListFragment() {
		super();
		loadData = true;
		imageLoader = ImageLoader.getInstance();

	}
	
	public final static String SURVEY_CATEGORY_KEY = "SURVEY_CATEGORY_KEY";

	/**
	 * Stores only the category and does not hand the bundle to super; a null bundle or missing key
	 * keeps the previous category.
	 */
	public void setArguments(Bundle bundle) {
        if (bundle != null) {
           if(bundle.getSerializable(SURVEY_CATEGORY_KEY) != null) {
        	   surveyCategory = (SurveyCategory) bundle.getSerializable(SURVEY_CATEGORY_KEY);
           }
        }
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.diary_items_list, container, false);
        
        subtitle = (TextView) contentView.findViewById(R.id.subtitle);
        
        listProgress = contentView.findViewById(R.id.listProgress);
        
        return contentView;
    }
	    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showHomeButton();
        HomeActivity.getInstance().showPromoBanner();
        options = GuiUtil.initDisplayImageOptions();

        // Retaining the instance keeps the adapter, category and loadData across activity
        // recreation.
        setRetainInstance(true);

        // Set on every new view, as a view made after the load (back from a line) has no subtitle.
        if (surveyCategory != null) {
            subtitle.setText("Risultati Test " + FormatterUtil.capitalizeFirstLetter(surveyCategory.getDiary()));
        }
        if (loadData) {
            initData();
        }
    }

	protected void initData() {
		// Each load starts from a fresh, empty adapter that the background task fills.
		adapter = new TreatmentsAdapter(getActivity(), new ArrayList<Treatment>());
		setListAdapter(adapter);
		
		if (surveyCategory != null) {
			// With no category the list stays empty, no progress is shown and loadData stays true.
			new LoadDataTask().execute();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if(surveyCategory != null) {
        	GAService.track("mydiary-survey-result-listing-" + surveyCategory.getTitle() + "-" + surveyCategory.getId());
        }
        else {
        	GAService.track("mydiary-survey-result-listing/");
        }
    }
    
    public void onListItemClick(ListView listView, View v, int position, long id) {
    	// A row whose item was null has no tag, so tapping it does nothing.
    	if (v.getTag() != null) {
    		LineListFragment lineListFragment = new LineListFragment();
    		Bundle args = new Bundle();
        	args.putSerializable(LineListFragment.TREATMENT_KEY, (Treatment) v.getTag());
            lineListFragment.setArguments(args);
            HomeActivity.getInstance().replaceFragment(lineListFragment);
    	}
    }
    
	private class TreatmentsAdapter extends ArrayAdapter<Treatment> {
        
		private LayoutInflater inflater;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		/**
		 * This is the same list handed to super, so the adapter's clear and add calls change what
		 * getView reads here.
		 */
		private List<Treatment> items;
        
        public TreatmentsAdapter(Context context, List<Treatment> objects) {
            super(context, R.layout.treatments_list_item, objects);
            items = objects;
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Recycled rows keep their old tag and image when the new item is null.
                v = inflater.inflate(R.layout.treatments_list_item, null);
            }
            
            Treatment item = items.get(position);
            if (item != null) {
            	v.setTag(item);
            	
            	ImageView image = (ImageView) v.findViewById(R.id.image);
            	// Uses the fragment's shared loader and options. The options are set in
            	// onActivityCreated, before any row exists. A null URL clears the recycled row's image.
            	imageLoader.displayImage(item.getUrlImage(), image, options, animateFirstListener);
            }
            
            return v;
        }

    }
	
	private class LoadDataTask extends AsyncTask<Void, Void, List<Treatment>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Treatment> doInBackground(Void... params) {
            // initData starts this task only when surveyCategory is set, so it is not null here.
            return ServicesManager.getInstance().getListProductsLineByUser(getActivity(), surveyCategory.getDiary());
        }

        @Override
        protected void onPostExecute(List<Treatment> treatments) {
            listProgress.setVisibility(View.GONE);
            // Cleared even on a null answer, which leaves an empty list while loadData stays true
            // for a retry.
            adapter.clear();
            if (treatments != null) {
	            for (Treatment treatment : treatments) {
	            	adapter.add(treatment);
	            }
	            // Notified once after every row is added rather than once per row.
	            adapter.notifyDataSetChanged();
	            loadData = false;
            }
        }

    }
}
