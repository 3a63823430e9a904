/*
 * Tile source whose three overrides each delegate unchanged to TileSourceOff, so it behaves like
 * that class under its own type.
 */
package com.wellatix.android.guide.map.offmaps;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

public class MyOfflineTileSourceBase extends TileSourceOff
{
	public MyOfflineTileSourceBase(final String name, final ResourceProxy.string resourceId, final int zoomMinLevel,
	        final int zoomMaxLevel, final int tileSizePixels, final String imageFilenameEnding)
	{
		// Passes name, resource id, zoom range, tile size in pixels and the image file ending
		// straight through.
		super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding);
	}

	@Override
	public Drawable getDrawable(String aFilePath)
	{
		return super.getDrawable(aFilePath);
	}

	@Override
	public Drawable getDrawable(InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException
	{
		// A LowMemoryException from the superclass propagates to the caller.
		return super.getDrawable(aFileInputStream);
	}

	@Override
	public String getTileRelativeFilenameString(MapTile tile)
	{
		return super.getTileRelativeFilenameString(tile);
	}
}
