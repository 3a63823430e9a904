// Stand-in for BeyondAR interface com.beyondar.android.plugin.WorldPlugin: a plugin that
// World.addPlugin hands the world to.
package com.beyondar.android.plugin;

import com.beyondar.android.world.World;

public interface WorldPlugin {

	/** Called by World.addPlugin with the world the plugin was added to. */
	void setup(World world);
}
