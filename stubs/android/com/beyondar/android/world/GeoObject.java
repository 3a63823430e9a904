// Stand-in for BeyondAR class com.beyondar.android.world.GeoObject: a BeyondarObject that keeps
// a geographic position (degrees).
package com.beyondar.android.world;

public class GeoObject extends BeyondarObject {

	private double mLatitude;
	private double mLongitude;

	public GeoObject(long id) {
		super(id);
	}

	public void setGeoPosition(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
