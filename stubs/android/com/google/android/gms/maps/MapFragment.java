// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.MapFragment
// (framework android.app.Fragment): shows an empty FrameLayout as the map and hands out one
// stand-in GoogleMap per fragment through getMapAsync; no tiles, no rendering.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private View mMapView;
	private GoogleMap mMap;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new FrameLayout(inflater.getContext());
		return mMapView;
	}

	/**
	 * callback.onMapReady follows on the main looper, as with the real map (never within this call).
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null) {
			mMap = new GoogleMap(getActivity() != null ? getActivity() : mMapView != null ? mMapView.getContext() : null, mMapView);
		}
		final GoogleMap map = mMap;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
