package com.pelsabex.mygovistare;

import android.content.Context;
import android.content.Intent;

import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.ProjectDisplayController;
import com.wellatix.android.guide.tlc.TravelItem;

/**
 * The screens this app handles itself: its own guide store. Everything else is left to the
 * guide's DisplayController (null), which must not be called back from here.
 */
public class DisplayController implements ProjectDisplayController {

	@Override
	public Intent handle(Context context, TravelItem travelItem) throws Exception {
		if (ScreenType.menu_screen_more_destinations.name().equals(travelItem.getScreentype())) {
			Intent intent = new Intent(context, OtherTravelGuidesActivity.class);
			intent.putExtra("tlc.title", travelItem.getHeadline());
			intent.putExtra("tlc.displaycontext", new DisplayContext(travelItem));
			return intent;
		}
		return null;
	}
}
