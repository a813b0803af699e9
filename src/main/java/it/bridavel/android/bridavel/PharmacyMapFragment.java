/*
 * Shows stores as markers on a Google map and finds them by device location, by the current camera
 * target, by a typed cap, or by a Provincia and Comune picked from dialogs. Each search runs in a
 * CallServiceLocation, CallServiceCap or CallServiceProv task, and every starter cancels all three
 * first. A result either shows the message dialog or replaces all markers through addMarkersToMap.
 * UserLocation, started in onStart, reports updates to onLocationChanged, which searches again
 * unless touchFlag is set. onActivityCreated adds the shared map fragment and clears map, so
 * onResume must follow to fetch the map and wire it in setUpMap.
 */
package it.bridavel.android.bridavel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.business.services.StoreLocatorServices;
import it.bridavel.android.bridavel.dto.Comune;
import it.bridavel.android.bridavel.dto.Provincia;
import it.bridavel.android.bridavel.dto.Store;
import it.bridavel.android.bridavel.util.GuiUtil;
import it.bridavel.android.bridavel.util.UserLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own marker click listener and as a location request source registered with
 * UserLocation in onStart.
 */
public class PharmacyMapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, UserLocation.LocationRequestSource{

	private static final String TAG = "Bridavel.PharmacyMapFragment";
	
	/**
	 * Used for location, cap and last-known-location views. DEFAULT_MAPS_ZOOM is used for province
	 * searches.
	 */
	private static final float POSITION_MAPS_ZOOM = 13f;
	private static final float DEFAULT_MAPS_ZOOM = 9f;
	
	/**
	 * Read only in setArguments. When it is true, setUpMap starts a location search and
	 * addMarkersToMap centres on the last known location instead of fitting the markers.
	 */
	public static final String SHOW_USER_LOCATION_KEY = "SHOW_USER_LOCATION_KEY";
	
	private View contentView;
	/**
	 * Static, so the list outlives the fragment. LoadComuni fills it for the chosen province, and
	 * picking a new province sets it back to null.
	 */
	private static List<Comune> comuni;

	/**
	 * Static and filled once per view creation by LoadProvincieComuni. showProvinceDialog ignores
	 * taps while it is still null.
	 */
	private static List<Provincia> province;

	/**
	 * Each search task's onPreExecute sets this before its results arrive. addMarkersToMap and the
	 * camera moves then read it.
	 */
	private float zoomLevel = DEFAULT_MAPS_ZOOM; 
    
    private GoogleMap map;
    /**
     * Holds the markers currently on the map. addMarkersToMap removes them all before it adds a
     * new set.
     */
    protected List<Marker> markers = new ArrayList<Marker>();
    
    private CallServiceLocation serviceLocation;
    private CallServiceProv serviceProv;
    private CallServiceCap serviceCap;
	private CallServiceUserCurrentLocation callServiceUserCurrentLocation;
    
    private View formLayout;
	private TextView provinciaText;
	private TextView comuneText;
	private EditText capText;
	
	private View findButton;
	private View findMeButton;
	private Button findCurrentButton;
	private View findCurrentLayout;
	private View findFormButton;
	
	private boolean formLayoutShowing = false;
	/**
	 * Set from the arguments. It is cleared by cap, province and point searches and by
	 * findCurrentButton, so those results are fitted to their markers rather than recentred on the
	 * user.
	 */
	private boolean moveMapToMyLocation = false;
	/**
	 * Set when a location search is given an explicit point. The next marker pass then leaves the
	 * camera where the user moved it, and addMarkersToMap resets the flag afterwards.
	 */
	private boolean moveMapDisable = false;
	
	/**
	 * Rebuilt on every marker pass. onMarkerClick uses it to find the Store behind a tapped
	 * marker.
	 */
	private Map<Marker, Store> storeMarkerMap = new HashMap<Marker, Store>();
	
	private SupportMapFragment fragment;
	private ProgressBar mapsProgress;
	
	private UserLocation userLocation;
	
	private AlertDialog provincieDialog;
	private AlertDialog comuneDialog;
	private Dialog infoDialog;
	
	/**
	 * Becomes true when the user touches the map overlay or opens the form. While it is true,
	 * location updates start no search and camera changes reveal findCurrentLayout. A
	 * device-location search clears it.
	 */
	private boolean touchFlag=false;
	
	public class OnCameraChange extends AsyncTask<Void, Void, Void> {
		
		@Override
		public Void doInBackground(Void... params) {
			try {
				Thread.sleep(1700);
			} catch (InterruptedException err) {
				// no-op
			}
			return null;
		}
		
		@Override
		@SuppressWarnings("unused")
	    public void onPostExecute(Void result) {
			
        }
	}
	
	@Override
	public void setArguments(Bundle args) {
		// A null bundle or a false value leaves moveMapToMyLocation as it was. Only a true value
		// changes it.
		if (args != null) {
			if (args.getBoolean(SHOW_USER_LOCATION_KEY, false)) {
				moveMapToMyLocation = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused, so it must be detached from its
		// previous parent before being inflated again and returned.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup)contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		}
		
		// If inflation fails, contentView keeps the previous view, and the findViewById
		// calls below then run against that view.
		try {
			contentView = inflater.inflate(R.layout.pharmacy_maps, container, false);
		} catch (InflateException err) {
			// no-op
		}

		findCurrentLayout = contentView.findViewById(R.id.findCurrentLayout);
    	findCurrentButton = (Button) contentView.findViewById(R.id.findCurrentButton);
		formLayout = contentView.findViewById(R.id.formLayout);
		findButton = contentView.findViewById(R.id.findButton);
		findMeButton = contentView.findViewById(R.id.findMeButton);
		findFormButton = contentView.findViewById(R.id.findFormButton);

		// A newly created view always starts with the form treated as hidden.
		formLayoutShowing = false;
		
		provinciaText = (EditText)contentView.findViewById(R.id.provinciaText);
		// With no key listener the field cannot be typed into, so its value and tag come only from
		// the province dialog.
		provinciaText.setKeyListener(null);

    	comuneText = (EditText)contentView.findViewById(R.id.comuneText);
    	comuneText.setKeyListener(null);
    	
    	capText = (EditText)contentView.findViewById(R.id.capText);
    	
    	mapsProgress = (ProgressBar) contentView.findViewById(R.id.mapsProgress);
    	
    	// Starts loading the province list and the comune cache each time the view is created.
    	new LoadProvincieComuni().execute();
    	

		return contentView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the map went in through the child manager, stopped by now (so state loss is allowed)
		if(fragment!=null)
		getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		if (userLocation != null) {
			userLocation.stop();
		}
		// onActivityCreated takes the map fragment from HomeActivity.mapFragment again.
		fragment = null;
	}
	
	@Override
	public void onStop() {
		// Cancels the running searches and drops their references. Later starts then create new
		// tasks, and onStart builds a fresh UserLocation.
		super.onStop();
		if (userLocation != null) {
			userLocation.stop();
		}
		if (serviceLocation != null) {
			serviceLocation.cancel(true);
		}
		if (serviceProv != null) {
			serviceProv.cancel(true);
		}
		if (serviceCap != null) {
			serviceCap.cancel(true);
		}
		userLocation = null;
		serviceLocation = null;
		serviceProv = null;
		serviceCap = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Location updates start here, on the first start and on every return, and are stopped in
		// both onStop and onDestroyView; onStop also clears the reference.
		if (userLocation == null) {
			userLocation = new UserLocation(getActivity());
			userLocation.addLocationRequestSource(this);
			userLocation.start();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		
		HomeActivity.getInstance().hidePromoBanner();
		// a view made again (back stack) needs setUpMap on the next resume
		map = null;
		FragmentManager fm = getChildFragmentManager();
		// The SupportMapFragment is shared through a static HomeActivity field, so one instance is
		// created and then re-added on later views. Both branches add it to map_container.
		fragment = HomeActivity.mapFragment;
		
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			HomeActivity.mapFragment = fragment;
	
			fm.beginTransaction().add(R.id.map_container, fragment).commit();
		}else{
			fm.beginTransaction().add(R.id.map_container, fragment).commit();
		}
		
		// Toggles the search form. Opening it clears any chosen province and comune and sets
		// touchFlag, so location updates no longer replace the results.
		findButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findCurrentLayout.setVisibility(View.GONE);
				touchFlag =true;
				if (!formLayoutShowing) {
					provinciaText.setText("");
					provinciaText.setTag(null);
					
					comuneText.setText("");
					comuneText.setTag(null);
					
					formLayoutShowing = true;
					formLayout.setVisibility(View.VISIBLE);
				} else {
					formLayoutShowing = false;
					formLayout.setVisibility(View.GONE);
				}
				
			}
		});
		
		// Hides the form and runs the search chosen from its fields.
		findFormButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findCurrentLayout.setVisibility(View.GONE);
				formLayoutShowing = false;
				formLayout.setVisibility(View.GONE);
				formFind();
			}
		});
		
		// Searches around the device location. touchFlag is cleared in startServiceLocation(null),
		// so later location updates search again.
		findMeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findCurrentLayout.setVisibility(View.GONE);
				touchFlag = false;
				if (formLayoutShowing) {
					formLayoutShowing = false;
					formLayout.setVisibility(View.GONE);
				}
				startServiceLocation(null);
				
			}
		});
		
		provinciaText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProvinceDialog();
			}
		});
		
		comuneText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showComuneDialog();
			}
		});
		
		// Searches around the current camera target of the map fetched in onResume. The point
		// makes the results keep the camera in place.
		findCurrentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findCurrentLayout.setVisibility(View.GONE);
				moveMapToMyLocation = false;
				startServiceLocation(map.getCameraPosition().target);
			}
		});
		// Typing a non-blank cap clears the province and comune selections, so formFind sees only
		// one source. The dialogs call capText.setText(""), which also fires this listener, but
		// with length 0 nothing is cleared.
		capText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ((capText.getText().toString().trim().length() > 0)) {
					provinciaText.setText("");
					provinciaText.setTag(null);
					
					comuneText.setText("");
					comuneText.setTag(null);
					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// no-op
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// no-op
			}
		});
		
		formLayoutShowing = false;
		formLayout.setVisibility(View.GONE);
	}
	
	private void showComuneDialog() {
		// Picking from either dialog empties the cap, so formFind, which checks the cap first,
		// uses the picked comune or province.
		capText.setText("");
		// Does nothing while comuni is null, either before LoadComuni has run or after a new
		// province was picked. The dialog is built anew each time because the list changes with
		// the province.
		if (comuni != null) {
			AlertDialog.Builder comuneDialogBuilder = new AlertDialog.Builder(getActivity());
			comuneDialogBuilder.setTitle(R.string.beauty_places_citta_select);
			final ArrayAdapter<Comune> arrayAdapter =  new ArrayAdapter<Comune>(getActivity(), R.layout.pharmacy_comune_item, comuni);
			comuneDialogBuilder.setNegativeButton(R.string.beauty_places_provincia_select_close,
					new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				}
			});
			comuneDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Comune comune = arrayAdapter.getItem(which);
					comuneText.setText(comune.getComune());
					// The tag keeps the picked Comune, and formFind reads its cap from here.
					comuneText.setTag(comune);
				}
			});
			comuneDialog = comuneDialogBuilder.create();
			comuneDialog.show();
		}
	}

	private void showProvinceDialog() {
		capText.setText("");
		// Until the background load has filled the province list, tapping the field does nothing.
		if (province == null) {
			return;
		}
		// Built once and cached, since the province list is loaded only once per view. Later taps
		// show the same dialog.
		if (provincieDialog == null) {
			AlertDialog.Builder provincieDialogBuilder = new AlertDialog.Builder(getActivity());
			provincieDialogBuilder.setTitle(R.string.beauty_places_provincia_select);
			
			final ArrayAdapter<Provincia> arrayAdapter =  new ArrayAdapter<Provincia>(getActivity(), R.layout.pharmacy_provincia_item, province);
			provincieDialogBuilder.setNegativeButton(R.string.beauty_places_provincia_select_close,
					new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				}
			});
			provincieDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Provincia prov = arrayAdapter.getItem(which);
					provinciaText.setText(prov.getProvincia());
					provinciaText.setTag(prov);
					
					// Clearing the comuni list makes the comune picker do nothing until the list
					// for the new province has loaded; the old province's comune is dropped.
					comuni = null;
					comuneText.setText("");
					comuneText.setTag(null);
					
					// Loads the comuni for the picked province, keyed by its sigla.
					new LoadComuni().execute(prov.getSigla());
				}
			});
			provincieDialog = provincieDialogBuilder.create();
		}
		provincieDialog.show();
	}

	/**
	 * Chooses one search in order of priority: the typed cap, then the chosen comune's cap, then
	 * the chosen province's sigla. For example, with a blank cap field and a comune whose cap is
	 * 12345, it calls startServiceCap("12345"). If none of the three is usable, no search starts.
	 */
	private void formFind() {
		String provincia = null;
		Provincia prov =  (Provincia) provinciaText.getTag();
		if (prov != null) {
			// A province counts only when both its name and its sigla are non-null.
			if ((prov.getProvincia() != null) && (prov.getSigla() != null)) {
				provincia = prov.getSigla();
			}
		}
		
		String comuneCap = null;
		Comune comune =  (Comune) comuneText.getTag();
		if (comune != null) {
			if (comune.getCap() != null) {
				comuneCap = comune.getCap();
			}
		}
		
		String cap = capText.getText().toString();
		
		if ((cap != null) && (cap.trim().length() > 0)) {
			startServiceCap(cap);
		} else if ((comuneCap != null) && (comuneCap.trim().length() > 0)) {
			startServiceCap(comuneCap);
		} else if ((provincia != null) && (provincia.trim().length() > 0)) {
			startServiceProv(provincia);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		 
		// The map is fetched and configured once per view (onActivityCreated clears it); the
		// camera listener is set on every resume.
		if (map == null) {
			map = fragment.getMap();
			setUpMap();
		}
		// Replaced on every resume. It shows findCurrentLayout after camera moves while touchFlag
		// is set.
		map.setOnCameraChangeListener(new MyOnCameraChangeListener());
		// Each resume starts with findCurrentLayout hidden. Any of the four button handlers hides
		// it again.
		findCurrentLayout.setVisibility(View.GONE);
		
		GAService.track("store-locator/");
		
	}
	

	/** Configures the map listeners and UI settings, and starts the location search if requested. */
	private void setUpMap() {   
	    // A tap on the map closes the form if it is open.
	    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				
				if (formLayoutShowing) {
					formLayoutShowing = false;
					formLayout.setVisibility(View.GONE);
				}
			}
		});
	    map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				
			}
		});
		// Touches on the overlay view mark the map as moved by the user. Returning false lets the
		// touch carry on to the views below.
		View vMap = contentView.findViewById(R.id.interactionView);
		vMap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				touchFlag=true;
				return false;
			}
		});
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setMyLocationEnabled(true);
		
		// Runs when the fragment was opened with SHOW_USER_LOCATION_KEY set to true.
		if (moveMapToMyLocation) {
			startServiceLocation(null);
		}
		map.setOnMarkerClickListener(this);        
	}

	/**
	 * Replaces all markers with one per store and then moves the camera. A null list only clears
	 * the old markers and the store map and leaves the camera alone.
	 */
	protected void addMarkersToMap(List<Store> stores) {
		for (Marker m : markers) {
			m.remove();
		}
		markers.clear();
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		storeMarkerMap = new HashMap<Marker, Store>();
		if (stores != null) {
			int markerToAdd = 0;
			for (Store s : stores) {
				if (s != null) {
					// Skips a store whose latitude or longitude is exactly 0. For example, a store
					// at lat 45.1, lon 0 gets no marker and does not widen the bounds.
					if ((s.getLat() != 0f) && (s.getLon() != 0f)) {
						LatLng latLng = new LatLng(s.getLat(), s.getLon());
							Marker m = map.addMarker(new MarkerOptions().position(latLng)
							.title(s.getCodcli())
							.snippet(s.getRagsoc())
							.icon(s.isTop() ? 
									BitmapDescriptorFactory.fromResource(R.drawable.pin_exc) :
									BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));  
						storeMarkerMap.put(m, s);
						markers.add(m);
						builder.include(latLng);
						markerToAdd++;
					}
				}
			}
			// With moveMapToMyLocation set, the camera centres on the user instead of on the
			// stores.
			if (moveMapToMyLocation) {
				moveMapToMyLocation();
			} else {
				// Fits the camera to the markers with 15 px padding and then animates the zoom to
				// zoomLevel over 1300 ms. The view stays centred on the stores' bounds but ends at
				// 13 for location and cap searches, or 9 for province searches.
				if ((markerToAdd > 0) && !moveMapDisable) {
					Log.e("ZOOOOOOOMMMMMMMM", "" + zoomLevel);
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
					map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel),1300,null);
					
				}
				(new OnCameraChange()).execute();
			}
			// Reset so that only the one search that set the flag skips the camera fit.
			moveMapDisable = false;
		}
	}
	
	public boolean onMarkerClick(Marker marker) {
		Store store = storeMarkerMap.get(marker);		
		if(store != null) {
			showDialog(store);
		}
		// Returning true consumes the tap, so the map's default marker behaviour does not run.
		return true;
	}

	private void showDialog(final Store store) {
		infoDialog = new Dialog(getActivity(), R.style.TransparentDialog);
		// Top stores use the excellence layout. Both layouts are expected to hold the same view
		// ids used below.
		infoDialog.setContentView((store.isTop())? R.layout.pharmacy_excellence_detail : R.layout.pharmacy_detail );
		TextView tf = (TextView) infoDialog.findViewById(R.id.nameText);
		tf.setText((store.getRagsoc() != null) ? store.getRagsoc().trim() : "");
		
		tf = (TextView) infoDialog.findViewById(R.id.addressText1);
		tf.setText((store.getIndirizzo() != null) ? store.getIndirizzo().trim() : "");
		
		tf = (TextView) infoDialog.findViewById(R.id.addressText2);
		// Builds a line such as "12345 Town (XY)". A missing cap still leaves a leading space, and
		// a missing province drops the parenthesised part.
		String address2 = ((store.getCap() != null) ? store.getCap().trim(): "");
		address2 = address2 + " ";
		address2 = address2 + ((store.getLocalita() != null) ? store.getLocalita().trim() : "");
		address2 = address2 + ((store.getProv() != null) ? (" ("+store.getProv()+")") : "");
		tf.setText(address2);
		infoDialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});
		
		String prefixCallNumber = "Tel. ";
		Button b = (Button) infoDialog.findViewById(R.id.callButton);
		// A blank or missing phone number hides the call button.
		if ((store.getTel() != null) && (store.getTel().trim().length() > 0)) {
			SpannableString spanString = new SpannableString(prefixCallNumber + store.getTel().trim());
			// Underlines only the number. The span starts after the 5-character "Tel. " prefix and
			// runs to the end.
			spanString.setSpan(new UnderlineSpan(), 
					prefixCallNumber.length(), spanString.length(), 0);
			b.setText(spanString);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					infoDialog.dismiss();
					call(store.getTel().trim());
				}
			});
		} else {
			b.setVisibility(View.GONE);
		}
		infoDialog.findViewById(R.id.navigateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoDialog.dismiss();
				try {
					// Asks a navigation app for directions to the store. A failure to start the
					// activity is ignored, so the dialog simply closes.
					Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+store.getLat()+","+store.getLon()));
					startActivity(navigation);
				} catch (Exception err) {
					// no-op
				}
			}
		});
		
		infoDialog.show();
	}
	
	private void call(String number) {
		String url = "tel:" + number;
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		startActivity(intent);
		
	}

	/**
	 * Centres the camera on the user. Detached fragments do nothing.
	 */
	private void moveMapToMyLocation() {
		if (getActivity() !=  null) {
			LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			// getBestProvider with enabledOnly false can name a disabled provider, in which case
			// the last known fix may be null.
			Location loc = locMan.getLastKnownLocation(locMan.getBestProvider(crit, false));
			if (loc != null) {
				zoomLevel = POSITION_MAPS_ZOOM;
				Log.e("ZOOOOOOOMMMMMMMM", "" + zoomLevel);
				CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(loc.getLatitude(),loc.getLongitude())).zoom(zoomLevel).build();
				CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
				map.moveCamera(camUpdate);
				(new OnCameraChange()).execute();
			} else {
				if (callServiceUserCurrentLocation != null) {
					callServiceUserCurrentLocation.cancel(true);
				}
				callServiceUserCurrentLocation = new CallServiceUserCurrentLocation();
				callServiceUserCurrentLocation.execute();
			}
		}
	}
	
	/**
	 * A null point means the device location: touchFlag is cleared so location updates resume
	 * searching. A given point instead stops recentring on the user.
	 */
	private void startServiceLocation(LatLng latLng) {
		if (serviceLocation != null) {
			serviceLocation.cancel(true);
		}
		if (serviceProv != null) {
			serviceProv.cancel(true);
		}
		if (serviceCap != null) {
			serviceCap.cancel(true);
		}
		
		if( latLng==null){
			touchFlag=false;
			
		} else {
			moveMapToMyLocation = false;
		}
		
		serviceLocation = new CallServiceLocation();
		serviceLocation.execute(latLng);
	}
	
	private void startServiceCap(String cap) {
		if (serviceLocation != null) {
			serviceLocation.cancel(true);
		}
		if (serviceProv != null) {
			serviceProv.cancel(true);
		}
		if (serviceCap != null) {
			serviceCap.cancel(true);
		}
		// Cap results are fitted to their markers rather than recentred on the user.
		moveMapToMyLocation = false;
		serviceCap = new CallServiceCap();
		serviceCap.execute(cap);
	}
	
	private void startServiceProv(String prov) {
		if (serviceLocation != null) {
			serviceLocation.cancel(true);
		}
		if (serviceProv != null) {
			serviceProv.cancel(true);
		}
		if (serviceCap != null) {
			serviceCap.cancel(true);
		}
		// Province results are fitted to their markers as well.
		moveMapToMyLocation = false;
		serviceProv = new CallServiceProv();
		serviceProv.execute(prov);
	}
	
	/**
	 * Shows the message dialog when a search returns null or an empty list. The markers from an
	 * earlier search stay on the map.
	 */
	private void showMessageNoStore() {
    	GuiUtil.showMessageDialog(getActivity(), getString(R.string.dialog_title_info), "La Tua ricerca non ha prodotto risultati.");
    	(new OnCameraChange()).execute();
    }
	
	@Override
	public void onLocationChanged(Location location) {
		// Each update re-runs the location search only while the user has not touched the map or
		// opened the form.
		if(!touchFlag){
			if (serviceLocation != null) {
				serviceLocation.cancel(true);
			}
			if (serviceProv != null) {
				serviceProv.cancel(true);
			}
			if (serviceCap != null) {
				serviceCap.cancel(true);
			}
			serviceLocation = new CallServiceLocation();
			// With no argument, doInBackground receives an empty array, so it takes the
			// device-location branch.
			serviceLocation.execute();
		}
		
	}

	public class CallServiceProv extends AsyncTask<String, Void, List<Store>> {
        
        public CallServiceProv() { }
        
        @Override
		public void onPreExecute() {
			// Province searches cover a wider area, so the results end at the lower default zoom.
			zoomLevel = DEFAULT_MAPS_ZOOM;
        	mapsProgress.setVisibility(View.VISIBLE);
		}
        
        @Override
		public List<Store> doInBackground(String... provs) {
        	List<Store> stores = null;
        	try {
                String prov = provs[0];
                stores = StoreLocatorServices.getInstance().getStoreByProv(prov);
        	} catch (Exception err) {
        		Log.e(TAG, err.getMessage(), err);
        	}
        	return stores;
        }
        
        @Override
        public void onPostExecute(List<Store> stores) {
        	mapsProgress.setVisibility(View.GONE);
        	if ((stores == null) || (stores.size() <= 0)) {
        		showMessageNoStore();
        	} else {
        		addMarkersToMap(stores);
        	}
        }

    }
	
	public class CallServiceCap extends AsyncTask<String, Void, List<Store>> {
        
        public CallServiceCap() { }
        
        @Override
		public void onPreExecute() {
        	zoomLevel = POSITION_MAPS_ZOOM;
        	mapsProgress.setVisibility(View.VISIBLE);
		}
        
        @Override
		public List<Store> doInBackground(String... caps) {
        	List<Store> stores = null;
        	try {
                String cap = caps[0];
                stores = StoreLocatorServices.getInstance().getStoreByCap(cap);
        	} catch (Exception err) {
        		Log.e(TAG, err.getMessage(), err);
        	}
        	return stores;
        }
        
        @Override
        public void onPostExecute(List<Store> stores) {
        	mapsProgress.setVisibility(View.GONE);
        	if ((stores == null) || (stores.size() <= 0)) {
        		showMessageNoStore();
        	} else {
        		addMarkersToMap(stores);
        	}
        }

    }
	
	/**
	 * Finds stores near an explicit point, near the last known location, or, failing both, near
	 * the first live fix within 30 seconds.
	 */
	public class CallServiceLocation extends AsyncTask<LatLng, Void, List<Store>> {
        
        public CallServiceLocation() { }
        
        @Override
		public void onPreExecute() {
        	zoomLevel = POSITION_MAPS_ZOOM;
        	mapsProgress.setVisibility(View.VISIBLE);
		}
        
        @Override
		public List<Store> doInBackground(LatLng... latLngs) {
        	List<Store> stores = null;
        	try {
        		Location loc = null;
        		LatLng latLng = null;
        		if ((latLngs != null) && (latLngs.length > 0) && (latLngs[0] != null)) {
        			// Marks the next marker pass to keep the camera where it is and not to
        			// recentre on the user.
        			moveMapDisable =true;
        			moveMapToMyLocation = false;
        			latLng = latLngs[0];
        		} else {
        			// After onStop, userLocation is null, so a task started then returns no
        			// stores.
        			if (userLocation == null) {
            			return stores;
        			}
	        		boolean locEnabled = userLocation.isLocationEnabled(false);
	        		if (locEnabled) {
	        			LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	        			Criteria crit = new Criteria();
	        			loc = locMan.getLastKnownLocation(locMan.getBestProvider(crit, false));
	        			if (loc != null) {
	        				latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
	        			}
	        		} else {
	        			// Location turned off gives a null result and the message dialog.
	        			return stores;
	        		}
        		}
        		// When no point was passed and no last known location exists, poll the user
        		// location once a second for up to 30 seconds, or until the task is cancelled; on
        		// timeout the result stays null and the caller shows the no-results message.
        		if (latLng == null) {
	        		loc = userLocation.getCurrentLocation();
	        		long startTime = Calendar.getInstance().getTimeInMillis();
	        		// poll for a location for up to 30 seconds
	        		while (((loc == null) && ((Calendar.getInstance().getTimeInMillis() - startTime) < 30000))){
	        			try {
							Thread.sleep(1000);
						} catch (InterruptedException err) {
							break;
						}
	        			loc = userLocation.getCurrentLocation();
	        		}
		        	if (loc != null) {
		        		stores = StoreLocatorServices.getInstance().getStoreByLocation(loc.getLatitude(), loc.getLongitude());
		        	}
        		} else {
        			stores = StoreLocatorServices.getInstance().getStoreByLocation(latLng.latitude, latLng.longitude);
        		}
        	} catch (Exception err) {
        		// no-op
        	}
        	return stores;
        }
        
        @Override
        public void onPostExecute(List<Store> stores) {
        	mapsProgress.setVisibility(View.GONE);
        	if ((stores == null) || (stores.size() <= 0)) {
        		showMessageNoStore();
        	} else {
        		addMarkersToMap(stores);
        	}
        }

	}
	
	/**
	 * Waits for a live fix and then moves the camera there at zoom 13. If no fix arrives within 30
	 * seconds, only the progress bar is hidden.
	 */
	public class CallServiceUserCurrentLocation extends AsyncTask<Void, Void, Location> {
        
        public CallServiceUserCurrentLocation() { }
        
        @Override
		public void onPreExecute() {
        	zoomLevel = POSITION_MAPS_ZOOM;
        	mapsProgress.setVisibility(View.VISIBLE);
		}
        
        @Override
		public Location doInBackground(Void... params) {
        	Location loc = null;
        	try {
        		loc = userLocation.getCurrentLocation();
        		long startTime = Calendar.getInstance().getTimeInMillis();
        		// poll for a location for up to 30 seconds
        		while (((loc == null) && ((Calendar.getInstance().getTimeInMillis() - startTime) < 30000))){
        			try {
						Thread.sleep(1000);
					} catch (InterruptedException err) {
						break;
					}
        			loc = userLocation.getCurrentLocation();
        		}
        	} catch (Exception err) {
        		Log.e(TAG, err.getMessage(), err);
        	}
        	return loc;
        }
        
        @Override
        public void onPostExecute(Location loc) {
        	mapsProgress.setVisibility(View.GONE);
        	if (loc != null) {
        		Log.e("ZOOOOOOOMMMMMMMM", "" + zoomLevel);
				CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(loc.getLatitude(),loc.getLongitude())).zoom(zoomLevel).build();
				CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
				map.moveCamera(camUpdate);
				(new OnCameraChange()).execute();
        	}
        }

    }
	
	/**
	 * Has no onPostExecute. Readers notice the result only when they next find the province field
	 * non-null.
	 */
	public class LoadProvincieComuni extends AsyncTask<Void, Void, Void> {
        
        public LoadProvincieComuni() { }
        
        @Override
        public Void doInBackground(Void... nothing) {
        	province = StoreLocatorServices.getInstance().getProvincie();
        	StoreLocatorServices.getInstance().loadCacheComuni();
        	return null;
        }
    }
	
	public class LoadComuni extends AsyncTask<String, Void, Void> {
        
        public LoadComuni() { }
        
        @Override
        public Void doInBackground(String... prov) {
        	// prov[0] is the sigla passed from the province dialog. Until this finishes, comuni
        	// stays null and the comune dialog does nothing.
        	comuni = StoreLocatorServices.getInstance().getComuniByProvincia(prov[0]);
        	return null;
        }
    }

	private class MyOnCameraChangeListener implements GoogleMap.OnCameraChangeListener {

		@Override
		public void onCameraChange(CameraPosition cp) {
			// Only camera moves after a user touch or an opened form reveal findCurrentLayout, so
			// searches started by location updates do not show it.
			if(touchFlag)
			findCurrentLayout.setVisibility(View.VISIBLE);
			
		}
		
	}
	
}
