/*
 * Shows the survey categories loaded by SurveyManager and opens the right detail fragment for the
 * one tapped. initData installs an empty adapter and asks the manager to load, passing this
 * fragment as listener. onLoadStart clears the list and shows progress; onLoadEnd fills the list
 * and clears loadData. The instance is retained, so the categories are loaded once unless a load
 * never ends. Tapped rows are routed by category id.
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

public class DiaryCategoriesListFragment extends ListFragment implements
        SurveyManager.SurveyManagerListener {

	private View contentView;

    /**
     * True until onLoadEnd runs, so a load that never ends is retried on the next
     * onActivityCreated.
     */
    private boolean loadData = false;

    private View listProgress;
    
    /**
     * Created by SurveyManager in initData; it has to exist before the listener callbacks touch
     * it.
     */
    SurveyManager.SurveyCategoryElementAdapter adapter = null;

    public DiaryCategoriesListFragment() {
        super();
        loadData = true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        GAService.track("mydiary-selector/");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.diary_categories_list, container, false);
        
        listProgress = contentView.findViewById(R.id.listProgress);

        return contentView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().showHomeButton();
        HomeActivity.getInstance().showPromoBanner();

        setRetainInstance(true);

        if (loadData) {
            initData();
        }
    }

    private void initData() {
    	adapter = SurveyManager.getInstance().createAdapter(getActivity(), new ArrayList<SurveyCategory>());
        setListAdapter(adapter);
        // Results come back through onLoadStart and onLoadEnd, which rely on listProgress and the
        // adapter set just above.
        SurveyManager.getInstance().loadSurveys(this, getActivity());
    }

    public void onListItemClick(ListView listView, View v, int position, long id) {
        if (v.getTag() != null) {
            SurveyCategory category = (SurveyCategory) v.getTag();
            // categorie fino alla 3 usano la vecchia lista, le successive quella di aprile 2015
            if(category.getId() <= 3) {
            	DiaryCategoriesDetailListFragment fragment = new DiaryCategoriesDetailListFragment();
                Bundle args = new Bundle();
                args.putSerializable(DiaryCategoriesDetailListFragment.SURVEY_CATEGORY_KEY, category);
                fragment.setArguments(args);
                HomeActivity.getInstance().replaceFragment(fragment);
            }
            else {
            	DiaryCategoriesDetailListApril2015Fragment fragment = new DiaryCategoriesDetailListApril2015Fragment();
                Bundle args = new Bundle();
                args.putSerializable(DiaryCategoriesDetailListApril2015Fragment.SURVEY_CATEGORY_KEY, category);
                fragment.setArguments(args);
                HomeActivity.getInstance().replaceFragment(fragment);
            }
        }
    }
    
    public void onLoadStart(SurveyManager manager) {
    	listProgress.setVisibility(View.VISIBLE);
    	// Clearing at the start keeps a repeated load from adding the categories twice.
    	adapter.clear();
        adapter.notifyDataSetChanged();
	}

	public void onLoadEnd(SurveyManager manager,
			ArrayList<SurveyCategory> orderedList) {
		listProgress.setVisibility(View.GONE);
		// Categories are appended in the order the manager delivers them.
		adapter.addAll(orderedList);
        adapter.notifyDataSetChanged();
        loadData = false;
	}
    
}
