/*
 * Picks which start screen class the app opens, from the main_menu_list_type string and the screen
 * size. The choice is kept in the static MainMenu field, which retains its last value, so a grid
 * choice persists for later calls.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.StartActivityGrid;

public class MenuHelper {

    public static Class MainMenu = StartActivity.class;

    public static Class getStartActivity(Activity act){
        String menuListType = act.getString(R.string.main_menu_list_type);
        if(menuListType.equals("buttons")){
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = act.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            // For "buttons", the grid is chosen only if a drawable named after the exact pixel
            // size exists, e.g. "menu_background_1080_1920"; otherwise MainMenu is left as it is.
            int menuBackgroundResourceID = act.getResources().getIdentifier("menu_background_"+metrics.widthPixels+"_"+metrics.heightPixels, "drawable",
                    act.getPackageName());
            if (menuBackgroundResourceID != 0) {
                Log.d("SplashActivity", "buttons main menu, OK with special background");
                MainMenu = StartActivityGrid.class;
            }else{
                Log.d("SplashActivity", "buttons main menu , but NO special background. use default list menu!");
            }
        }else if(menuListType.equals("buttons_only")){
            // "buttons_only" picks the grid with no size check; any other value leaves MainMenu
            // unchanged.
            MainMenu = StartActivityGrid.class;
        }

        return MainMenu;
    }

}
