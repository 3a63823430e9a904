/*
 * A map fragment for choosing one point. onCreateView wraps the map view in a full-size
 * RelativeLayout, and onViewCreated asks for the map asynchronously. When it is ready, initMap
 * turns on my-location and the compass, centers the camera at zoom 12 on a start position, adds
 * one marker there and moves that marker to each tapped point. The start position is a fixed pair,
 * replaced by the first geo item of lage.tlc when that can be read, then by "lat" and "lon" intent
 * extras when both are present. getLat and getLon read the marker, which exists only after
 * onMapReady.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;


public class SetLocationDialogOnlineMap extends SupportMapFragment implements OnMapReadyCallback {
	
	/**
	 * Null until initMap runs; getLat and getLon need it set.
	 */
	Marker marker;
	GoogleMap map;

	View mapView;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SupportMapFragment.newInstance();
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout Rl= new RelativeLayout(getActivity());

        // -1 is MATCH_PARENT, so the map fills the wrapper in both directions.
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(-1, -1);
        Rl.addView(mapView,params);

        return Rl;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only logs; on first creation map is still null here because it is assigned only in
        // onMapReady.
        if(map==null){
            Log.d("mf_TravelMenuOnlinemap", "map = null");
        } else {
        	Log.d("mf_TravelMenuOnlinemap", "map != null");        	
        }
        init();
    }	
	private void init() {
		// getMapAsync calls onMapReady on this fragment once the map is available.
		super.getMapAsync(this);
	}

	
    private void initMap() {
        // Enabling my-location requires a granted location permission; the call throws a
        // SecurityException without it.
        map.setMyLocationEnabled(true);
        
        UiSettings settings = map.getUiSettings();
        
        settings.setCompassEnabled(true);
        settings.setZoomControlsEnabled(false);
        

        // Default start position, kept when the file read fails and the extras give nothing.
        String coordinates[] = {"46.540606","22.454542"};

        double lat = Double.parseDouble(coordinates[0]);
        double lon = Double.parseDouble(coordinates[1]);
        
    	try {
			// An empty list makes get(0) throw; the catch below then keeps the defaults.
			List<TravelItem> list = TravelContentRepository.readContent(getActivity().getApplicationContext(),"lage.tlc").getGeoTravelItems();
			lat = list.get(0).getLatitude();
			lon = list.get(0).getLongitude();
		} catch (Exception e) {
			e.printStackTrace();
		}      
        
        Bundle extras = getActivity().getIntent().getExtras();
        
        // position handed in by the caller overrides the default location
		if (extras!=null) {
			if (extras.get("lon")!=null) {
				// Both strings must be longer than one character; lat "48.1" with lon "11.5"
				// replaces the position, while an empty lon keeps the earlier one.
				if (((String) extras.get("lon")).length()>1) {
					if (extras.get("lat")!=null){
						if (((String) extras.get("lat")).length()>1) {
						lat = Double.parseDouble((String) extras.get("lat"));
						lon = Double.parseDouble((String) extras.get("lon"));
						}
					}
				}
			}			
		}  	
		
		// Zoom level 12, animated rather than jumped to.
		CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12);	
		map.animateCamera(camera);	
		
		
		BitmapDescriptor descr = BitmapDescriptorFactory.defaultMarker();
		MarkerOptions markerOptions =  new MarkerOptions().position(new LatLng(lat,lon))
				.icon(descr);
		// From here on the marker exists, so getLat, getLon and the confirm button work.
		marker = map.addMarker(markerOptions); 	
        
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng position) {
				// Taps move the one existing marker instead of adding new ones, so the confirmed
				// point is the last tap or the start position.
				marker.setPosition(position);
				
			}
		});

    }
    
    public double getLat() {
    	return marker.getPosition().latitude;
    }
    
    public double getLon() {
    	return marker.getPosition().longitude;
    }
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The field is set before initMap because initMap reads it.
		this.map=googleMap;
		initMap();
		
	}    	
}
