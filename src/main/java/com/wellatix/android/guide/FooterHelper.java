/*
 * Wires the buttons of a footer bar to screen navigation and starts those screens. The adapt
 * methods choose which buttons a screen gets and call the init methods, whose click listeners call
 * the public show methods, and each show method builds an Intent and starts an activity. The
 * static mFooterItems list is shared by getFooterItem, initAllInTLC and showfromTravelItemContext.
 * It is read lazily from the raw tabbar_menu content, and showfromTravelItemContext indexes into
 * it, so the list must be loaded first. Most starts retry under the app's own package name when
 * the first start throws.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class FooterHelper {

	/**
	 * Footer entries read from the raw tabbar_menu content; the field is set only when a read
	 * yields at least one item, so after a failed or empty read the next caller reads again.
	 */
	private static List<TravelItem> mFooterItems;
	
	public static void adaptHome(final Activity activity, View footer) {
		initHome(activity, footer);
	}
	
	/**
	 * Wires only the home button, the same as adaptHome.
	 */
	public static void adaptHomeFilter(final Activity activity, View footer, final OnClickListener editSettingsListener) {
		initHome(activity, footer);
	}

	/**
	 * Wires the around, impression, map and info buttons; unlike the other adapt methods it does
	 * not wire the home button.
	 */
	public static void adaptAll(final Activity activity, View footer) {
		initAround(activity, footer);
		initImpression(activity, footer);
		initPoiMap(activity, footer);
		initInfo(activity, footer);
	}

	public static void adaptMap(final Activity activity, View footer) {
		initHome(activity, footer);
		initPoiMap(activity, footer);
	}

	/**
	 * Map footer for a given item: the map button is hidden when the item has no location, and a
	 * click opens the map for that item.
	 */
	public static void adaptMap(final Activity activity, View footer,
			final TravelItem travelItem) {
		initHome(activity, footer);
		initPoiMap(activity, footer, travelItem);
	}

	/**
	 * The listener is attached only when the view is found, so footers without a home button are
	 * left as they are.
	 */
	private static void initHome(final Activity activity, View footer) {
		View menu = footer.findViewById(R.id.button_home);
		if (menu != null) {
			menu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showHome(activity);
				}
			});
		}
	}

	private static void initAround(final Activity activity, View footer) {
		footer.findViewById(R.id.button_around).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showAround(activity);
					}
				});
	}

	private static void initImpression(final Activity activity, View footer) {
		footer.findViewById(R.id.button_impression).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showImpression(activity);
					}
				});
	}

	private static void initPoiMap(final Activity activity, View footer) {
		initPoiMap(activity, footer, null);
	}

	private static void initPoiMap(final Activity activity, View footer,
			final TravelItem travelItem) {
		View menu_map = footer.findViewById(R.id.button_maps);
		// A null item means the generic map, so the button stays visible; only a given item
		// without a location hides it.
		if (travelItem != null && !travelItem.hasLocation()) {
			// hide the map button
			menu_map.setVisibility(View.GONE);
		} else {
			menu_map.setVisibility(View.VISIBLE);
		}

		// The listener keeps the item, which may be null; showPoiMap then uses the footer's
		// default map item instead.
		menu_map.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPoiMap(activity, travelItem);
			}
		});

	}

	private static void initInfo(final Activity activity, View footer) {
		// info screen
		footer.findViewById(R.id.button_wellatix).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View v) {
						showWellatixInfo(activity);
					}
				});
	}

	/**
	 * Returns to the configured start activity; FLAG_ACTIVITY_CLEAR_TOP finishes the activities
	 * above it when it is already in the task.
	 */
	public static void showHome(Activity activity) {
	    Intent i = new Intent(activity.getApplicationContext(), MenuHelper.getStartActivity(activity));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			activity.startActivity(i);
		} catch (Exception e) {
			// fall back to the default start activity
			i = new Intent(activity.getApplicationContext(), com.pelsabex.mygovistare.StartActivityGrid.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
		}
	}

	public static void showAround(Activity activity) {

		// The footer item whose screen type is menu_screen_nearme is sent as the "tlc.travelitem"
		// extra; it is null when there is no such item.
		TravelItem travelItem = getFooterItem(activity.getResources(),
				ScreenType.menu_screen_nearme);

		// start the around-activity
		Intent i = new Intent(activity.getApplicationContext(), AroundRadiusActivity.class);
		i.putExtra("tlc.travelitem", travelItem);
		try {
			activity.startActivity(i);
		} catch (Exception e) {
			// In case of a subclassed package name, we have to set the className (or we would get the original)
			String tempPackage = activity.getPackageName();
			// Rebuilds the class name under the running package. For the component
			// a.b.AroundRadiusActivity, lastIndexOf(".") keeps ".AroundRadiusActivity", so with
			// package c.d the retry targets c.d.AroundRadiusActivity.
			String tempClassName = i.getComponent().getClassName();
			tempClassName = tempClassName.substring(tempClassName.lastIndexOf("."));
			i.setClassName(tempPackage, tempPackage + tempClassName);
			activity.startActivity(i);
		}
	}

	public static void showImpression(Activity activity) {
		// start the impression-activity
		Intent i = new Intent(activity.getApplicationContext(),
				ImpressionOverviewActivity.class);
		try {
			activity.startActivity(i);
		} catch (Exception e) {
			// Same package-name retry as in showAround.
			String tempPackage = activity.getPackageName();
			String tempClassName = i.getComponent().getClassName();
			tempClassName = tempClassName.substring(tempClassName.lastIndexOf("."));
			i.setClassName(tempPackage, tempPackage + tempClassName);
			activity.startActivity(i);
		}

	}

	public static void showPoiMap(Activity activity, TravelItem travelItem) {

		// take a default travel item if none set
		if (travelItem == null) {
			travelItem = getFooterItem(activity.getResources(),
					ScreenType.menu_screen_map);
		}
		Intent i = new Intent(activity.getApplicationContext(),
				PoiMapActivity.class);
		// Because && binds tighter than ||, the offline map is chosen when map_type is "offline",
		// or when it is "online" and isOffmap finds offline-map content; otherwise the online
		// PoiMapActivity is kept.
		if (activity.getString(R.string.map_type).equals("offline")
            || activity.getString(R.string.map_type).equals("online") && isOffmap(activity)) {
			i = new Intent(activity.getApplicationContext(),
				PoiMapActivityOffline.class);
		}
		
		i.putExtra("tlc.travelitem", travelItem);
		try {
			activity.startActivity(i);
		} catch (Exception e) {
			// Same package-name retry as in showAround, applied to whichever map class was chosen.
			String tempPackage = activity.getPackageName();
			String tempClassName = i.getComponent().getClassName();
			tempClassName = tempClassName.substring(tempClassName.lastIndexOf("."));
			i.setClassName(tempPackage, tempPackage + tempClassName);
			activity.startActivity(i);
		}
	}

	public static void showWellatixInfo(Activity activity) {

		TravelItem travelItem = null;
		try {
			TravelContent content = TravelContentRepository.readContent(
					activity.getResources(), R.raw.author, null);
			// Only the first item of the raw author content is shown. With no items nothing
			// starts, and a failure to read or to start is only logged.
			if (content != null && content.getTravelItems().size() > 0) {
				travelItem = content.getTravelItems().get(0);
				// start the travel detail activity with the author item
				Intent i = new Intent(activity.getApplicationContext(),
						TravelDetailActivity.class);
				i.putExtra("tlc.travelitem", travelItem);
				// The screen title is passed as the "tlc.title" extra from a string resource.
				i.putExtra("tlc.title", activity.getResources().getString(
						R.string.m_desc_wellatix));
				try {
					activity.startActivity(i);
				} catch (Exception e) {
					// Same package-name retry as in showAround.
					String tempPackage = activity.getPackageName();
					String tempClassName = i.getComponent().getClassName();
					tempClassName = tempClassName.substring(tempClassName.lastIndexOf("."));
					i.setClassName(tempPackage, tempPackage + tempClassName);
					activity.startActivity(i);
				}
			}
		} catch (Exception ex) {
			Log.e(FooterHelper.class.getName(), "failed to read tlc file: "
					+ R.raw.author, ex);
		}
	}

	private static TravelItem getFooterItem(Resources resources, ScreenType type) {

		// read footer items
		if (mFooterItems == null) {
			try {
				TravelContent content = TravelContentRepository.readContent(
						resources, R.raw.tabbar_menu, null);
				if (content != null && content.getTravelItems().size() > 0) {
					mFooterItems = content.getTravelItems();
				}
			} catch (Exception ex) {
				Log.e(FooterHelper.class.getName(),
						"failed to read tlc file: " + R.raw.tabbar_menu, ex);
			}
		}
		// take item which matches to screen-type
		for (TravelItem item : mFooterItems) {
			if (type == ScreenType.valueOf(item.getScreentype())) {
				return item;
			}
		}
		// no matching screen-type
		return null;
	}
	public static void initAllInTLC(final Activity activity, View footer) {
		// read footer items
		if (mFooterItems == null) {
			try {
				TravelContent content = TravelContentRepository.readContent(
						activity.getResources(), R.raw.tabbar_menu, null);
				if (content != null && content.getTravelItems().size() > 0) {
					mFooterItems = content.getTravelItems();
				}
			} catch (Exception ex) {
				Log.e(FooterHelper.class.getName(),
						"failed to read tlc file: " + R.raw.tabbar_menu, ex);
			}
		}
		
			// The counter maps list positions to the four footer buttons: the first item goes to
			// button_1 and the fourth to button_4. Items after the fourth match no case and are
			// skipped.
			int i = 1;
			for (TravelItem item : mFooterItems) {
				switch (i) {
				case 1:
					ImageButton help= (ImageButton) footer.findViewById(R.id.button_1);
					Log.d("icon", " "+item.getImage());
					// The item's icon name is looked up as a drawable in the app's package and
					// must exist there for getDrawable to succeed.
					int iresid=activity.getApplicationContext().getResources().getIdentifier(item.getIcon(), "drawable", activity.getPackageName());
					help.setImageDrawable(activity.getApplicationContext().getResources().getDrawable(iresid));
					help.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Clicks pass the zero-based list index, one less than the counter, so
							// showfromTravelItemContext reads back this same item.
							FooterHelper.showfromTravelItemContext(activity, 0);
						}
					});
					break;
				case 2: help= (ImageButton) footer.findViewById(R.id.button_2);
						iresid=activity.getApplicationContext().getResources().getIdentifier(item.getIcon(), "drawable", activity.getPackageName());
						help.setImageDrawable(activity.getApplicationContext().getResources().getDrawable(iresid));
						help.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								FooterHelper.showfromTravelItemContext(activity, 1);
							}
						});
					break;
				case 3: help= (ImageButton) footer.findViewById(R.id.button_3);
						iresid=activity.getApplicationContext().getResources().getIdentifier(item.getIcon(), "drawable", activity.getPackageName());
						help.setImageDrawable(activity.getApplicationContext().getResources().getDrawable(iresid));
						help.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								FooterHelper.showfromTravelItemContext(activity, 2);
							}
						});
					break;
				case 4: help= (ImageButton) footer.findViewById(R.id.button_4);
						iresid=activity.getApplicationContext().getResources().getIdentifier(item.getIcon(), "drawable", activity.getPackageName());
						help.setImageDrawable(activity.getApplicationContext().getResources().getDrawable(iresid));
						help.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								FooterHelper.showfromTravelItemContext(activity, 3);
							}
						});
						break;
				}
			
				i++;

			}
	}
	public static void showfromTravelItemContext (Activity activity,int i) {
		// Requires mFooterItems to be loaded and i to be within its size. Near-me items open
		// AroundRadiusActivity directly with the item; DisplayController.handle turns every other
		// screen type into an Intent.
		if (ScreenType.valueOf(mFooterItems.get(i).getScreentype())==ScreenType.valueOf("menu_screen_nearme")) {
			Intent myIntent= new Intent(activity.getApplicationContext(), AroundRadiusActivity.class);
			myIntent.putExtra("tlc.travelitem",mFooterItems.get(i));
			try {
				activity.startActivity(myIntent);
			} catch (Exception e) {
				// Same package-name retry as in showAround.
				String tempPackage = activity.getPackageName();
				String tempClassName = myIntent.getComponent().getClassName();
				tempClassName = tempClassName.substring(tempClassName.lastIndexOf("."));
				myIntent.setClassName(tempPackage, tempPackage + tempClassName);
				activity.startActivity(myIntent);
			}
		} else {
			try {
			Intent myIntent = DisplayController.handle(activity.getApplicationContext(), mFooterItems.get(i));
			try {
				activity.startActivity (myIntent);
			
			} catch (Exception e) {
				String tempPackage = activity.getPackageName();
				String tempClassName = myIntent.getComponent().getClassName();
				tempClassName = tempClassName.substring(tempClassName.lastIndexOf("."));
				myIntent.setClassName(tempPackage, tempPackage + tempClassName);
				activity.startActivity(myIntent);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	private static boolean isOffmap(Activity activity) {
        TravelContent content;
        try {
            // Offline maps count as available when the "isOffmap" content has at least one item; a
            // null result, a missing list or a read failure gives false.
            content = TravelContentRepository.readContent(activity, "isOffmap");
            if (content == null || content.getTravelItems()==null || content.getTravelItems().size()==0) {
                return false;
            } else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }
}
