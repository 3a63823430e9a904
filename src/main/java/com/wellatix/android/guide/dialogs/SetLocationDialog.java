/*
 * Lets the user pick a position on a map and hands it back to the caller. onCreate sets the layout
 * and places a SetLocationDialogOnlineMap fragment in maplayout. Confirming reads the fragment's
 * marker, puts its latitude and longitude as strings into the starting intent under "lat" and
 * "lon", and finishes with RESULT_OK. Cancelling finishes with RESULT_CANCELED.
 */
package com.wellatix.android.guide.dialogs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.wellatix.android.guide.R;

public class SetLocationDialog extends FragmentActivity{
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// requestWindowFeature has to come before setContentView; Android throws if it is called
		// after content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setTitle(R.string.m_desc_maps);				
        
		setContentView(R.layout.setlocation_main);
		
		// The fragment is found again later by its container id in onConfirmClick.
		mapFragment = new SetLocationDialogOnlineMap();        
        getSupportFragmentManager().beginTransaction().replace(R.id.maplayout, mapFragment).commit();

		init();
	}
	

	public void onConfirmClick(View v) {
		
		Intent intent = getIntent();
		// The marker is created only once the map is ready, so a tap before then is ignored.
		SetLocationDialogOnlineMap layer = (SetLocationDialogOnlineMap)getSupportFragmentManager().findFragmentById(R.id.maplayout);
		// Until the map is ready the marker is null and getLat or getLon would throw, so the tap
		// just returns and the dialog stays open.
		if (layer.marker == null) {
			return;
		}
		
		// Values go out as strings, for example 46.540606 becomes "46.540606", the same keys and
		// type the map fragment reads from its own intent extras.
		intent.putExtra("lat", layer.getLat()+"");
		intent.putExtra("lon", layer.getLon()+"");
		
		// The result is the starting intent itself, so any extras it came with are returned too.
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onCancelClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onCenterClick(View v) {
		// Only logs the tap.
		Log.i("WELLATIX","SetLocationDialog: onCenter clicked");
	}	
	
	void init() {
	

	} 
}
