// Stand-in for the BeyondAR radar plugin class com.beyondar.android.plugin.radar.RadarWorldPlugin:
// a WorldPlugin that keeps its world, its RadarView and the radar's maximum distance in meters;
// nothing is drawn.
package com.beyondar.android.plugin.radar;

import android.content.Context;

import com.beyondar.android.plugin.WorldPlugin;
import com.beyondar.android.world.World;

public class RadarWorldPlugin implements WorldPlugin {

	private final Context mContext;
	private World mWorld;
	private RadarView mRadarView;
	private double mMaxDistance;

	public RadarWorldPlugin(Context context) {
		mContext = context;
	}

	@Override
	public void setup(World world) {
		mWorld = world;
	}

	public void setRadarView(RadarView radarView) {
		mRadarView = radarView;
	}

	/** Radius of the radar in meters. */
	public void setMaxDistance(double maxDistance) {
		mMaxDistance = maxDistance;
	}

	/** Inspection point of the stand-in. */
	public double getMaxDistance() {
		return mMaxDistance;
	}

	/** Inspection point of the stand-in. */
	public RadarView getRadarView() {
		return mRadarView;
	}

	/** Inspection point of the stand-in: the world this plugin was added to. */
	public World getWorld() {
		return mWorld;
	}
}
