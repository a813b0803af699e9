/*
 * Shows a menu of beauty places whose rows come from the string array R.array.beauty_places, drawn
 * by the inner adapter with one text view per entry. A tap is routed by row position through
 * HomeActivity.replaceFragment to either the event list or the pharmacy map. Each resume records a
 * tracking hit, and activity creation adjusts HomeActivity's back, home and promo controls.
 */
package it.bridavel.android.bridavel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.services.GAService;

import java.util.Arrays;
import java.util.List;

public class BeautyPlacesListFragment extends ListFragment {
	/**
	 * These positions must match the order of entries in R.array.beauty_places; other positions
	 * fall through onListItemClick without any action.
	 */
	private static final int PHARMACY_COMMAND = 0;
	private static final int EVENT_COMMAND = 1;
	
	@Override
	public void onResume() {
		super.onResume();
		
		GAService.track("beauty-event-list/");
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.beauty_places_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().hidePromoBanner();
		
		initData();
	}
	
	private void initData() {
		List<String> commandList = 
				Arrays.asList(getResources().getStringArray(R.array.beauty_places));

		setListAdapter(new BeautyPlacesElementAdapter(getActivity(), commandList));
	}
	
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		if (position == EVENT_COMMAND)
		{
			HomeActivity.getInstance().replaceFragment(new BeautyEventListFragment());
		}
		else if (position == PHARMACY_COMMAND)
		{	
			PharmacyMapFragment pharmacyMapFragment = new PharmacyMapFragment();
			Bundle args = new Bundle();
			// Asks the pharmacy map to show the user's own location.
			args.putBoolean(PharmacyMapFragment.SHOW_USER_LOCATION_KEY, true);
			pharmacyMapFragment.setArguments(args);
			HomeActivity.getInstance().replaceFragment(pharmacyMapFragment);
		}
	}
	
	private class BeautyPlacesElementAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private List<String> items;

		public BeautyPlacesElementAdapter(Context context, List<String> items) {
			super(context, R.layout.beauty_places_list_item, items);
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				// A recycled row is reused as it is, and a new row is inflated without a parent.
				v = inflater.inflate(R.layout.beauty_places_list_item, null);
			}
			
			String item = items.get(position);

			if (item != null) {
				// Tags the row with its label and writes the label into nameText. A null entry
				// leaves a recycled row showing its previous text.
				v.setTag(item);

				TextView nameText = (TextView) v.findViewById(R.id.nameText);
				nameText.setText(item);
			}

			return v;
		}
	}
}
