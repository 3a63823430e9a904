/*
 * Fills a grid start screen of at most twelve numbered slots from travel content.
 * initIconsAndActions picks the menu file. Phones use a raw resource, choosing the tour variant
 * when a top_tours file exists under the content-code folder of the app's files. Tablets first try
 * a downloaded file and fall back the same way to tablet raw resources. Each entry gets a posted
 * lookupContext call and is bound to a slot: positions 1 to 9 here in initIconAndAction, and 10 to
 * 12 in initIconAndActionSecondNavi. A tapped slot resolves its intent again and opens search, its
 * target screen or the AR info.
 */
package com.wellatix.android.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class StartActivityGrid extends StartActivityGrid_Base {

    @Override
    public void initIconsAndActions() {

        // Stays empty if anything below throws, and the outer catch only logs, so no slot is
        // bound.
        List<TravelItem> gttg2_start_menu_travel2 = Collections.emptyList();
        try {
            TravelContent gttg2_start_menu_travel = null;

            if (!TabletHelper.isTablet(getApplicationContext())) {
                // The content code names a folder under getFilesDir; for "en" the checked files
                // are "en/top_tours.tlc" and "en/top_tours_de.tlc". Either one existing selects
                // the tour variant.
                String lang = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
                String aDefaultDestinationFile = lang + "/top_tours.tlc";
                String aDefaultDestinationFile_de = lang + "/top_tours_de.tlc";

                File aDefaultDestinationFile1 = new File(getFilesDir(), aDefaultDestinationFile);
                File aDefaultDestinationFile2 = new File(getFilesDir(), aDefaultDestinationFile_de);
                if (aDefaultDestinationFile1.exists() || aDefaultDestinationFile2.exists())
                {
                    Log.e("StartActivityGrid", "take gttg2_start_menu_travel_tour");
                    gttg2_start_menu_travel = TravelContentRepository.readContent(getResources(), R.raw.gttg2_start_menu_travel_tour, null);
                } else {
                    Log.d("StartActivityGrid", "take gttg2_start_menu_travel without tours");
                    gttg2_start_menu_travel = TravelContentRepository.readContent(getResources(), R.raw.gttg2_start_menu_travel, null);
                }

            } else {
                // A throw from reading the downloaded tablet file is caught here so that the raw
                // fallback below still runs. The fallback also runs when the content or its item
                // list is null.
                try {
                    gttg2_start_menu_travel = TravelContentRepository.readContent(getApplicationContext(), "gttg2_tablet_start_menu_travel_android.tlc", null);
                } catch (Exception e) {
                    Log.d("StartActivityGrid", "gttg2_tablet_start_menu_travel_android.tlc not found in destination files. Take the raw one");
                }

                if (gttg2_start_menu_travel == null || gttg2_start_menu_travel.getTravelItems() == null) {
                    String lang = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
                    String aDefaultDestinationFile = lang + "/top_tours.tlc";
                    String aDefaultDestinationFile_de = lang + "/top_tours_de.tlc";

                    File aDefaultDestinationFile1 = new File(getFilesDir(), aDefaultDestinationFile);
                    File aDefaultDestinationFile2 = new File(getFilesDir(), aDefaultDestinationFile_de);
                    if (aDefaultDestinationFile1.exists() || aDefaultDestinationFile2.exists())
                    {
                        Log.e("StartActivityGrid", "take gttg2_tablet_start_menu_travel_tour");
                        gttg2_start_menu_travel = TravelContentRepository.readContent(getResources(), R.raw.gttg2_tablet_start_menu_travel_tour, null);
                    } else {
                        Log.d("StartActivityGrid", "take gttg2_tablet_start_menu_travel without tours");
                        gttg2_start_menu_travel = TravelContentRepository.readContent(getResources(), R.raw.gttg2_tablet_start_menu_travel, null);
                    }
                }

            }

            gttg2_start_menu_travel2 = gttg2_start_menu_travel.getTravelItems();
            // i is the 1-based slot number. With 15 items, slots 1 to 12 are bound and the last
            // three are ignored; with 5 items, slots 6 to 12 are left untouched.
            int i = 1;
            for (final TravelItem aTravelItem : gttg2_start_menu_travel2) {
                if (i > 12) {
                    break;
                }
                final TravelItem pTravelItem = aTravelItem;
                final Handler aHandler = new Handler();
                // Posted to the main looper, so the lookup runs after this method returns and
                // after every slot is bound.
                aHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        lookupContext(pTravelItem);
                    }
                });
                if (i < 10) {
                    initIconAndAction(i, aTravelItem);
                } else {
                    initIconAndActionSecondNavi(i, aTravelItem);
                }
                i++;
            }

        } catch (final Exception e) {
            Log.e(getClass().getName(), "failed to load start links", e);
        }
    }

    @Override
    public void initIconAndAction(final int i, final TravelItem aTravelItem) {


        String aResourceName = "start" + i;
        int id = getResources().getIdentifier(aResourceName, "id", getPackageName());
        View aStartViewItem = findViewById(id);
        aStartViewItem.setClickable(true);

        aStartViewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {


                ImageView aIconImgView = (ImageView) pView.findViewById(R.id.start_icon);

                /*
                 * ArInfo only for the AR item and only if the config is not 'no'
                 */
                boolean artInfoAllowed = (aTravelItem.getScreentype() != null && aTravelItem.getScreentype().equals("menu_screen_ar")) && !TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_AR_INFO).equals("no");

                if (!artInfoAllowed) {
                    // Resolved again at tap time. An ACTION_SEARCH intent opens the search UI
                    // instead of starting an activity.
                    final Intent aViewIntent = lookupContext(aTravelItem);
                    if (aViewIntent.getAction() != null && aViewIntent.getAction().equals(Intent.ACTION_SEARCH)) {
                        onSearchRequested();

                    } else {

                        // Only intents aimed at the two map activities get the "show_filter" extra
                        // set to true.
                        if (aViewIntent.getComponent() != null && (aViewIntent.getComponent().getClassName().equals(PoiMapActivity.class.getName()) || aViewIntent.getComponent().getClassName().equals(PoiMapActivityOffline.class.getName()))) {
                            aViewIntent.putExtra("show_filter", true);
                        }
                        startActivity(aViewIntent);
                    }


                } else {
                    // Reached only for the "menu_screen_ar" item when PROP_AR_INFO is not "no".
                    showArInfo(aTravelItem);
                }
            }
        });

        ImageView aIconImgView = (ImageView) aStartViewItem.findViewById(R.id.start_icon);

        // These stay 0 when the item has no icon, and a 0 id then adds no drawable to the
        // state list.
        int aIconResourceId = 0;
        int aFocusIconResourceId = 0;

        // Names are built from the icon. On a tablet, icon "map" gives "map2x" and "focus_map2x";
        // on a phone it gives "s_map2x" and "s_focus_map2x". getIdentifier returns 0 for a missing
        // name.
        if (aTravelItem.getIcon() != null) {

            // These metrics are only logged.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String DENSITY = "DesnsityDPI: " + metrics.densityDpi + " Desnsity:" + metrics.density + " DensityScaled:" + metrics.scaledDensity;
            Log.e("DENSITY", DENSITY);

            if (TabletHelper.isTablet(getApplicationContext())) {
                aIconResourceId = getResources().getIdentifier(aTravelItem.getIcon() + "2x", "drawable", getPackageName());
                aFocusIconResourceId = getResources().getIdentifier("focus_" + aTravelItem.getIcon() + "2x", "drawable", getPackageName());
            } else {
                aIconResourceId = getResources().getIdentifier("s_" + aTravelItem.getIcon() + "2x", "drawable", getPackageName());
                aFocusIconResourceId = getResources().getIdentifier("s_focus_" + aTravelItem.getIcon() + "2x", "drawable", getPackageName());
            }


        }
        Log.d("GTTG", "GTTG start " + aTravelItem.getIcon() + "  aIconResourceId " + aIconResourceId + " aFocusIconResourceId " + aFocusIconResourceId);

        TextView aLabelTextView = (TextView) aStartViewItem.findViewById(R.id.start_label);

        // StateListDrawable matches the first state set that fits, in the order added. The empty
        // default is added last, so it only applies when no other entry fits.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, loadDrawable(aFocusIconResourceId)); //always focus states
        states.addState(new int[]{android.R.attr.state_selected}, loadDrawable(aFocusIconResourceId));
        states.addState(new int[]{android.R.attr.state_focused}, loadDrawable(aFocusIconResourceId));
        states.addState(new int[]{}, loadDrawable(aIconResourceId)); //default for all the rest states


        // The padding is saved before setBackgroundDrawable, because a new background can replace
        // the view's padding with the drawable's. It is restored only on tablets.
        int pLeft = aLabelTextView.getPaddingLeft();
        int pTop = aLabelTextView.getPaddingTop();
        int pRight = aLabelTextView.getPaddingRight();
        int pBottom = aLabelTextView.getPaddingBottom();

        aLabelTextView.setBackgroundDrawable(states);

        if (TabletHelper.isTablet(getApplicationContext())) {
            aLabelTextView.setPadding(pLeft, pTop, pRight, pBottom);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        aLabelTextView.setText(aTravelItem.getHeadline());


    }


    @Override
    protected void setGridLayoutBackground() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private Drawable loadDrawable(int resId) {
        // Returns null for id 0 rather than calling getDrawable, which throws
        // Resources.NotFoundException for that id.
        return resId != 0 ? getResources().getDrawable(resId) : null;
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable and then clears the view. A recycled bitmap can
     * no longer be drawn, so the view must not keep showing it.
     */
    private void cleanImage(ImageView iView) {
        if (iView != null) {
            Drawable drawable = iView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    Log.d("TOC", "Splash Recycle image");
                    bitmap.recycle();
                }
            }
            iView.setImageDrawable(null);
        }
    }

}
