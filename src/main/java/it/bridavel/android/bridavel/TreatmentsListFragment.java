/*
 * Shows the treatments of one category as a list split into subcategory sections, and opens a
 * product-line screen when a treatment is tapped. The category arrives through setArguments.
 * onActivityCreated sets the subtitle and starts LoadDataTask, which fetches a
 * subcategory-to-treatments map from ServicesManager off the UI thread and builds a
 * SeparatedListAdapter with one section per non-empty subcategory. Two inner adapters render
 * header rows and item rows, and each stores its DTO as the row's tag, which onListItemClick reads
 * back. The fragment is retained across activity re-creation, and the loadData flag keeps a
 * finished load from running again.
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
import it.bridavel.android.bridavel.dto.Treatment;
import it.bridavel.android.bridavel.dto.TreatmentCategory;
import it.bridavel.android.bridavel.dto.TreatmentSubCategory;
import it.bridavel.android.bridavel.util.FormatterUtil;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;
import it.bridavel.android.bridavel.widget.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreatmentsListFragment extends ListFragment {

	/**
	 * Bundle key under which the caller puts the Serializable TreatmentCategory that setArguments
	 * reads.
	 */
	public static final String TREATMENT_CATEGORY_KEY = "TREATMENT_CATEGORY_KEY";
	private TreatmentCategory treatmentCategory;
	private View contentView, listProgress;
	private TextView subtitleText;
	
	private DisplayImageOptions options;
	/**
	 * True from construction until a load returns at least one map entry; because the instance is
	 * retained, a cleared flag stops onActivityCreated from fetching again after the activity is
	 * re-created.
	 */
	private boolean loadData = false;
	/**
	 * Shared image loader used by TreatmentsAdapter rows together with options.
	 */
	private ImageLoader imageLoader = ImageLoader
			.getInstance();
	
	public TreatmentsListFragment() {
		super();
		this.loadData = true;
	}
	
	@Override
	public void setArguments(Bundle args) {
		// Keeps the category only when the bundle holds one under TREATMENT_CATEGORY_KEY; a null
		// bundle or a missing key leaves any earlier category in place.
		if (args != null && args.getSerializable(TREATMENT_CATEGORY_KEY) != null)
			this.treatmentCategory = (TreatmentCategory) args.getSerializable(TREATMENT_CATEGORY_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.treatments_list, container, false);		
		subtitleText = (TextView) contentView.findViewById(R.id.subtitleText);
		listProgress = contentView.findViewById(R.id.listProgress);		
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().showPromoBanner();
		this.options = GuiUtil.initDisplayImageOptions();

		// Keeps this fragment instance, with its category and loadData flag, when the activity is
		// re-created.
		setRetainInstance(true);
		subtitleText.setText(FormatterUtil.capitalizeFirstLetter(treatmentCategory.getTitle()));
		if (this.loadData) initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Screen name sent for analytics, e.g. a category titled Face with id 4 gives
		// treatments-listing-Face-4; without a category the fixed name treatments-listing/ is
		// sent.
		if (this.treatmentCategory != null) GAService.track("treatments-listing-"+this.treatmentCategory.getTitle()+"-"+this.treatmentCategory.getId());
		else GAService.track("treatments-listing/");
	}

	private void initData() {
		// With no category, no task is started.
		if (this.treatmentCategory != null) {
			new LoadDataTask().execute();
		}
	}	
	
	/**
	 * Loads the map on a background thread; its keys come in the order ServicesManager inserted
	 * them, which becomes the section order.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, LinkedHashMap<TreatmentSubCategory,List<Treatment>>> {
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            listProgress.setVisibility(View.VISIBLE);
        }
		@Override
		protected LinkedHashMap<TreatmentSubCategory,List<Treatment>> doInBackground(Void... params) {			
			// Runs off the UI thread; ServicesManager returns an empty map rather than null when
			// the service gives no subcategories.
			return ServicesManager
					.getInstance()
					.getTreatments(getActivity(),treatmentCategory.getId());					
		}
		@Override
		protected void onPostExecute(
				LinkedHashMap<TreatmentSubCategory,List<Treatment>> treatments) {
			// Progress is hidden first, so it disappears even when the fragment has already left.
			listProgress.setVisibility(View.GONE);
			// Left before the load ended: there is no activity to build the rows with.
			if (getActivity() == null) return;

			// The header adapter starts with an empty list; sections are attached one by one
			// through addSection.
			final SeparatedListAdapter<TreatmentSubCategory> adapter = new SeparatedListAdapter<TreatmentSubCategory>(getActivity(), 
					new TreatmentsHeaderAdapter(getActivity(), new ArrayList<TreatmentSubCategory>()));
			if (treatments != null) {
				for (Map.Entry<TreatmentSubCategory, List<Treatment>> subCategoryEntry : treatments.entrySet()) {
					// Subcategories whose list is null or empty get no section, so a subcategory
					// without treatments shows no header.
					if (subCategoryEntry.getValue() != null && subCategoryEntry.getValue().size() > 0) {
						adapter.addSection(subCategoryEntry.getKey(), new TreatmentsAdapter(getActivity(), subCategoryEntry.getValue()));
						// The adapter is set again after each added section; if no section is
						// added, the list never gets an adapter.
						setListAdapter(adapter);						
					}
					// Cleared for each entry, so any non-empty map marks the load done even when
					// every section was skipped; an empty map leaves the flag set.
					loadData = false;
				}
			}
		}
	}			

	/**
	 * Renders subcategory header rows, tagging each row with its TreatmentSubCategory.
	 */
	private class TreatmentsHeaderAdapter extends ArrayAdapter<TreatmentSubCategory> {
		
		private List<TreatmentSubCategory> items;
		private LayoutInflater inflater;
		
		public TreatmentsHeaderAdapter(Context context, List<TreatmentSubCategory> items) {
			super(context, R.layout.treatments_list_header, items);
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list offers one and inflates a new header layout
			// otherwise.
			if (v == null) v = inflater.inflate(R.layout.treatments_list_header, null);
			TreatmentSubCategory item = items.get(position);
			if (item != null) {
				v.setTag(item);
				TextView title = (TextView) v.findViewById(R.id.list_header_title);
				title.setText(FormatterUtil.capitalizeFirstLetter(item.getTitle()));
			}
			return v;
		}
	}
	
	/**
	 * Renders one treatment row per list element and loads its image asynchronously.
	 */
	private class TreatmentsAdapter extends ArrayAdapter<Treatment> {

		private List<Treatment> items;
		private LayoutInflater inflater;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();		
		
		public TreatmentsAdapter(Context context, List<Treatment> items) {
			super(context, R.layout.treatments_list_item, items);
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) v = inflater.inflate(R.layout.treatments_list_item, null);
			// A null element leaves the row's tag and image as they were.
			Treatment item = items.get(position);
			if (item != null) {				
				v.setTag(item);
				// A null URL clears the image view, so a recycled row does not keep an earlier image.
				ImageView image = (ImageView) v.findViewById(R.id.image);
				imageLoader.displayImage(item.getUrlImage(), image, options, animateFirstListener);
			}
			return v;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows without a tag are ignored; rows built by TreatmentsAdapter carry their Treatment,
		// which is passed to LineListFragment under TREATMENT_KEY before HomeActivity swaps that
		// fragment in.
		if (v.getTag() != null) {
			LineListFragment lineListFragment = new LineListFragment();
			Bundle args = new Bundle();				
			args.putSerializable(LineListFragment.TREATMENT_KEY, (Treatment) v.getTag());
			lineListFragment.setArguments(args);
			HomeActivity.getInstance().replaceFragment(lineListFragment);
		}
	}	

	
}
