/*
 * Answers device-mode questions from app configuration: tablet mode comes from a stored property,
 * and offline map mode comes from a string resource plus whether an "isOffmap" content file has
 * items.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;

public class TabletHelper {
	
	/*
	 * Checks if is a Tablet. Uses a prop for changing
	 */
	private static Context context;
	
	public static boolean isTablet(Context currentContext){
		if(currentContext != null){
			context = currentContext;
		}
		boolean tablet = false;
		String isiPadOrAndroidTabletProp = TTG_App.loadProp(context, TTG_App.PROP_ISTablet);
		if (isiPadOrAndroidTabletProp.equals("true")){
			tablet = true;
		}
		return tablet;
		
	}
	
	
	/**
	 * True when map_type is "offline", or when it is "online" and isOffmap finds content; any
	 * other value gives false.
	 */
	public static boolean isOffline(Context mContext){
		return  (mContext.getString(R.string.map_type).equals("offline") ? 
				true : 
					(mContext.getString(R.string.map_type).equals("online") && isOffmap(mContext) ? true : false));
	}
	
	/**
	 * True only if the isOffmap content loads with at least one travel item; errors are printed
	 * and count as false.
	 */
	private static boolean isOffmap(Context mContext){
    	TravelContent cont;
		try {
			cont = TravelContentRepository.readContent(mContext,"isOffmap");
			if (cont != null) {
				if (cont.getTravelItems() != null) {
		    		if (cont.getTravelItems().size() != 0) return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
	
	
}
