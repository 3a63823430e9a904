/*
 * Abstract osmdroid tile provider module that only passes the thread pool size and the pending
 * queue size to its base class.
 */
package com.wellatix.android.guide.map.offmaps;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public abstract class LibOsmTileProviderModule extends MapTileModuleProviderBase
{

	public LibOsmTileProviderModule(final int pThreadPoolSize, final int pPendingQueueSize)
	{
		super(pThreadPoolSize, pPendingQueueSize);
	}
}
