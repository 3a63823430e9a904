// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.model.BitmapDescriptorFactory:
// makes BitmapDescriptors that remember their source; no bitmap is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, false);
	}

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(0, true);
	}
}
