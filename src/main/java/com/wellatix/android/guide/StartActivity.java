/*
 * Shows the app's start screen as a list of menu entries read from travel content files, and
 * routes list taps and action-bar items to other screens. onCreate sets the title from
 * "author.tlc", then init builds the adapter from "main_menu_travel.tlc" (or the raw resource) and
 * binds it to the list. For each entry it posts a lookupContext call, which fills mContextMap with
 * the intent that DisplayController resolves. Search items are reloaded on create, and again on
 * resume while the static SearchItems.hasToBeUpdated flag is set. Most launch paths retry a failed
 * start by moving the target's simple class name into this package, then into a sibling "ttg"
 * package.
 */
package com.wellatix.android.guide;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.wellatix.android.guide.content.StartAdapter;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends ImageActivity implements AdapterView.OnItemClickListener {

    /**
     * Static, so shared by all instances. Filled once by getFooterItem from R.raw.tabbar_menu, and
     * left null if that read throws or yields no items.
     */
    public static List<TravelItem> mFooterItems;
    public String internetMessage;
    public ListAdapter mListAdapter;
    /**
     * Written by lookupContext on each successful lookup. A later lookup of the same item replaces
     * the earlier intent.
     */
    public final Map<TravelItem, Intent> mContextMap = new HashMap<>();
    /**
     * Passed to the Play services error dialog. onActivityResult forwards only request code 10001,
     * so a result for this code reaches only the superclass.
     */
    private final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1;

    @Override
    public void onBackPressed() {
        // The launching intent itself is reused as the result, with "force_finish" set to "true"
        // and RESULT_OK. An activity that started this one for a result can read that extra.
        final Intent data = getIntent();
        data.putExtra("force_finish", "true");
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setTitle(getMenuTitle());
        init();
        // Clears the SearchItems map and loaded flag before ensureLoaded. Resetting hasToBeUpdated
        // afterwards keeps the following onResume from running the same reload a second time.
        SearchItems.getInstance().delmTravelItemMap();
        SearchItems.getInstance().setmLoaded(false);
        SearchItems.getInstance().ensureLoaded(getResources(), getPackageName(), this);
        SearchItems.hasToBeUpdated = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // hasToBeUpdated is static and is not set in this class. When it is true, the same reload
        // steps as in onCreate run again.
        if (SearchItems.hasToBeUpdated) {
            SearchItems.getInstance().delmTravelItemMap();
            SearchItems.getInstance().setmLoaded(false);
            SearchItems.getInstance().ensureLoaded(getResources(), getPackageName(), this);
            SearchItems.hasToBeUpdated = false;
        }

        if (TabletHelper.isTablet(this)) {       //check the Google play services only at tablet devices.
            checkGooglePlayServicesVersion();
        }
    }

    /**
     * Falls back to the app_name string. If "author.tlc" has at least one item, the first item's
     * category replaces it; for example, a first item with cat "Rome" gives the title "Rome". Any
     * exception keeps the fallback.
     */
    public String getMenuTitle() {
        String aMenuId;
        String aTitle = getString(R.string.app_name);
        try {
            final TravelContent aTravelContent = TravelContentRepository.readContent(getApplicationContext(), "author.tlc");
            Log.d("getMenuTitle", "OR " + aTravelContent);
            if (aTravelContent != null && aTravelContent.getTravelItems() != null && aTravelContent.getTravelItems().size() > 0) {
                aMenuId = aTravelContent.getTravelItems().get(0).getCat();
                aTitle = aMenuId;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return aTitle;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
        final MenuInflater aMenuInflater = getMenuInflater();
        aMenuInflater.inflate(R.menu.actionbar, pMenu);

        final MenuItem aSearchItem = pMenu.findItem(R.id.action_bar_search);
        aSearchItem.setVisible(true);

        final MenuItem aMapItem = pMenu.findItem(R.id.menu_map);
        if (aMapItem != null) {
            aMapItem.setVisible(true);
        }
        final MenuItem pAroundItem = pMenu.findItem(R.id.menu_around);
        if (pAroundItem != null) {
            pAroundItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_around) {
            showAround();
            return true;
        } else if (item.getItemId() == R.id.menu_impressions) {
            showImpressions();
            return true;
        } else if (item.getItemId() == R.id.menu_watchlist) {
            showWatchlist();
            return true;
        } else if (item.getItemId() == R.id.action_bar_search) {
            onSearchRequested();
            return true;
        } else if (item.getItemId() == R.id.menu_language) {
            showLocaleSettings();
            return true;
        } else if (item.getItemId() == R.id.menu_legal) {
            showTravelDialog("impressum.tlc", "m_desc_legal");
            return true;
        } else if (item.getItemId() == R.id.menu_map) {
            showMap();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showMap() {
        // Passes the tab-bar entry whose screentype is menu_screen_map, or null when no such entry
        // exists.
        FooterHelper.showPoiMap(this, getFooterItem(getResources(), ScreenType.menu_screen_map));
    }

    /**
     * setContentView must run before initAdapter and initList, because initList looks up the
     * header and list views in that layout. internetMessage is taken from the "Internet" extra, if
     * the intent has extras.
     */
    public void init() {
        initProjectDisplayController();
        final Bundle pSavedInstanceState = getIntent().getExtras();
        if (pSavedInstanceState != null) internetMessage = pSavedInstanceState.getString("Internet");
        setContentView(R.layout.main);

        initAdapter();
        initList();
    }

    public void initProjectDisplayController() {
        DisplayController.subController = null;
    }

    void initFooter() {
        final ViewStub aFooter = (ViewStub) findViewById(R.id.footer_stub);
        aFooter.setLayoutResource(R.layout.footer_home_all_dynamic);
        // A ViewStub removes itself from the hierarchy when inflated, so this lookup finds the
        // stub only once per content view.
        FooterHelper.initAllInTLC(this, aFooter.inflate());
    }


    void initAdapter() {
        // If loading throws, the catch below runs and mListAdapter is not assigned, keeping its
        // previous value.
        List<TravelItem> gttg_start_menu_travels = Collections.emptyList();
        try {
            // The local file is read first, and the raw resource is used only when that read
            // returns null. A read that throws goes straight to the catch and skips the raw
            // fallback.
            TravelContent gttg_start_menu_travel = TravelContentRepository.readContent(getApplicationContext(), "main_menu_travel.tlc", null);
            if (gttg_start_menu_travel == null)
                gttg_start_menu_travel = TravelContentRepository.readContent(getResources(), R.raw.main_menu_travel, null);
            gttg_start_menu_travels = gttg_start_menu_travel.getTravelItems();

            for (final TravelItem aTravelItem : gttg_start_menu_travels) {
                if (aTravelItem.getScreentype() != null) {
                    // The search entry is removed from the list. The loop has to break right
                    // after, because further iteration over the modified list would throw
                    // ConcurrentModificationException. A screentype that is not a ScreenType
                    // constant is kept as an ordinary entry.
                    if (isSearchScreen(aTravelItem.getScreentype())) {
                        gttg_start_menu_travels.remove(aTravelItem);
                        break;
                    }
                }

                // The runnable goes to the main looper and runs after onCreate returns, so the
                // list appears before the intents are resolved. Items after the search entry get
                // no posted lookup because of the break. For example, with the search entry at
                // index 2, only items 0 and 1 are posted, though onItemClick still looks items up
                // on tap.
                final Handler aHandler = new Handler();
                aHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lookupContext(aTravelItem);
                    }
                });

            }

            // The adapter wraps the same list that was iterated, minus the removed search entry.
            mListAdapter = new StartAdapter(this, R.layout.menu_screen_main, gttg_start_menu_travels);

        } catch (final Exception e) {
            Log.e(getClass().getName(), "failed to load start links", e);
        }
    }

    /**
     * valueOf throws IllegalArgumentException for a name that is not a ScreenType constant. That
     * exception is caught here, and the caller filters out null before calling.
     */
    private static boolean isSearchScreen(final String pScreentype) {
        try {
            return ScreenType.menu_screen_search == ScreenType.valueOf(pScreentype);
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public void initList() {
        // The header is set up from a throwaway item that carries only the image name
        // "img_main_menu".
        final TravelItem aTravelItem = new TravelItem();
        aTravelItem.setImage("img_main_menu");
        final HeaderHelper aHeaderHelper = new HeaderHelper(this);
        aHeaderHelper.setupHeader(aTravelItem);

        final ListView aListView = getListView();
        aListView.setAdapter(mListAdapter);
        aListView.setOnItemClickListener(this);
        if (internetMessage != null) Toast.makeText(this, internetMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Synchronized on the activity, so only one posted or click-time lookup runs at a time. On
     * failure it logs, leaves mContextMap unchanged and returns null.
     */
    protected synchronized Intent lookupContext(final TravelItem pTravelItem) {
        Intent aViewIntent = null;
        try {
            aViewIntent = DisplayController.handle(getApplicationContext(), pTravelItem);
            mContextMap.put(pTravelItem, aViewIntent);
        } catch (final Exception e) {
            Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
        }
        return aViewIntent;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // Each of the launch attempts throws when the intent is null. A failure of the last one
        // is only logged.
        final Intent aViewIntent = lookupContext((TravelItem) parent.getItemAtPosition(pos));
        try {
            startActivity(aViewIntent);
        } catch (final Exception e) {
            try {
                // The substring keeps the leading dot. For a component "a.b.Foo" and package
                // "x.y", the second attempt targets "x.y.Foo" and the third "x.ttg.Foo".
                final String aClassName = aViewIntent.getComponent().getClassName().substring(aViewIntent.getComponent().getClassName().lastIndexOf("."));
                aViewIntent.setClassName(getPackageName(), getPackageName() + aClassName);
                startActivity(aViewIntent);
            } catch (final Exception ee) {
                try {
                    final String aClassName = aViewIntent.getComponent().getClassName().substring(aViewIntent.getComponent().getClassName().lastIndexOf("."));
                    aViewIntent.setClassName(getPackageName(), getPackageName().substring(0, getPackageName().lastIndexOf(".")) + ".ttg" + aClassName);
                    startActivity(aViewIntent);
                } catch (final Exception eee) {
                    Log.e(StartActivity.class.getName(), "failed to open menu item", eee);
                }
            }

        }


    }

    /**
     * Opens TravelDetailDialog with the first item of the file named by detailsDefinitelyFound and
     * the given title key. The third launch attempt has no inner catch, so its failure, like a
     * failed read or an empty item list, is logged by the outer catch.
     */
    public void showTravelDialog(final String detailsDefinitelyFound, final String title) {
        Intent aViewIntent = null;
        try {
            final TravelContent aTravelContent = TravelContentRepository.readContent(this, detailsDefinitelyFound);
            final TravelItem aTravelItem = aTravelContent.getTravelItems().get(0);
            aViewIntent = new Intent(this, TravelDetailDialog.class);
            aViewIntent.putExtra("tlc.title", title);
            aViewIntent.putExtra("tlc.travelitem", aTravelItem);
            try {
                startActivity(aViewIntent);
            } catch (final Exception e) {
                try {
                    final String aClassName = aViewIntent.getComponent().getClassName().substring(aViewIntent.getComponent().getClassName().lastIndexOf("."));
                    aViewIntent.setClassName(getPackageName(), getPackageName() + aClassName);
                    startActivity(aViewIntent);
                } catch (final Exception ee) {
                    final String aClassName = aViewIntent.getComponent().getClassName().substring(aViewIntent.getComponent().getClassName().lastIndexOf("."));
                    // Same as the fallback in onItemClick. Package "x.y" gives
                    // "x.ttg.Foo".
                    aViewIntent.setClassName(getPackageName(), getPackageName().substring(0, getPackageName().lastIndexOf(".")) + ".ttg" + aClassName);
                    startActivity(aViewIntent);
                }
            }
        } catch (final Exception e) {
            Log.e(StartActivity.class.getName(), "failed to load detail screen", e);
        }
    }

    public void showAround() {
        // Gets the tab-bar entry whose screentype is menu_screen_nearme; it may be null.
        final TravelItem aTravelItem = getFooterItem(getResources(), ScreenType.menu_screen_nearme);
        final Intent aIntent = new Intent(this, AroundRadiusActivity.class);
        aIntent.putExtra("tlc.travelitem", aTravelItem);
        // There is only one retry, under this package, and a failure of that retry propagates to
        // the caller.
        try {
            startActivity(aIntent);
        } catch (final Exception e) {
            final String aClassName = aIntent.getComponent().getClassName().substring(aIntent.getComponent().getClassName().lastIndexOf("."));
            aIntent.setClassName(getPackageName(), getPackageName() + aClassName);
            startActivity(aIntent);
        }
    }

    public void showImpressions() {
        // Same single-retry launch as showAround, without extras.
        final Intent pReviewIntent = new Intent(this, ImpressionOverviewActivity.class);
        try {
            startActivity(pReviewIntent);
        } catch (final Exception e) {
            final String aClassName = pReviewIntent.getComponent().getClassName().substring(pReviewIntent.getComponent().getClassName().lastIndexOf("."));
            pReviewIntent.setClassName(getPackageName(), getPackageName() + aClassName);
            startActivity(pReviewIntent);
        }
    }

    public void showWatchlist() {
        // Same single-retry launch as showImpressions.
        final Intent pReviewIntent = new Intent(this, WatchlistActivity.class);
        try {
            startActivity(pReviewIntent);
        } catch (final Exception e) {
            final String aClassName = pReviewIntent.getComponent().getClassName().substring(pReviewIntent.getComponent().getClassName().lastIndexOf("."));
            pReviewIntent.setClassName(getPackageName(), getPackageName() + aClassName);
            startActivity(pReviewIntent);
        }
    }

    public void showLocaleSettings() {
        // Opens the system locale settings, with no retry.
        startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    /**
     * Lazily loads and caches the tab-bar entries for the whole process, then returns the first
     * entry whose screentype names pScreentype, or null. valueOf is not guarded here as it is in
     * isSearchScreen. An entry with a non-constant screentype ahead of the match therefore ends
     * the call with IllegalArgumentException.
     */
    public static TravelItem getFooterItem(final Resources pResources, final ScreenType pScreentype) {
        if (mFooterItems == null) {
            try {
                final TravelContent aTravelContent = TravelContentRepository.readContent(pResources, R.raw.tabbar_menu, null);
                if (aTravelContent != null && aTravelContent.getTravelItems().size() > 0) {
                    mFooterItems = aTravelContent.getTravelItems();
                }
            } catch (final Exception e) {
                Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.tabbar_menu, e);
            }
        }
        for (final TravelItem aTravelItem : mFooterItems) {
            if (pScreentype == ScreenType.valueOf(aTravelItem.getScreentype())) {
                return aTravelItem;
            }
        }
        return null;
    }

    /**
     * Does nothing on SUCCESS. A user-recoverable error shows Google's dialog with request code 1;
     * any other error shows a toast and finishes the activity.
     */
    private void checkGooglePlayServicesVersion() {
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                GooglePlayServicesUtil.getErrorDialog(result, this,
                        REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            AdHelper.onResult(requestCode, resultCode, data);
        }
    }

}
