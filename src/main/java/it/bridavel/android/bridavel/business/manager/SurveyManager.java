/*
 * Loads survey categories in two chained background steps, merges them by survey type into a
 * shared map, and hands a sorted list to the last registered listener. It also keeps one result
 * string per survey type and fetches a PDF URL for a stored result. loadSurveys must run before
 * saveResult, getResult or removeResult, because it creates the results map, which is null until
 * then. The standard task fills the map and then starts the April 2015 task. That task overrides
 * entries of the same type, sorts them and calls onLoadEnd. The adapter renders each category with
 * an icon chosen from its survey type.
 */
package it.bridavel.android.bridavel.business.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.bridavel.android.bridavel.R;
import it.bridavel.android.bridavel.dto.SurveyCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SurveyManager extends AbstractManager  {

	private static SurveyManager instance = null;
	private boolean loadData = false;
	/**
	 * Replaced on every loadSurveys call, so only the most recent caller receives onLoadEnd.
	 */
	private SurveyManagerListener listener = null;
	private ArrayMap<String,SurveyCategory> surveyMap = null; 
	private ArrayMap<String,String> surveyResultsMap = null;
	/**
	 * Holds the most recent PDF task, so removePDFListenerIfEqual can detach its listener.
	 */
	private SurveyManagerLoadPDFTask task = null;
	/**
	 * Null while a load is running or after logout; set to the sorted map values when the second
	 * task finishes.
	 */
	ArrayList<SurveyCategory> orderedList;
	
	private SurveyManager() {
		
	}
	
	public static SurveyManager getInstance() {
		if(instance == null) {
			instance = new SurveyManager();
		}
		return instance;
	}
	
	public interface SurveyManagerListener {
		public void onLoadStart(SurveyManager owner);
		public void onLoadEnd(SurveyManager owner, ArrayList<SurveyCategory> list);
	}
	
	public interface SurveyManagerPDFListener {
		public void onPDFLoadStart(SurveyManager owner);
		public void onPDFLoadEnd(SurveyManager owner, String url);
	}
	
	/**
	 * onLoadStart fires synchronously, before the maps are replaced. Building a new results map
	 * drops every result saved before this call.
	 */
	public void loadSurveys(SurveyManagerListener listener, Activity activity) {
		this.listener = listener;
		if(this.listener != null) {
			this.listener.onLoadStart(this);
		}
		
		surveyMap = new ArrayMap<String,SurveyCategory>(8);
		surveyResultsMap = new ArrayMap<String,String>(8);
		orderedList = null;
		SurveyCategoryLoadDataTask task = new SurveyCategoryLoadDataTask();
		task.execute();
	}

	public SurveyCategoryElementAdapter createAdapter(Context context, ArrayList<SurveyCategory> surveyCategories) {
		return new SurveyCategoryElementAdapter(context, surveyCategories);
	}
	
	
	
	public class SurveyCategoryElementAdapter extends ArrayAdapter<SurveyCategory> {
	    private List<SurveyCategory> items;
	    private LayoutInflater inflater;

	    public SurveyCategoryElementAdapter(Context context, List<SurveyCategory> items) {
	        super(context, R.layout.beauty_test_list_item, items);
	        this.items = items;
	        this.inflater = LayoutInflater.from(context);

	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
			
			// A recycled row is reused as is, and only its text and icon are reset below.
			if (v == null) {
	            v = inflater.inflate(R.layout.beauty_test_list_item, null);
	        }
	        SurveyCategory o = items.get(position);
	        if (o != null) {
	        	// The tag lets click handlers get the SurveyCategory back from the row view.
	        	v.setTag(o);
	        	TextView tt = (TextView) v.findViewById(R.id.testNameText);
        		tt.setText(o.getDiary());
        		
        		// Imposta l'immagine se trova qualcosa da usare.
        		ImageView testImageView = (ImageView) v.findViewById(R.id.testImage);
        		// Only "viso", "corpo" and "solari" set an icon. Any other type leaves the
        		// ImageView as it was.
        		if(o.getSurvey_type().equals("viso")) {
        			testImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_test_viso));
        		}
        		else if(o.getSurvey_type().equals("corpo")) {
        			testImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_test_corpo));
        		}
        		else if(o.getSurvey_type().equals("solari")) {
        			testImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_test_solari));
        		}
        		
				
	        }
	        return v;

	    }

	}

    /**
     * The maps are cleared rather than nulled, so saveResult and getResult still work after logout
     * without a new load.
     */
    public void resetOnLogout() {
    	if(surveyResultsMap != null) {
    		surveyResultsMap.clear();
    	}
    	
    	if(surveyMap != null) {
    		surveyMap.clear();
    	}
    	
    	orderedList = null;
    }
    
    public void saveResult(String survey_type, String resultString) {
    	surveyResultsMap.put(survey_type, resultString);
    }
    
    public String getResult(String survey_type) {
    	return surveyResultsMap.get(survey_type);
    }
    
    public String removeResult(String survey_type) {
    	return surveyResultsMap.remove(survey_type);
    }
    
    /**
     * A task starts only for a non-empty type with a non-empty stored result. In every other case
     * the listener gets onPDFLoadEnd with a null URL straight away, and onPDFLoadStart is never
     * called.
     */
    public void getPDFForSurvey(String survey_type, SurveyManagerPDFListener listener) {
    	if(survey_type != null && survey_type.length() > 0) {
    		String resultString = getResult(survey_type);
    		if(resultString != null && resultString.length() > 0) {
    			this.task = new SurveyManagerLoadPDFTask();
    			this.task.listener = listener;
    			this.task.owner = this;
    			this.task.execute(resultString);
    			return;
    		}
    	}
    	if(listener != null) {
    		listener.onPDFLoadEnd(this, null);
    	}
    }
    
    /**
     * Listeners are compared by reference. Detaching does not stop the task; it only makes
     * onPostExecute skip the callback. The method returns true only when a detach happened.
     */
    public boolean removePDFListenerIfEqual(SurveyManagerPDFListener listener) {
    	boolean retVal = false;
    	if( this.task != null && this.task.listener == listener) {
    		this.task.listener = null;
    		retVal = true;
    	}
    	return retVal;
    }
    
    private class SurveyManagerLoadPDFTask extends AsyncTask<String, Void, String> {

    	SurveyManagerPDFListener listener = null;
    	SurveyManager owner = null;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if(this.listener != null) {
    			listener.onPDFLoadStart(this.owner);
    		}
    	}
    	@Override
		protected String doInBackground(String... params) {
    		// With no parameter the result is null. Otherwise the service's return value is passed
    		// on as the url for onPDFLoadEnd.
    		return params.length > 0 ? ServicesManager.getInstance().requestPDFForSurvey(params[0]) : null;
		}
    	
    	@Override
		protected void onPostExecute(String result) {
    		if(this.listener != null) {
    			this.listener.onPDFLoadEnd(this.owner, result);
    		}
		}
    }
    
    private class SurveyCategoryLoadDataApril2015Task extends AsyncTask<Void, Void, List<SurveyCategory>> {
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		@Override
		protected List<SurveyCategory> doInBackground(Void... arg0) {
			return ServicesManager.getInstance().getAvailableApril2015Surveys();
		}
		
		@Override
		protected void onPostExecute(List<SurveyCategory> result) {
			if(result != null) {
				Iterator<SurveyCategory> iter = result.iterator();
				while(iter.hasNext()) {
					SurveyCategory category = iter.next();
					// Removing before putting lets an April 2015 category replace a standard one
					// of the same type. For example, if both lists contain "viso", the map ends up
					// holding the April entry.
					surveyMap.remove(category.getSurvey_type());
					surveyMap.put(category.getSurvey_type(), category);
				}
			}
			// Runs even when the fetch returned null, so the load still ends, with the standard
			// categories only. The sort uses SurveyCategory's natural ordering.
			orderedList = new ArrayList<SurveyCategory>(surveyMap.values());
			Collections.sort(orderedList);
			loadData = false;
			
			// The listener is read through the static instance, which is the same object as the
			// enclosing manager.
			if(SurveyManager.instance.listener != null) {
				SurveyManager.instance.listener.onLoadEnd(SurveyManager.instance,orderedList);
			}
		}
    }
    
    private class SurveyCategoryLoadDataTask extends AsyncTask<Void, Void, List<SurveyCategory>> {
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the fetch, so the map is empty when results arrive.
			surveyMap.clear();
		}
		@Override
		protected List<SurveyCategory> doInBackground(Void... arg0) {
			return ServicesManager.getInstance().getAvailableSurveys();
		}
		
		@Override
		protected void onPostExecute(List<SurveyCategory> result) {
			// A null result leaves the map empty, but the chain still goes on to the April 2015
			// task, which is the only one that calls onLoadEnd.
			if(result != null) {
				Iterator<SurveyCategory> iter = result.iterator();
				while(iter.hasNext()) {
					SurveyCategory category = iter.next();
					surveyMap.put(category.getSurvey_type(), category);
				}
			}
			
			// Dopo i survey standard carica quelli di aprile 2015, che notificano la fine del caricamento
			new SurveyCategoryLoadDataApril2015Task().execute();
		}
    }
}
