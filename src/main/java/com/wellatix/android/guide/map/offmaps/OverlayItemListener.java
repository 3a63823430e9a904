/*
 * Item gesture listener that returns false for both long press and single tap, so it consumes
 * neither gesture.
 */
package com.wellatix.android.guide.map.offmaps;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OverlayItemListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>
{
	@Override
	public boolean onItemLongPress(final int i, final OverlayItem item)
	{
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(final int index, final OverlayItem item)
	{
		return false;
	}
}
