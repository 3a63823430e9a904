/*
 * Route path overlay that draws with a 4-pixel stroke.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;

import org.osmdroid.views.overlay.PathOverlay;

public class RoutePathOverlay extends PathOverlay {
	
public RoutePathOverlay(int pColor, Context pContext) {
		
		super(pColor, pContext);
		mPaint.setStrokeWidth(4);
		
	}

}
