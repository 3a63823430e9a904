/*
 * Static helpers that store the distance from a reference point into each TravelItem and format
 * distances as text. The list and array overloads compute it with Location.distanceBetween and
 * store it rounded to whole metres; the one-argument overload uses a fixed default location
 * created lazily and kept in a static field. formatMeters turns metres into "m" or "km" text.
 */
package com.wellatix.android.guide.helper;

import android.location.Location;

import com.wellatix.android.guide.tlc.TravelItem;

import java.text.NumberFormat;
import java.util.List;

public class LocationHelper {

    static Location mDefaultLocation;

    public static void calculateDistance(List<TravelItem> travelItems) {

        calculateDistance(travelItems, getDefaultLocation());
    }

    /**
     * A null list does nothing; items missing either coordinate keep their previous distance. The
     * reference location must not be null.
     */
    public static void calculateDistance(List<TravelItem> travelItems, Location referenceLocation) {

        if (travelItems != null) {
            for (TravelItem item : travelItems) {

                if (item.getLatitude() != null && item.getLongitude() != null) {
                    // distanceBetween writes the distance in metres to index 0 and the initial
                    // bearing to index 1; only the distance is kept.
                    float[] distanceArray = new float[2];
                    Location.distanceBetween(referenceLocation.getLatitude(), referenceLocation.getLongitude(), item.getLatitude(), item.getLongitude(), distanceArray);

                    // Math.round on a float yields an int, e.g. 1234.6 m is stored as 1235.
                    item.setDistanceInMetre(Math.round(distanceArray[0]));
                }
            }
        }
    }

    public static void calculateDistance(TravelItem[] travelItems, Location referenceLocation) {

        if (travelItems != null) {
            for (TravelItem item : travelItems) {
                if (item.getLatitude() != null) {
                    float[] distanceArray = new float[2];
                    Location.distanceBetween(referenceLocation.getLatitude(), referenceLocation.getLongitude(), item.getLatitude(), item.getLongitude(), distanceArray);

                    item.setDistanceInMetre(Math.round(distanceArray[0]));
                }
            }
        }
    }

    /**
     * The first call builds a Location with provider "manual" and fixed coordinates; later calls
     * return that same instance, so changes to it affect every caller.
     */
    public static Location getDefaultLocation() {
        if (mDefaultLocation == null) {
            Location dummyLoc = new Location("manual");
            // fixed fallback position used when no real location is known
            dummyLoc.setLatitude(52.525860);
            dummyLoc.setLongitude(13.369585);
            mDefaultLocation = dummyLoc;
        }
        return mDefaultLocation;
    }


    /**
     * Up to 1000 m prints truncated whole metres, e.g. 999.7 gives "999 m". Above that it prints
     * kilometres in the default locale's format, one decimal up to 5000 m and none beyond, e.g.
     * 1234 gives "1.2 km" and 7600 gives "8 km" in English.
     */
    public static String formatMeters(float meters) {
        if (meters > 1000) {

            NumberFormat df = NumberFormat.getInstance();
            df.setMaximumFractionDigits(meters > 5000 ? 0 : 1);

            return df.format(meters / 1000.0d) + " km";
        } else {
            return ((int) meters) + " m";
        }
    }

	/**
	 * Returns true as soon as one item lies within meters * 1000 metres, so an argument of 2
	 * accepts an item at 1500 m. The loop stops at that item, leaving later items with their old
	 * distances; a null list returns false.
	 */
	public static boolean calculateDistanceForAR(List<TravelItem> travelItems, Location referenceLocation, int meters) {

		boolean atLeastOneNearby = false;
		if (travelItems != null) {
			for (TravelItem item : travelItems) {
				if (item.getLatitude() != null) {
					float[] distanceArray = new float[2];
					Location.distanceBetween(referenceLocation.getLatitude(), referenceLocation.getLongitude(), item.getLatitude(), item.getLongitude(), distanceArray);
					item.setDistanceInMetre(Math.round(distanceArray[0]));
					if (item.getDistanceInMetre() <= meters * 1000) {
						atLeastOneNearby = true;
						break;
					}
				}
			}
		} else {
			atLeastOneNearby = false;
		}
		return atLeastOneNearby;
	}

}
