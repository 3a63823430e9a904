// Stand-in for BeyondAR class com.beyondar.android.world.World: keeps the AR objects in lists
// per list type (all objects go to type 0), the plugins, and the user's position; nothing is
// rendered.
package com.beyondar.android.world;

import android.content.Context;
import android.location.Location;

import com.beyondar.android.plugin.WorldPlugin;

import java.util.ArrayList;
import java.util.List;

public class World {

	private final Context mContext;
	private final List<BeyondarObjectList> mLists = new ArrayList<BeyondarObjectList>();
	private final List<WorldPlugin> mPlugins = new ArrayList<WorldPlugin>();
	private double mLatitude;
	private double mLongitude;
	private double mAltitude;

	public World(Context context) {
		mContext = context;
	}

	public void addPlugin(WorldPlugin plugin) {
		if (!mPlugins.contains(plugin)) {
			mPlugins.add(plugin);
			plugin.setup(this);
		}
	}

	/** Inspection point of the stand-in. */
	public List<WorldPlugin> getPlugins() {
		return new ArrayList<WorldPlugin>(mPlugins);
	}

	/** Adds the object to the list of the default type (0). */
	public final synchronized void addBeyondarObject(BeyondarObject object) {
		BeyondarObjectList list = null;
		for (BeyondarObjectList l : mLists) {
			if (l.getType() == BeyondarObject.DEFAULT_LIST_TYPE) {
				list = l;
			}
		}
		if (list == null) {
			list = new BeyondarObjectList(BeyondarObject.DEFAULT_LIST_TYPE);
			mLists.add(list);
		}
		list.add(object);
	}

	/** Removes all objects (plugins and position stay). */
	public synchronized void clearWorld() {
		mLists.clear();
	}

	public List<BeyondarObjectList> getBeyondarObjectLists() {
		return mLists;
	}

	public final void setGeoPosition(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/** Takes over latitude, longitude and altitude; a null location leaves the position as it is. */
	public void setLocation(Location location) {
		if (location == null) {
			return;
		}
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mAltitude = location.getAltitude();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}
}
