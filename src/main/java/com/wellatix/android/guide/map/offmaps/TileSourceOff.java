/*
 * Bitmap tile source that passes its name, resource id, zoom range, tile size and file ending to
 * BitmapTileSourceBase and adds nothing else.
 */
package com.wellatix.android.guide.map.offmaps;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

public class TileSourceOff extends BitmapTileSourceBase{

	public TileSourceOff(String name, ResourceProxy.string resourceId, int zoomMinLevel,
			int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding) {
		super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels,
				imageFilenameEnding);
	}

}
