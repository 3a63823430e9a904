// Stand-in for Google Maps Android API v2 interface com.google.android.gms.maps.OnMapReadyCallback:
// told by MapFragment / SupportMapFragment.getMapAsync when the stand-in GoogleMap exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
