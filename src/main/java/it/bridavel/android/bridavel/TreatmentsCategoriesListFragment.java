/*
 * Shows treatment categories in a list, fetched from ServicesManager on a background task, with a
 * progress view visible while loading. Tapping a row reads the TreatmentCategory stored as that
 * row's tag. It then opens TreatmentsListFragment with that category as an argument through
 * HomeActivity.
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
import android.widget.ListView;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.TreatmentCategory;
import it.bridavel.android.bridavel.util.FormatterUtil;

import java.util.ArrayList;
import java.util.List;

public class TreatmentsCategoriesListFragment extends ListFragment {
	
	private View listProgress;
	private View contentView;
	/**
	 * Set true by the constructor and false only after a non-null result has been added. A failed
	 * load is therefore retried at the next onActivityCreated, while a retained instance that has
	 * loaded skips reloading.
	 */
	private boolean loadData = false;
	private TreatmentCategoryAdapter adapter;

	public TreatmentsCategoriesListFragment(){
		loadData = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView =  inflater.inflate(R.layout.treatment_categories_list, container, false);
		listProgress = contentView.findViewById(R.id.listProgress);
		return contentView;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().showPromoBanner();
		setRetainInstance(true);
		if(loadData){
			initData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		GAService.track("treatments-selector/");
	}
	
	private void initData(){
		// The adapter starts empty and is filled in onPostExecute. It must exist before the task
		// starts, because onPreExecute clears it.
		adapter = new TreatmentCategoryAdapter(getActivity(), new ArrayList<TreatmentCategory>());
		setListAdapter(adapter);
		new LoadDataTask().execute();
	}
	
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// A row has a tag only after getView bound a non-null item to it; rows without one ignore
		// the click.
		if(v.getTag() != null){
			TreatmentsListFragment treatmentsListFragment = new TreatmentsListFragment();
			Bundle args = new Bundle();
			args.putSerializable(TreatmentsListFragment.TREATMENT_CATEGORY_KEY, (TreatmentCategory) v.getTag());
			treatmentsListFragment.setArguments(args);
			HomeActivity.getInstance().replaceFragment(treatmentsListFragment);
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, List<TreatmentCategory>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing first keeps a reload from appending to earlier items.
			adapter.clear();
			adapter.notifyDataSetChanged();
			listProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<TreatmentCategory> doInBackground(Void... params) {
			return ServicesManager.getInstance().getTreatmentCategoryList();
		}

		@Override
		protected void onPostExecute(List<TreatmentCategory> treatmentCategoryList) {
			listProgress.setVisibility(View.GONE);
			// A null result hides the progress view but leaves the list empty and loadData still
			// true.
			if (treatmentCategoryList != null){
				for (TreatmentCategory treatmentCategory : treatmentCategoryList) {
					adapter.add(treatmentCategory);
				}
				adapter.notifyDataSetChanged();	
				loadData = false;
		     }
		}
		
	}
	
	private class TreatmentCategoryAdapter extends ArrayAdapter<TreatmentCategory> {

		private LayoutInflater inflater;

		public TreatmentCategoryAdapter(Context context, List<TreatmentCategory> items) {
			super(context, R.layout.treatments_categories_list_item, items);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and the tag and title are rewritten for each non-null
			// item, so a reused row shows its new category.
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.treatments_categories_list_item, null);
			}
			TreatmentCategory item = getItem(position);
			if (item != null) {
				v.setTag(item);
				TextView nameText = (TextView) v.findViewById(R.id.nameText);
				nameText.setText(FormatterUtil.capitalizeFirstLetter(item.getTitle()));
			}
			return v;
		}
	}
	
}
