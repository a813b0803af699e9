/*
 * Lists promo campaigns. LoadDataTask fetches them in the background through ServicesManager and
 * fills PromoAdapter, with a progress view shown while loading. Banner images load asynchronously
 * through Universal Image Loader using display options built in onActivityCreated. Tapping a row
 * opens PromoDetailFragment with the Promo stored in that row's view tag. The loadData flag
 * decides whether onActivityCreated starts a new load.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.Promo;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.widget.AnimateFirstDisplayListener;

import java.util.ArrayList;
import java.util.List;

public class PromoListFragment extends ListFragment {

	private View contentView;
	private View listProgress;

	private PromoAdapter adapter;

	/**
	 * Stays true until a load returns a non-null list; a null result leaves it true, so the next
	 * onActivityCreated tries again.
	 */
	private boolean	loadData = false;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


	public PromoListFragment() {
		this.loadData = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.contentView = inflater.inflate(R.layout.promo_list, container, false);

		this.listProgress = this.contentView.findViewById(R.id.listProgress);

		return this.contentView;
	}


	/**
	 * called when activity is create
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().hidePromoBanner();

		this.setRetainInstance(true);
		// The options are built before loading starts, because getView passes them to every image
		// request.
		options = GuiUtil.initDisplayImageOptions();
		if(loadData) {

			initData();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		GAService.track("promo-listing/");
	}
	

	private void initData() {

		// Each load starts from a new, empty adapter set as the list adapter.
		adapter = new PromoAdapter(getActivity(), new ArrayList<Promo>());
		setListAdapter(adapter);

		new LoadDataTask().execute();
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Only rows whose item was non-null in getView carry a tag, so other rows ignore taps.
		if(v.getTag() != null){

			PromoDetailFragment promoDetailFragment = new PromoDetailFragment();
			Bundle args = new Bundle();
			args.putSerializable(PromoDetailFragment.PROMO_KEY, (Promo)v.getTag());
			promoDetailFragment.setArguments(args);
			HomeActivity.getInstance().replaceFragment(promoDetailFragment);
		}
	}



	/**
	 * Async task to load campaign promo
	 *
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, List<Promo>> {


		@Override
		protected void onPreExecute() {
			// Showing progress indicator
			super.onPreExecute();

			// Old items are cleared before the progress view appears.
			adapter.clear();
			adapter.notifyDataSetChanged();
			listProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Promo> doInBackground(Void... params) {
	
			// Runs off the UI thread; a null result leaves the list empty, and onPostExecute hides
			// the progress view either way.
			return ServicesManager.getInstance().getPromoList(getActivity());
		}

		@Override
		protected void onPostExecute(List<Promo> promoList) {

			listProgress.setVisibility(View.GONE);
			if(promoList != null) {

				for(Promo promo : promoList) {

					adapter.add(promo);
				}
				adapter.notifyDataSetChanged();
				loadData = false;
			}
		}
	}

	private class PromoAdapter extends ArrayAdapter<Promo> {

		private LayoutInflater inflater;

		public PromoAdapter(Context context, List<Promo> items) {

			super(context, R.layout.promo_list_item, items);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// A recycled row view is reused; a new row is inflated only when none is passed in.
			if (v == null) {
				v = inflater.inflate(R.layout.promo_list_item, null);
			}
			
			Promo item = getItem(position);
			
			if(item !=null) {

				// The tag carries the Promo for onListItemClick.
				v.setTag(item);

				ImageView promoImage = (ImageView)v.findViewById(R.id.promoImage);
				
				// Without a banner URL, a reused row drops the previous promo's image.
				if(item.getBannerImage() != null){
					imageLoader.displayImage(item.getBannerImage(), promoImage, options, animateFirstListener);
				} else {
					imageLoader.cancelDisplayTask(promoImage);
					promoImage.setImageDrawable(null);
				}
			}
			return v;
		}
	}
}
