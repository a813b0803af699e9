/*
 * Shows the survey categories in a list and opens the matching survey screen for a tapped row.
 * initData gives the list an empty adapter and asks SurveyManager to load the categories;
 * SurveyManager reports back through onLoadStart and onLoadEnd, which show the progress view and
 * fill the adapter. The loadData flag, with the retained instance, keeps a fragment that has
 * already loaded from asking again.
 */
package it.bridavel.android.bridavel;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.bridavel.android.bridavel.business.manager.SurveyManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.SurveyCategory;

import java.util.ArrayList;

public class BeautyTestListFragment extends ListFragment implements SurveyManager.SurveyManagerListener {
	private View 	contentView;
	private View 	listProgress;
	/**
	 * Set true by the constructor and false once onLoadEnd has filled the list.
	 */
	private boolean loadData = false;
	
	SurveyManager.SurveyCategoryElementAdapter adapter = null;
	
	public BeautyTestListFragment() {
        loadData = true;
    }
	
	public void onResume() {
        super.onResume();
    	
		GAService.track("survey-selector/");	
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	contentView  = inflater.inflate(R.layout.beauty_test_list, container, false);
    	
    	listProgress = contentView.findViewById(R.id.listProgress);
    	
    	return contentView;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showPromoBanner();
        HomeActivity.getInstance().showHomeButton();
        
        // The retained instance keeps loadData and the adapter when the activity is recreated, so
        // a finished load is not repeated.
        setRetainInstance(true);
        if (loadData) {
            initData();
        }
    }
    
    protected void initData() {
        adapter = SurveyManager.getInstance().createAdapter(getActivity(), new ArrayList<SurveyCategory>());
		setListAdapter(adapter);
		SurveyManager.getInstance().loadSurveys(this, getActivity());
	}
    
    public void onListItemClick(ListView listView, View v, int position, long id) {
    	// The category comes from the row view's tag, so the adapter must set it on each row.
    	SurveyCategory surveyCategory = (SurveyCategory) v.getTag();
    	BeautyTestFragment    frag;
    	// Categories up to id 3 open the standard survey. Higher ids open the April 2015 variant,
    	// which is a subtype of BeautyTestFragment and takes the same argument key.
    	if (surveyCategory.getId() <= 3) {
    		frag = new BeautyTestFragment();
    	} else {
    		frag = new BeautyTestApril2015Fragment();
    	}
    	Bundle      args = new Bundle();
    	
    	args.putSerializable(BeautyTestFragment.SURVEY_CATEGORY_KEY, surveyCategory);
    	frag.setArguments(args);
    	
    	HomeActivity.getInstance().replaceFragment(frag);
    }
    
    
 // ** SurveyManagerListener implementation - start
 	@Override
 	public void onLoadStart(SurveyManager manager) {
 		listProgress.setVisibility(View.VISIBLE);
 		// Clears earlier rows so a reload does not append to the old list.
 		adapter.clear();
 		adapter.notifyDataSetChanged();
 	}

 	@Override
 	public void onLoadEnd(SurveyManager manager, ArrayList<SurveyCategory> orderedList) {
 		listProgress.setVisibility(View.GONE);
 		
 		// Rows appear in the order SurveyManager supplies them.
 		adapter.addAll(orderedList);
 		adapter.notifyDataSetChanged();
 		
 		loadData = false;
 	}
 // ** SurveyManagerListener implementation - end
}
