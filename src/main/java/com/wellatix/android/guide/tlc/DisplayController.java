/*
 * Turns a TravelItem into the Intent that opens the screen meant to show it. handle first asks the
 * static subController, then compares the item's screentype string with ScreenType constants in a
 * fixed order and returns at the first match. Several branches swap the phone activity for a
 * fragment or dialog variant on tablets, and some only do so when presentAction equals
 * PRESENT_IN_MODAL. Screen types tested after the shared loadContent call receive a DisplayContext
 * filled with content. When no screen type matches, analyze picks a Rule that decides between a
 * detail page and a menu list. getFooterItem keeps the tab bar items in a static list after the
 * first successful read.
 */
package com.wellatix.android.guide.tlc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.FeedbackActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.ImpressionOverviewActivity;
import com.wellatix.android.guide.MessungActivityOffline;
import com.wellatix.android.guide.MyGuideListActivity;
import com.wellatix.android.guide.NewsletterActivity;
import com.wellatix.android.guide.OfflineSettingsActivity;
import com.wellatix.android.guide.PlanActivity;
import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.RateThisApp;
import com.wellatix.android.guide.RecommendActivity;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.SearchFormularActivity;
import com.wellatix.android.guide.TourActivity;
import com.wellatix.android.guide.TourActivityOffline;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.TravelDetailListActivity;
import com.wellatix.android.guide.TravelMenuActivity;
import com.wellatix.android.guide.TravelMenuDateActivity;
import com.wellatix.android.guide.UserImageActivity;
import com.wellatix.android.guide.WatchlistActivity;
import com.wellatix.android.guide.WebActivity;
import com.wellatix.android.guide.WetterActivity;
import com.wellatix.android.guide.ar.ARViewWithRadarActivity;
import com.wellatix.android.guide.dialogs.DestinationChangeActivity_Dialog;
import com.wellatix.android.guide.dialogs.Feedback_Dialog;
import com.wellatix.android.guide.dialogs.InternalUpdateDialogActivity;
import com.wellatix.android.guide.dialogs.OtherTravelGuidesActivity_Dialog;
import com.wellatix.android.guide.dialogs.Recommend_Dialog;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
import com.wellatix.android.guide.dialogs.TravelMenuList_Dialog;
import com.wellatix.android.guide.dialogs.WetterActivity_Dialog;
import com.wellatix.android.guide.fragments.AroundRadiusFragmentActivity;
import com.wellatix.android.guide.fragments.MyGuideListFragmentActivity;
import com.wellatix.android.guide.fragments.PoiMapFragmentActivity;
import com.wellatix.android.guide.fragments.TravelMenuFragmentActivity;
import com.wellatix.android.guide.fragments.UserImageFragmentActivity;
import com.wellatix.android.guide.fragments.WatchlistFragmentActivity;
import com.wellatix.android.guide.gttg.DestinationChangeActivity;
import com.wellatix.android.guide.gttg.DestinationChangeInputActivity;
import com.wellatix.android.guide.gttg.DestinationDetailActivity;
import com.wellatix.android.guide.gttg.InternalUpdateActivity;
import com.wellatix.android.guide.gttg.OtherTravelGuidesActivity;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.TabletHelper;

import java.io.Serializable;
import java.util.List;

// Controller with main responsibility to analyze {@link DisplayContext} and select
// right {@link Activity} for {@link TravelItem}.
public class DisplayController {

	/**
	 * Compared with travelItem.getPresentAction(). On tablets a match selects the dialog variant
	 * for weather, destination change, hotel detail, the default detail page and the menu list. On
	 * phones the value has no effect.
	 */
	public static final String PRESENT_IN_MODAL = "present_in_modal";

	/**
	 * Outcomes of analyze. Each one maps to a case of the final switch in handle, which decides
	 * whether the intro item, the one item, the item itself or the whole display context is passed
	 * on.
	 */
	private static enum Rule {MENU_INTRO, MENU_ONE, MENU_MORE, DETAIL, MENU_INTRO_ONE_SKIP_LIST};

	/**
	 * Public static hook set from outside. When it is non-null, handle asks it first, and any
	 * non-null Intent it returns takes precedence over every rule below. A null result falls
	 * through to the rules here.
	 */
	public static ProjectDisplayController subController;

	/**
	 * Method with main responsibility to analyze {@link DisplayContext} and select
	 * right {@link Activity} for {@link TravelItem}.
	 * 
	 * @param travelItem {@link TravelItem} to display or navigate to
	 */
	public static Intent handle(Context context, TravelItem travelItem) throws Exception {
		Log.e("xxxxx", "DisplayController handle lib");
		// With this overload the activity is null, so the premium_popup branch passes null to
		// AdHelper.showPremiumDialog.
		return handle(null, context, travelItem);
	}
	
	
	/**
	 * Returns null only when the premium popup is shown. Checked exceptions from reading content
	 * in the weather, user image, hotel-missing and update branches leave this method uncaught.
	 * ScreenType.valueOf throws IllegalArgumentException for a screentype string that names no
	 * constant.
	 */
	public static Intent handle(Activity activity, Context context, TravelItem travelItem) throws Exception {
		
		Log.e("xxxxx","SubController == null  "+(subController == null));
		
		if (subController != null) {
			
			// The sub controller receives only the context, not the activity.
			Intent subIntent = subController.handle(context, travelItem);
			if (subIntent != null) {
				Log.d("subIntent", "found valid intend from subController " + subController.getClass().getPackage());
				return subIntent;
			}
		}
		
		// The context is built here but not yet loaded. Branches before the shared loadContent
		// call either pass it unloaded or load it themselves.
		DisplayContext displayContext = new DisplayContext(travelItem);
		
		// Every branch tests getScreentype() for null before calling valueOf, which would
		// otherwise throw a NullPointerException. An item with a null screentype therefore skips
		// every branch and ends up in analyze.
		if (travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_rate){
			return new Intent(context, RateThisApp.class);
		}
				
		Intent intent;
		
		if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_favorit) {
			intent = new Intent(context, WatchlistActivity.class);
			// Favorites get the fragment variant on tablets, and the display context travels
			// unloaded.
			if (TabletHelper.isTablet(context) ) {
				intent = new Intent(context, WatchlistFragmentActivity.class);
			} 
			intent.putExtra("tlc.displaycontext", displayContext);
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype())  == ScreenType.premium_popup) {
			AdHelper.showPremiumDialog(activity);
			// Callers of handle must cope with a null Intent here, because the dialog is shown
			// directly instead of starting a screen.
			return null;
			
		}else if (travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_language) {
			// A system settings action with no component and no extras.
			return new Intent(Settings.ACTION_LOCALE_SETTINGS);
			
		} else if (travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_search) {
		    return new Intent(Intent.ACTION_SEARCH);

		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_search_formular) {
            intent = new Intent(context, SearchFormularActivity.class);
		    intent.putExtra("tlc.travelitem", travelItem);
		    try {
		        // A failed load is ignored, so the search form still opens with whatever the
		        // context already holds.
		        displayContext.loadContent(context);
		    } catch(Exception e) { }

		    intent.putExtra("tlc.displaycontext", displayContext);
		    return intent;
			
		} else if ((travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_web)
				|| (travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_web_extern)) {
			// Both the web and web_extern types hand the item's content, parsed as a URI, to
			// whichever app views it. The intern and rb variants use WebActivity instead.
			intent = new Intent(Intent.ACTION_VIEW); 
			intent.setData(Uri.parse(travelItem.getContent())); 
			return intent;

		} else if (travelItem.getScreentype() != null && 
				(ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_web_intern
						|| ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_web_rb)) {
			intent = new Intent(context, WebActivity.class);
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;

		} else if (travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_nl){
			intent = new Intent(context, NewsletterActivity.class);
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_map) {
			intent = new Intent(context, PoiMapActivity.class);
			Log.d("DisplayController", "DisplayController, menu_screen_map map_type: "
					+ context.getString(R.string.map_type));
				
			// The offline activity is chosen when map_type is "offline", or when it is "online"
			// and isOffmap finds offline map content. The tablet check below runs afterwards and
			// overrides both, so tablets get PoiMapFragmentActivity for every map_type.
			if(context.getString(R.string.map_type).equals("offline") ||
					(context.getString(R.string.map_type).equals("online") && isOffmap(context))) {			

				Log.d("DisplayController", "OfflineMaps DisplayController: map_type: "
						+ context.getString(R.string.map_type));
				intent = new Intent(context, PoiMapActivityOffline.class);
			} 
			
			if (TabletHelper.isTablet(context)) {
				intent = new Intent(context, PoiMapFragmentActivity.class);
			}	
			intent.putExtra("tlc.travelitem", travelItem);	    
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_nearme){
			// Built from the application context. The Intent only needs the context to name its
			// target component.
			intent = new Intent(context.getApplicationContext(), AroundRadiusActivity.class);
			
			if (TabletHelper.isTablet(context ) ){
				intent = new Intent(context.getApplicationContext(), AroundRadiusFragmentActivity.class);
			}
			
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;
			
		} else if((travelItem.getScreentype() != null && (ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_impressionen))
				|| (travelItem.getScreentype() != null && (ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_slideshow))){

			intent = new Intent(context, ImpressionOverviewActivity.class);
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_recommend){
			intent = new Intent(context, RecommendActivity.class);
			// The recommend screen, like the feedback screen below, carries no extras.
			if (TabletHelper.isTablet(context)) {
				intent = new Intent(context, Recommend_Dialog.class);
			}			
			return intent;	
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_feedback){
			intent = new Intent(context, FeedbackActivity.class);
			if (TabletHelper.isTablet(context)) {
				intent = new Intent(context, Feedback_Dialog.class);
			}		
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_ar){
			// AR does not show the incoming item. It passes the tab bar's nearme item instead, and
			// that extra is null if getFooterItem finds none.
			travelItem = getFooterItem(context.getResources(), ScreenType.menu_screen_nearme);
			intent = new Intent(context.getApplicationContext(), ARViewWithRadarActivity.class);
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_plan && travelItem.getContent() == null && travelItem.getImage() != null){
			intent = new Intent(context, PlanActivity.class);
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;
		}
		
		try {
			// Shared load for all remaining branches. A failure is only logged, and if content
			// stays unavailable, analyze returns DETAIL.
			displayContext.loadContent(context);			
		} catch(Exception e) {
			Log.d("GTTG", "DisplayController Error " + e);
		}
		
		
		if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_wetter) {
		    
			// Reading the hotel file checks that a hotel for this destination exists.
			TravelContentRepository
				.readContent(context, "hotel.tlc");
			Log.d("DisplayController TDS", "GTTG hotel exists, show weather");
			// The value read above is unused. If reading it throws, the exception leaves handle,
			// so the weather screen opens only after that read succeeds.
			intent = new Intent(context, WetterActivity.class);
			if (TabletHelper.isTablet(context) ) {
				// The modal dialog is used only on tablets and only when the item asks for it.
				// Otherwise WetterActivity is kept.
				if ( travelItem.getPresentAction() != null && travelItem.getPresentAction().equals(PRESENT_IN_MODAL)){
					intent = new Intent(context, WetterActivity_Dialog.class);
				} 
			}
		    intent.putExtra("tlc.title", travelItem.getHeadline());
		    intent.putExtra("tlc.displaycontext", displayContext);
		    return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_tour){
	        intent = new Intent(context, TourActivity.class);

	        if(context.getString(R.string.map_type).equals("offline") ||
					(context.getString(R.string.map_type).equals("online") && isOffmap(context))) {			

				Log.d("DisplayController", "TourActivityOffline DisplayController: map_type: "
						+ context.getString(R.string.map_type));
				intent = new Intent(context, TourActivityOffline.class);
			} 
			
		    intent.putExtra("tlc.displaycontext", displayContext);
		    return intent;

		    
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_destination_detail){
			Log.d("DisplayController TDS", "menu_screen_destination_detail");
			intent = new Intent(context, DestinationDetailActivity.class);
			intent.putExtra("tlc.title", travelItem.getHeadline());
			intent.putExtra("tlc.travelitem", travelItem);
			return intent;
			
		} else if(travelItem.getScreentype() != null && (ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_destination_change 
				|| ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_destination_change_exists)){
			Log.d("DisplayController TDS", "menu_screen_destination_change");
			intent = new Intent(context, DestinationChangeActivity.class);
			
			if ( TabletHelper.isTablet(context) ){
				if( travelItem.getPresentAction() != null && travelItem.getPresentAction().equals(PRESENT_IN_MODAL)){
					intent = new Intent(context, DestinationChangeActivity_Dialog.class);
				}
			}
			
			intent.putExtra("tlc.title", travelItem.getHeadline());
			intent.putExtra("tlc.displaycontext", displayContext);
			// Passes the loaded context's one item rather than the incoming item.
			intent.putExtra("tlc.travelitem", displayContext.getOneItem());
			return intent;
			
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_hotel){
			Log.d("DisplayController TDS", "menu_screen_destination_hotel"); 
			
			// A hotel counts as present when the loaded one item has a description that is not
			// "NA" and does not contain "Keine Daten". For example, a description of "NA" leads to
			// the input screen in the else branch.
			if(displayContext.getOneItem() != null && displayContext.getOneItem().getDescription() != null 
					&& !displayContext.getOneItem().getDescription().equals("NA")
					&& displayContext.getOneItem().getDescription().indexOf("Keine Daten") == -1){
				Log.d("DisplayController TDS", "hotel exists");
				
				intent = new Intent(context, TravelDetailActivity.class);
				
				if ( TabletHelper.isTablet(context) ){
					if( travelItem.getPresentAction() != null && travelItem.getPresentAction().equals(PRESENT_IN_MODAL)){
						intent = new Intent(context, TravelDetail_Dialog.class);
					}
				}
				intent.putExtra("tlc.title", travelItem.getHeadline());
				intent.putExtra("tlc.travelitem", displayContext.getOneItem());
				return intent;
			} else {
				Log.d("DisplayController TDS", "hotel does NOT exists");
				// The first item of the destination_change_input resource is reused with its
				// headline replaced, so that resource must hold at least one item for get(0) to
				// succeed. On tablets the dialog is used whatever the presentAction is.
				TravelContent content = TravelContentRepository.readContent(context.getResources(), R.raw.destination_change_input, null);
				intent = new Intent(context, DestinationChangeInputActivity.class);
				if (TabletHelper.isTablet(context)) {
					intent = new Intent(context, DestinationChangeActivity_Dialog.class);
				}
			    intent.putExtra("tlc.title", context.getString(R.string.load_hotel_info));
			    intent.putExtra("tlc.displaycontext", displayContext);
			    content.getTravelItems().get(0).setHeadline(context.getString(R.string.load_hotel_info));
				// The cast selects the Serializable overload of putExtra.
				intent.putExtra("tlc.travelitem", (Serializable) content.getTravelItems().get(0));
				return intent;
			}	
			
	    } else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_more_destinations){
	    	intent = new Intent(context, OtherTravelGuidesActivity.class);
	    	
	    	if (TabletHelper.isTablet(context) ) {
	    		intent = new Intent(context, OtherTravelGuidesActivity_Dialog.class);
			}
	    	
	        intent.putExtra("tlc.title", travelItem.getHeadline());
	        intent.putExtra("tlc.displaycontext", displayContext);
			return intent;
			
	    } else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.detaillistscreen){
	    	intent = new Intent(context, TravelDetailListActivity.class);
	    	intent.putExtra("tlc.title", travelItem.getHeadline());
	    	intent.putExtra("tlc.travelitem", travelItem);
			return intent;
			
		} else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_my_guide){
	    	intent = new Intent(context, MyGuideListActivity.class);
	    	
	    	if (TabletHelper.isTablet(context ) ){
	    		intent = new Intent(context, MyGuideListFragmentActivity.class);
			}
	    	
	    	intent.putExtra("tlc.title", travelItem.getHeadline());
	    	intent.putExtra("tlc.displaycontext", displayContext);
			return intent;
			
	    } else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_user_image){
	    	intent = new Intent(context, UserImageActivity.class);
			
	    	if (TabletHelper.isTablet(context ) ){
	    		intent = new Intent(context, UserImageFragmentActivity.class);
			}
	    	
	    	intent.putExtra("tlc.title", travelItem.getHeadline());
	    	// Loads the context a second time, and unlike the shared load above, an exception here
	    	// propagates out of handle.
	    	displayContext.loadContent(context);
	    	intent.putExtra("tlc.displaycontext", displayContext);
			return intent;
			
	    }  else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_map_distance){
	    	// Opens the offline measuring screen for every map_type, with no extras.
	    	return new Intent(context, MessungActivityOffline.class);
			
	    }  else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_2_date){
	    	intent = new Intent(context, TravelMenuDateActivity.class);
	    	intent.putExtra("tlc.title", travelItem.getHeadline());
	    	intent.putExtra("tlc.displaycontext", displayContext);
			return intent;
			
	    }  else if(travelItem.getScreentype() != null && ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_update){
	    	// Like the hotel-missing case, this takes the first item of a raw resource as the
	    	// travel item extra, here the update resource.
	    	TravelContent content = TravelContentRepository.readContent(context.getResources(), R.raw.update, null);
	    	intent = new Intent(context, InternalUpdateActivity.class);
	    	if (TabletHelper.isTablet(context)) {
				intent = new Intent(context, InternalUpdateDialogActivity.class);
			}
	    	intent.putExtra("tlc.title", context.getString(R.string.title_update_check));
	    	intent.putExtra("tlc.displaycontext", displayContext);
		    intent.putExtra("tlc.travelitem", (Serializable) content.getTravelItems().get(0));
			return intent;

	    } else if(travelItem.getScreentype() != null && (ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_routeme_off 
	    		|| ScreenType.valueOf(travelItem.getScreentype()) == ScreenType.menu_screen_scout_off)){
	    	intent = new Intent(context, OfflineSettingsActivity.class);
	    	intent.putExtra("tlc.title", travelItem.getHeadline());
	    	intent.putExtra("tlc.displaycontext", displayContext);
			return intent;

		}
		
	    // Reached only when no screen type matched, including every item with a null screentype.
	    Rule rule = analyze(displayContext);
	    
        // The default target is the detail page. MENU_MORE changes the class below, and the other
        // cases keep this target.
        intent = new Intent(context, TravelDetailActivity.class);    
        if (TabletHelper.isTablet(context) ) {
			if( travelItem.getPresentAction() != null && travelItem.getPresentAction().equals(PRESENT_IN_MODAL)){
				intent = new Intent(context, TravelDetail_Dialog.class);
			}
		} 
        
        Log.d("RULE", "rule: " + rule + " " + travelItem.getHeadline());
        intent.putExtra("tlc.title", travelItem.getHeadline());
        // DETAIL passes the incoming item unchanged. The intro and one cases pass items taken from
        // the loaded context.
        switch(rule) {
        case MENU_INTRO:
            intent.putExtra("tlc.travelitem", displayContext.getIntroItem());
            break;
        case MENU_ONE:
            intent.putExtra("tlc.travelitem",displayContext.getOneItem());
            break;
        case MENU_MORE:
            // setClass keeps the title extra already added.
            intent.setClass(context, TravelMenuActivity.class);
            // On tablets the list opens as a dialog when the item asks for modal presentation, and
            // as a fragment activity otherwise.
            if (TabletHelper.isTablet(context)){
	            if (travelItem.getPresentAction() != null && travelItem.getPresentAction().equals(PRESENT_IN_MODAL)){
	            	intent.setClass(context, TravelMenuList_Dialog.class);
	            } else {
	            	intent.setClass(context, TravelMenuFragmentActivity.class);   
	            }
            }      
            
            intent.putExtra("tlc.displaycontext", displayContext);     
            
            break;
        case MENU_INTRO_ONE_SKIP_LIST:
        	// Copies the intro image onto the one item before that item is passed on, so the
        	// skipped list's header image still appears on the detail page.
        	changeHeaderImageToTravelItem(displayContext);
            intent.putExtra("tlc.travelitem", displayContext.getOneItem());            
            break;
        case DETAIL:
            intent.putExtra("tlc.travelitem",travelItem);
        }

        return intent;
	}
	
	 /**
	  * Use image of the introduction item for the detail page when this is not defined in the one travel item.
	  */
	private static void changeHeaderImageToTravelItem(DisplayContext displayContext) {
		// Changes the one item held by the display context in place. For example, an intro with an
		// image and a one item without one leaves the one item carrying the intro's image. If the
		// one item already has an image, nothing changes.
		if (displayContext.getIntroItem().getImage() != null &&
				displayContext.getOneItem().getImage() == null) {
			displayContext.getOneItem().setImage(displayContext.getIntroItem().getImage());
		}
	}

	/**
	 * Method to analyze {@link DisplayContext} according to rules.
	 */
    private static Rule analyze(DisplayContext displayContext) {
        // The checks run in order and the first match wins. One item plus an intro, with no
        // content on the item and no description on the intro, gives MENU_INTRO_ONE_SKIP_LIST. The
        // same case with an intro description gives MENU_MORE at the third check. Two or more
        // items give MENU_MORE whether or not there is an intro.
        if( displayContext.isContentAvailable()) {
            if( displayContext.isOnlyOneItemAvailable() 
            		&& displayContext.isIntroItemAvailable()
            		&& displayContext.getOneItem().getContent() == null
            		&& displayContext.getIntroItem().getDescription() == null ) {
        	    return Rule.MENU_INTRO_ONE_SKIP_LIST;
            }
            if( displayContext.isMoreThanOneItemAvailable() ) {
                return Rule.MENU_MORE;
            }
            if( displayContext.isOnlyOneItemAvailable() 
                && displayContext.isIntroItemAvailable()) {
                return Rule.MENU_MORE;
            }
            // One item without an intro opens that item directly.
            if( displayContext.isOnlyOneItemAvailable() 
                && !displayContext.isIntroItemAvailable()) {
                return Rule.MENU_ONE;
            }
            // Not exactly one item and not more than one, with an intro present, opens the intro.
            if( !displayContext.isOnlyOneItemAvailable() 
                && displayContext.isIntroItemAvailable()) {
                return Rule.MENU_INTRO;
            }
        }
        // Also returned when content is available but no check above matched.
        return Rule.DETAIL;
    
    }
    
    /**
     * Static cache shared by every caller. It stays null until a read returns at least one item,
     * so an empty or failed read is retried on the next call.
     */
    public static List<TravelItem> mFooterItems;
    /**
     * Method to load/cache all available TravelItem {@link ScreenType} for footer navigation.
     * @param st screen type of the footer item to look up
     */
    public static TravelItem getFooterItem(Resources resources, ScreenType st) {
    	
    	if (mFooterItems == null) {
			try {
				TravelContent iContent = 
						TravelContentRepository.readContent(resources, R.raw.tabbar_menu, null);
	
				// An empty result is not cached, which keeps the null-means-unloaded rule of
				// mFooterItems.
				if (iContent != null && iContent.getTravelItems().size() > 0) {
					mFooterItems = iContent.getTravelItems();
				}
			} catch (Exception e) {
				Log.e(FooterHelper.class.getName(), 
						"failed to read tlc file: " + R.raw.tabbar_menu, e);
			}
		
		}
    	
    	if (mFooterItems == null) {
    		return null;
    	}
    	
    	// Returns the first footer item whose screentype equals st, or null when none does.
    	for ( TravelItem ti : mFooterItems ){
    		// This valueOf runs outside the try, so every footer item needs a non-null screentype
    		// that names a ScreenType constant.
    		if (st == ScreenType.valueOf(ti.getScreentype()) ){
    			return ti;
    		}
    	}
    	return null;
	}
    
    /**
     * True only when reading "isOffmap" yields content with at least one item. A null result, an
     * empty list or any exception gives false. It is consulted only when map_type is "online".
     */
    private static boolean isOffmap(Context context) {
		TravelContent iContent;
		try {
			iContent = TravelContentRepository.readContent(context,
					"isOffmap");
		
			return iContent != null && 
				iContent.getTravelItems() != null &&
				iContent.getTravelItems().size() != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
