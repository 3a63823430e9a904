package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.content.Intent;

/**
 * The project's own routing, asked by DisplayController first: null lets the built-in routing
 * handle the item.
 */
public interface ProjectDisplayController {

	Intent handle(Context context, TravelItem travelItem) throws Exception;
}
