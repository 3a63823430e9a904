// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.model.LatLng:
// an immutable latitude/longitude pair in degrees (latitude clamped to -90..90, longitude
// wrapped into -180..180), with value equality.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		if (-180d <= longitude && longitude < 180d) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180d) % 360d + 360d) % 360d - 180d;
		}
		this.latitude = Math.max(-90d, Math.min(90d, latitude));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long lat = Double.doubleToLongBits(latitude);
		long lng = Double.doubleToLongBits(longitude);
		int result = 31 + (int) (lat ^ (lat >>> 32));
		return 31 * result + (int) (lng ^ (lng >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
