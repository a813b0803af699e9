/*
 * Loads every beauty event on a background task and lists each with title, city and day/month
 * date. Typing in the filter field keeps events whose city contains the text; tapping the field
 * instead opens a dialog of distinct sorted city names, and picking one writes it into the field,
 * so the same text watcher does the filtering. The full list lives in allBeautyEvent, which stays
 * null until a load returns, and each filter rebuilds the adapter from it. A tapped row opens
 * BeautyEventFragment with that event. The loadData flag decides whether onActivityCreated starts
 * a load, so a retained instance loads once but retries after a failure.
 */
package it.bridavel.android.bridavel;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.bridavel.android.bridavel.business.manager.ServicesManager;
import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.BeautyEvent;
import it.bridavel.android.bridavel.util.FilterDialogFragment;
import it.bridavel.android.bridavel.util.FilterDialogFragmentDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BeautyEventListFragment  extends ListFragment implements TextWatcher, FilterDialogFragmentDelegate {

    /**
     * Unfiltered result of the last load; the adapter holds only the rows currently shown, and
     * filters and city lists are rebuilt from this.
     */
    private List<BeautyEvent> allBeautyEvent=null;

    private EditText filterEditText;
    private ImageButton clearFilterImageButton;

    private View listProgress;

    private View contentView;

    private BeautyEventAdapter adapter;

    private Dialog cityDialog;

    /**
     * True means the next onActivityCreated starts a load; the constructor and a failed load set
     * it, starting a load clears it.
     */
    private boolean loadData=false;

    public BeautyEventListFragment() {
        loadData=true;
    }

    @Override
    public void onResume() {
        super.onResume();

        GAService.track("beauty-event/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView=inflater.inflate(R.layout.beauty_event_list, container, false);

        filterEditText=(EditText)contentView.findViewById(R.id.filterSearchText);
        clearFilterImageButton=(ImageButton)contentView.findViewById(R.id.clearFilterImageButton);

        filterEditText.setBackgroundColor(getResources().getColor(R.color.transparent));
        filterEditText.addTextChangedListener(this);

        listProgress=contentView.findViewById(R.id.listProgress);

        filterEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        clearFilterImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEditText.setText("");
            }
        });
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeActivity.getInstance().showBackButton();
        HomeActivity.getInstance().hidePromoBanner();
        HomeActivity.getInstance().showHomeButton();
        // Retained, so a recreated view reuses this object and its list, and the flag below keeps
        // it from loading again.
        setRetainInstance(true);

        if (loadData) {
            initData();
        }
    }

    private void initData() {
        // Each load starts from a fresh empty adapter that the task fills on the main thread in
        // onPostExecute.
        adapter = new BeautyEventAdapter(getActivity(), new ArrayList<BeautyEvent>());
        setListAdapter(adapter);

        new LoadDataTask().execute();
    }

    /**
     * Keeps only events whose city equals the chosen one ignoring case: "Roma" matches "ROMA" but
     * not "Roma Nord".
     */
    private void initData(CityEvent cityEvent) {
        adapter.clear();
        for (BeautyEvent event:allBeautyEvent) {
            if (event.getCity().equalsIgnoreCase(cityEvent.city)) {
                adapter.add(event);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // getView tags each row holding an item with that event; a row without a tag does nothing.
        if (v.getTag()!=null) {
            BeautyEventFragment beautyEventFragment = new BeautyEventFragment();

            Bundle dBundle = new Bundle();
            dBundle.putSerializable(BeautyEventFragment.BEAUTY_EVENT_KEY, (BeautyEvent) v.getTag());

            beautyEventFragment.setArguments(dBundle);
            HomeActivity.getInstance().replaceFragment(beautyEventFragment);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Before the load finishes, or after it failed, there is nothing to filter.
        if (allBeautyEvent==null) {
            return;
        }
        adapter.clear();

        // Reads the field rather than s; both hold the new text.
        CharSequence filterString = filterEditText.getText();

        // A non-empty filter keeps events whose city contains it ignoring case, so "ma" keeps
        // "Roma" and "Mantova"; an empty one restores all events and hides the clear button.
        if (filterString.length() > 0) {
            clearFilterImageButton.setVisibility(View.VISIBLE);
            for (BeautyEvent p : allBeautyEvent) {
                if (p.getCity().toUpperCase().contains(filterString.toString().toUpperCase())) {
                    adapter.add(p);
                }
            }
        } else {
            clearFilterImageButton.setVisibility(View.INVISIBLE);
            adapter.addAll(allBeautyEvent);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Before the first successful load there are no cities to offer, so nothing opens.
     */
    protected void showFilterDialog() {
        if (allBeautyEvent==null) {
            return;
        }
        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();

        // Keyed by city, so duplicates collapse: events in Roma, Milano, Roma give two entries,
        // sorted to Milano, Roma.
        Map<String, CharSequence> map = new HashMap<String, CharSequence>(allBeautyEvent.size());

        for (BeautyEvent event : allBeautyEvent) {
            map.put(event.getCity(), event.getCity());
        }

        List<String> items = new ArrayList<String>(map.keySet());
        Collections.sort(items);

        filterDialogFragment.setItems(items);
        filterDialogFragment.setDelegate(this);
        // The child fragment manager ties the dialog to this fragment; the title string serves as
        // its tag.
        filterDialogFragment.show(getChildFragmentManager(), getString(R.string.beauty_event_popup_title));
    }

    /**
     * setText fires onTextChanged, so picking a city filters the list exactly as typing it would.
     */
    @Override
    public void elementWasSelected(int position, CharSequence value) {
        filterEditText.setText(value);
    }


    /**
     * Lists each city with its event count and opens only when at least one event is loaded; a
     * picked city replaces the list through initData(CityEvent) rather than the text filter.
     */
    private void showCityDialog() {
        if (allBeautyEvent!=null && loadEventForCity().size()>0) {
            cityDialog = new Dialog(getActivity(), R.style.TransparentDialog);
            cityDialog.setContentView(R.layout.beauty_event_city_list);

            ListView citylist = (ListView) cityDialog.findViewById(R.id.citylist);

            CityListAdapter cityAdapter = new CityListAdapter(getActivity(), loadEventForCity());

            citylist.setAdapter(cityAdapter);
            citylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The dialog closes on any tap, even on a row with no tag.
                    cityDialog.dismiss();
                    if (view.getTag() != null) {
                        initData((CityEvent) view.getTag());
                    }
                }
            });
            cityDialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityDialog.dismiss();
                }
            });
            cityDialog.show();
        }
    }

    private class LoadDataTask extends AsyncTask<Void, Void, List<BeautyEvent>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // a view made again meanwhile (retained instance) starts no second load
            loadData=false;
            // Empties the list a retained view may still show, so old rows do not sit under the
            // progress indicator.
            adapter.clear();
            adapter.notifyDataSetChanged();
            listProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<BeautyEvent> doInBackground(Void... params) {
            // Assigned here on the background thread, before onPostExecute fills the adapter.
            allBeautyEvent= ServicesManager.getInstance().getBeautyEvents(getActivity());

            return allBeautyEvent;
        }

        @Override
        protected void onPostExecute(List<BeautyEvent> beautyEventList) {
            listProgress.setVisibility(View.GONE);

            // A null list means the load failed: the list stays empty and loadData goes back to
            // true so the next onActivityCreated tries again.
            if (beautyEventList!=null) {
                for (BeautyEvent event : beautyEventList) {
                    adapter.add(event);
                }
                adapter.notifyDataSetChanged();
                loadData=false;
            } else {
                loadData=true;
            }
        }
    }



    private class BeautyEventAdapter extends ArrayAdapter<BeautyEvent> {
        private LayoutInflater inflater;

        /**
         * Day and month only, no year: 5 March shows as 05/03.
         */
        private final SimpleDateFormat DATE_FORMAT_EVENTS=new SimpleDateFormat("dd/MM", Locale.getDefault());

        public BeautyEventAdapter(Context context, List<BeautyEvent> beautyEvents) {
            super(context, R.layout.beauty_event_list_item, beautyEvents);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused; its texts and tag are all overwritten below for a non-null
            // item.
            if (v == null) {
                v = inflater.inflate(R.layout.beauty_event_list_item, null);
            }
            BeautyEvent item = getItem(position);

            if (item != null) {
                v.setTag(item);

                TextView nameText=(TextView)v.findViewById(R.id.nameText);
                nameText.setText(item.getTitle());

                TextView nameCittaText=(TextView)v.findViewById(R.id.nameCittaText);
                nameCittaText.setText(item.getCity());

                TextView dateText=(TextView)v.findViewById(R.id.dateText);
                dateText.setText(DATE_FORMAT_EVENTS.format(item.getDateFrom()));
            }
            return v;
        }
    }

    private class CityListAdapter extends ArrayAdapter<CityEvent> {
        private LayoutInflater inflater;
        private List<CityEvent> items;

        public CityListAdapter(Context context, List<CityEvent> cityEvents) {
            super(context, R.layout.beauty_event_city_list_item, cityEvents);
            items=cityEvents;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.beauty_event_city_list_item, null);
            }

            // items is the same list handed to the superclass, so position indexes the rows shown.
            CityEvent item = items.get(position);
            if (item != null) {
                v.setTag(item);

                TextView nameCityText=(TextView)v.findViewById(R.id.nameCityText);
                nameCityText.setText(item.city);

                TextView numEventText=(TextView)v.findViewById(R.id.numEventText);

                // Concatenating with an empty string turns the count into text, so 3 shows as "3".
                numEventText.setText(""+item.eventsCount);
            }
            return v;
        }
    }

    /**
     * The first event of a city creates an entry with count 1 and each later one adds 1: Roma,
     * Milano, Roma gives Roma 2 and Milano 1. Hashtable gives no order and takes no null key, so
     * every event needs a city.
     */
    private List<CityEvent> loadEventForCity() {
        List<CityEvent> list=new ArrayList<CityEvent>();
        Map<String, CityEvent> map=new Hashtable<String, CityEvent>();
        if (allBeautyEvent!=null) {
            for (BeautyEvent be : allBeautyEvent) {
                if (map.get(be.getCity())==null) {
                    map.put(be.getCity(), new CityEvent(be.getCity()));
                } else {
                    map.get(be.getCity()).eventsCount=map.get(be.getCity()).eventsCount+1;
                }
            }

            list=new ArrayList<CityEvent>(map.values());
        }

        return list;
    }

    /**
     * Built on a city's first event, so the count starts at 1 rather than 0.
     */
    private class CityEvent {
        public int eventsCount;
        public String city;

        public CityEvent(String city) {
            this.city=city;
            this.eventsCount=1;
        }
    }
}
