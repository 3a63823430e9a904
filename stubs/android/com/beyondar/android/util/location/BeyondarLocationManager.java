// Stand-in for BeyondAR class com.beyondar.android.util.location.BeyondarLocationManager:
// while enabled, listens to the GPS and network providers of the LocationManager it is given
// and passes each new fix to the registered worlds (World.setLocation).
package com.beyondar.android.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.beyondar.android.world.World;

import java.util.ArrayList;
import java.util.List;

public class BeyondarLocationManager {

	private static final long MIN_TIME_MS = 0;
	private static final float MIN_DISTANCE_M = 0;

	private static LocationManager sLocationManager;
	private static final List<World> sWorlds = new ArrayList<World>();
	private static boolean sEnabled;

	private static final LocationListener sListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (World world : new ArrayList<World>(sWorlds)) {
				world.setLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private BeyondarLocationManager() {
	}

	/** A new manager replaces the old one; when enabled, listening moves over to it. */
	public static synchronized void setLocationManager(LocationManager locationManager) {
		if (locationManager == sLocationManager) {
			return;
		}
		boolean wasEnabled = sEnabled;
		if (wasEnabled) {
			disable();
		}
		sLocationManager = locationManager;
		if (wasEnabled) {
			enable();
		}
	}

	/** Each world is registered once. */
	public static synchronized void addWorldLocationUpdate(World world) {
		if (world != null && !sWorlds.contains(world)) {
			sWorlds.add(world);
		}
	}

	/** Starts listening (on the main looper); without location permission nothing arrives. */
	public static synchronized void enable() {
		sEnabled = true;
		if (sLocationManager == null) {
			return;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (sLocationManager.getAllProviders().contains(provider)) {
					sLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, sListener,
							Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				// no permission: no updates
			} catch (IllegalArgumentException e) {
				// provider unknown to this device
			}
		}
	}

	public static synchronized void disable() {
		sEnabled = false;
		if (sLocationManager != null) {
			sLocationManager.removeUpdates(sListener);
		}
	}
}
