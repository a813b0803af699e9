/*
 * Shows the diary menu, taking its entries from the diary string array resource. Only the entry at
 * position 0 does anything, opening the survey category list.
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

public class DiaryListFragment extends ListFragment {

	/**
	 * The list position that opens DiaryCategoriesListFragment; other positions are ignored.
	 */
	private static final int MY_TREATMENT_COMMAND = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diary_list, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().showPromoBanner();

		// With no load flag, the adapter is rebuilt from resources every time the activity is
		// created.
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		GAService.track("mydiary/");
	}

	private void initData() {
		List<String> commandList = Arrays.asList(getResources().getStringArray(
				R.array.diary));
		setListAdapter(new DiaryElementAdapter(getActivity(), commandList));
	}

	public void onListItemClick(ListView listView, View v, int position, long id) {
		if (position == MY_TREATMENT_COMMAND) {
			HomeActivity.getInstance().replaceFragment(
					new DiaryCategoriesListFragment());
		}
	}

	private class DiaryElementAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		private List<String> items;

		public DiaryElementAdapter(Context context, List<String> objects) {
			super(context, R.layout.beauty_places_list_item, objects);
			items = objects;
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A recycled row is reused as it is, and its text is overwritten below when the
				// item is not null.
				v = inflater.inflate(R.layout.diary_list_item, null);
			}

			String item = items.get(position);
			if (item != null) {
				// The tag holds the entry text, but onListItemClick goes by position, not by tag.
				v.setTag(item);
				TextView nameText = (TextView) v.findViewById(R.id.nameText);

				nameText.setText(item);
			}

			return v;
		}

	}
}
