/*
 * Shows one beauty event as a pin on a map, with the event taken from the bundle passed to
 * setArguments. onActivityCreated places the map fragment kept in the static
 * HomeActivity.mapFragment into this screen's container, and onDestroyView takes it out again so
 * the next screen can place the same instance. onResume fetches the GoogleMap once, and setUpMap
 * draws the marker, moves the camera and registers this fragment as the marker click listener. The
 * dialog helpers build a detail popup whose buttons dial a number or start turn-by-turn navigation
 * to the event.
 */
package it.bridavel.android.bridavel;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.bridavel.android.bridavel.business.services.GAService;
import it.bridavel.android.bridavel.dto.BeautyEvent;

import java.util.ArrayList;
import java.util.List;

public class BeautyEventMapFragment extends Fragment 
						implements GoogleMap.OnMarkerClickListener{
	/**
	 * The inflated layout; it is detached from its old parent before any reuse.
	 */
	private View contentView;
	private SupportMapFragment fragment;
	private GoogleMap map;
	private BeautyEvent beautyEvent;
	static final LatLng KIEL = new LatLng(53.551, 9.993);
	protected List<Marker> markers = new ArrayList<Marker>();
	
	/**
	 * Dialed through a tel: URI by the dialog's call button and shown on that button after the
	 * "Tel. " prefix.
	 */
	private String callNumber = "3330000000";
	
	@Override
	public void setArguments(Bundle args) {
		// Only the event is kept, in a field, and the bundle is not passed to super. A null bundle
		// or a missing key leaves beautyEvent as it was, and with no event addMarkersToMap draws
		// nothing.
		if (args != null && args.getSerializable(BeautyEventFragment.BEAUTY_EVENT_KEY) != null)
		{
			beautyEvent = (BeautyEvent) args.getSerializable(BeautyEventFragment.BEAUTY_EVENT_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier call must leave its old parent before it can be returned
		// and attached again.
		if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
                parent.removeView(contentView);
        }
        try {
        	// If inflation throws, the earlier contentView, or null on the first call, is returned
        	// unchanged.
        	contentView = inflater.inflate(R.layout.beauty_events_maps, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        	Log.e("ERROR", e.getLocalizedMessage());
        }
		return contentView;
	}
	
	@Override
	public void onDestroyView()
	{
		// Removes the shared map fragment from this fragment's child manager (already stopped,
		// so state loss is allowed) so that the next screen can add it to its own container.
		super.onDestroyView();
		
		//remove fragment from view
		if (fragment!=null){
			getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
		fragment = null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		HomeActivity.getInstance().showBackButton();
		HomeActivity.getInstance().showHomeButton();
		HomeActivity.getInstance().hidePromoBanner();
		
		FragmentManager fm = getChildFragmentManager();
		
		//retrieve fragment from home
		fragment = HomeActivity.mapFragment;
		// The first screen to run creates the map fragment and publishes it on HomeActivity, and
		// later screens reuse that instance. Both branches add it to this screen's container,
		// which works only after the previous owner has removed it in onDestroyView.
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			HomeActivity.mapFragment = fragment;
			fm.beginTransaction().add(R.id.map_container_event, fragment).commit();
		}
        else
        	fm.beginTransaction().add(R.id.map_container_event, fragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		GAService.track("beauty-event-map/");
		
		if (map == null)
		{
			// If this yields null, setUpMap does nothing and map stays null, so the next onResume
			// tries again.
			map = fragment.getMap();
			setUpMap();
		}
	}
	
	private void setUpMap() {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            addMarkersToMap();
            map.setOnMarkerClickListener(this);
        }
    }
	
	protected void addMarkersToMap()
	{
		// Removes pins from any earlier call so that repeated calls do not stack markers.
		for (Marker marker : markers) 
		{
			marker.remove();
		}
		
		markers.clear();
		
		if (beautyEvent != null && map != null) 
		{
			LatLng location = new LatLng(beautyEvent.getLat(), beautyEvent.getLng());
			
			Marker locationMarker =  map.addMarker(new MarkerOptions()
													.position(location)
													.title(beautyEvent.getName())
													.snippet(beautyEvent.getDescription())
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
			markers.add(locationMarker);
			
			// Jumps to zoom 15 at the pin first, then animates out to zoom 10 over 2000 ms, so the
			// view eases out from the event.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map's default reaction of opening the info
		// window and centering the pin does not happen.
		return true;
	}
	
	/**
	 * Assigned in showDialog before the dialog is shown, so each button handler can dismiss it
	 * before acting.
	 */
	private AlertDialog infoDialog;
	private void showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
 
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View rootView = inflater.inflate(R.layout.pharmacy_detail, null);
        builder.setView(rootView);
 
        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
			}
		});
		
		String prefixCallNumber = "Tel. ";
		Button callButton = (Button) rootView.findViewById(R.id.callButton);
		SpannableString spanString = new SpannableString(prefixCallNumber + callNumber);
		// Underlines only the number: the prefix "Tel. " is 5 characters, so for a ten-digit
		// number the span covers indices 5 to 15.
		spanString.setSpan(new UnderlineSpan(), prefixCallNumber.length(), spanString.length(), 0);
		
		callButton.setText(spanString);
		callButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
				call(callNumber);
			}
		});
		
		rootView.findViewById(R.id.navigateButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				infoDialog.dismiss();
				if (beautyEvent != null) {
					//navigate
		            try
		            {			            
			    		// Opens navigation to the event's coordinates as "lat,lng". Any exception
			    		// from startActivity, such as no app handling the URI, is swallowed, so
			    		// the tap then does nothing.
			    		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			    				Uri.parse("google.navigation:q="+beautyEvent.getLat()+","+beautyEvent.getLng()));
			    		startActivity(intent);
		            } catch (Exception e)
		            {
		            }
				}
			}
		});
 
        infoDialog = builder.create();
        infoDialog.show();
	}
	
	private void call(String number)
	{
		String url = "tel:"+ number;
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}
}
