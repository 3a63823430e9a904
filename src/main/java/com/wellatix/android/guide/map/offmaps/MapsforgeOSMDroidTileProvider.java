package com.wellatix.android.guide.map.offmaps;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile module that renders tiles offline from the mapsforge map file of a MapsforgeOSMTileSource.
 * With any other tile source, with no or an unreadable file, or for a tile outside the map, it
 * delivers no tile, so the view keeps its placeholder. Needs AndroidGraphicFactory.createInstance,
 * done in TTG_App.onCreate.
 */
public class MapsforgeOSMDroidTileProvider extends LibOsmTileProviderModule
{
	private static final String TAG = "MapsforgeOSMDroidTileProvider";

	/** Rendered tiles kept by mapsforge, so labels are not drawn over those of neighbour tiles. */
	private static final int RENDER_CACHE_SIZE = 64;

	private volatile MapsforgeOSMTileSource mTileSource;

	// opened on a loader thread at the first tile of mTileSource's file
	private File mOpenedFile;
	private MapFile mMapFile;
	private DatabaseRenderer mRenderer;
	private DisplayModel mDisplayModel;
	private RenderThemeFuture mRenderTheme;
	private boolean mOpenFailed = false;

	public MapsforgeOSMDroidTileProvider()
	{
		super(NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
	}

	@Override
	protected String getName()
	{
		return "Mapsforge Offline Tile Provider";
	}

	@Override
	protected String getThreadGroupName()
	{
		return "mapsforge";
	}

	@Override
	protected Runnable getTileLoader()
	{
		return new MapsforgeTileLoader();
	}

	@Override
	public boolean getUsesDataConnection()
	{
		return false;
	}

	@Override
	public int getMinimumZoomLevel()
	{
		MapsforgeOSMTileSource tileSource = mTileSource;
		return tileSource != null ? tileSource.getMinimumZoomLevel() : MINIMUM_ZOOMLEVEL;
	}

	@Override
	public int getMaximumZoomLevel()
	{
		MapsforgeOSMTileSource tileSource = mTileSource;
		return tileSource != null ? tileSource.getMaximumZoomLevel() : MAXIMUM_ZOOMLEVEL;
	}

	@Override
	public synchronized void setTileSource(final ITileSource pTileSource)
	{
		if (pTileSource instanceof MapsforgeOSMTileSource) {
			mTileSource = (MapsforgeOSMTileSource) pTileSource;
		} else {
			mTileSource = null;
		}
		closeMapFile();
	}

	@Override
	public void detach()
	{
		synchronized (this) {
			closeMapFile();
			if (mRenderTheme != null) {
				mRenderTheme.decrementRefCount();
				mRenderTheme = null;
			}
		}
		super.detach();
	}

	private void closeMapFile()
	{
		if (mMapFile != null) {
			mMapFile.close();
		}
		mMapFile = null;
		mRenderer = null;
		mOpenedFile = null;
		mOpenFailed = false;
	}

	/**
	 * Opens the map file of the current tile source if that is not done yet. Returns false when
	 * there is nothing to render from.
	 */
	private boolean openMapFile()
	{
		if (mTileSource == null || mTileSource.getMapFile() == null) {
			return false;
		}
		File file = mTileSource.getMapFile();
		if (mRenderer != null && file.equals(mOpenedFile)) {
			return true;
		}
		if (mOpenFailed && file.equals(mOpenedFile)) {
			return false;
		}
		closeMapFile();
		mOpenedFile = file;
		if (AndroidGraphicFactory.INSTANCE == null) {
			Log.e(TAG, "AndroidGraphicFactory not initialised");
			mOpenFailed = true;
			return false;
		}
		if (!file.canRead()) {
			Log.d(TAG, "no map file " + file.getAbsolutePath());
			mOpenFailed = true;
			return false;
		}
		try {
			mMapFile = new MapFile(file);
			if (mDisplayModel == null) {
				mDisplayModel = new DisplayModel();
				mDisplayModel.setFixedTileSize(MapsforgeOSMTileSource.TILE_SIZE_PIXELS);
			}
			if (mRenderTheme == null) {
				mRenderTheme = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, MapsforgeThemes.DEFAULT, mDisplayModel);
				// parses the theme here, on the loader thread
				mRenderTheme.run();
			}
			TileCache tileCache = new InMemoryTileCache(RENDER_CACHE_SIZE);
			mRenderer = new DatabaseRenderer(mMapFile, AndroidGraphicFactory.INSTANCE, tileCache,
					new TileBasedLabelStore(tileCache.getCapacityFirstLevel()), true, false, null);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot open map file " + file.getAbsolutePath(), e);
			if (mMapFile != null) {
				mMapFile.close();
			}
			mMapFile = null;
			mRenderer = null;
			mOpenFailed = true;
			return false;
		}
	}

	/**
	 * One tile at a time: the map file is read and the renderer used by a single thread.
	 */
	private synchronized Drawable renderTile(final MapTile pTile)
	{
		if (!openMapFile()) {
			return null;
		}
		Tile tile = new Tile(pTile.getX(), pTile.getY(), (byte) pTile.getZoomLevel(), MapsforgeOSMTileSource.TILE_SIZE_PIXELS);
		if (!mMapFile.supportsTile(tile)) {
			return null;
		}
		try {
			RendererJob job = new RendererJob(tile, mMapFile, mRenderTheme, mDisplayModel, 1.0f, false, false);
			// The tile bitmap keeps the reference it was created with, so mapsforge never recycles
			// or reuses the bitmap that osmdroid now shows.
			TileBitmap tileBitmap = mRenderer.executeJob(job);
			if (tileBitmap == null) {
				return null;
			}
			Bitmap bitmap = AndroidGraphicFactory.getBitmap(tileBitmap);
			return bitmap != null ? new ExpirableBitmapDrawable(bitmap) : null;
		} catch (Exception e) {
			Log.e(TAG, "rendering failed for " + pTile, e);
			return null;
		}
	}

	private class MapsforgeTileLoader extends TileLoader
	{
		@Override
		protected Drawable loadTile(final MapTileRequestState pState)
		{
			return renderTile(pState.getMapTile());
		}
	}
}
