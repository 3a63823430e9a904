package com.wellatix.android.guide.map.offmaps;

import java.io.File;

import org.osmdroid.ResourceProxy;

/**
 * Offline tile source for a mapsforge vector map file (.map). It only names the file; the tiles
 * are rendered by MapsforgeOSMDroidTileProvider, which takes the file from this source when the
 * map view gets it through setTileSource.
 */
public class MapsforgeOSMTileSource extends MyOfflineTileSourceBase
{
	public static final int MIN_ZOOM = 0;
	public static final int MAX_ZOOM = 20;
	/** osmdroid takes the map's tile size from the source, and the provider renders this size. */
	public static final int TILE_SIZE_PIXELS = 256;

	private File mMapFile;

	public MapsforgeOSMTileSource(final String name)
	{
		super(name, ResourceProxy.string.offline_mode, MIN_ZOOM, MAX_ZOOM, TILE_SIZE_PIXELS, ".png");
	}

	/**
	 * The file may not exist yet; the provider then delivers no tiles.
	 */
	public void setMapFile(final String absolutePath)
	{
		mMapFile = absolutePath == null ? null : new File(absolutePath);
	}

	public File getMapFile()
	{
		return mMapFile;
	}
}
