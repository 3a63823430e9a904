/*
 * Lists the travel guides read from a raw destination resource, putting guides whose main.tlc file
 * exists in app storage ahead of the others, under section headers. The list is built on a worker
 * thread by initAdapter, then attached on the UI thread by initList. initLocation runs after that
 * on the worker thread when location is enabled. A tap opens a market link, reloads the app
 * through SplashActivity for a downloaded guide, or opens a detail screen from a cached
 * DisplayController intent. Failed launches are retried with class names rebound to this package
 * or to a sibling "ttg" package. The shared search index is rebuilt on every create and resume.
 */
package com.wellatix.android.guide.gttg;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.ImageActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.dialogs.DestinationDetailActivity_Dialog;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OtherTravelGuidesActivity extends ImageActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Category marker put on the synthetic header rows that setSectionItems inserts; onItemClick
     * ignores rows carrying it.
     */
    public static String SECTION_ITEM = "section_item";

    private static final int MENU_SEARCH = 0x01;
    private static final int MENU_LOCATION_CONFIG = 0x02;

    /**
     * Caches the intent DisplayController builds for each item, so repeat taps reuse it; filled
     * only by lookupContext, which is synchronized.
     */
    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();

    /**
     * Comes from the "tlc.displaycontext" extra; initAdapter later replaces its items with the
     * sorted list and reads the intro item back from it.
     */
    private DisplayContext mDisplayContext;

    /**
     * Gates the adapter's location updates in onPause and onResume, and whether init calls
     * initLocation at all.
     */
    private boolean mLocationEnabled;

    private boolean mFastScrollEnabled;

    private boolean mSearchEnabled;

    /**
     * Source of the list header and the target of onClick; it is first read in onCreate and reread
     * after initAdapter swaps the content.
     */
    private TravelItem mIntroItem;

    /**
     * Stays null until the worker thread in init finishes initAdapter, and also when the content
     * is missing or loading throws, so every user checks it for null.
     */
    private AbstractLocationAwareAdapter mListAdapter;

    protected String mTitle;
    /**
     * Starts true and is cleared by initAdapter when any guide has a downloaded main.tlc. That
     * happens before setSectionItems runs, which adds headers only when this is false.
     */
    private boolean noGuideAvailabe = true;

    @Override
    public void onStart() {
        super.onStart();
        String title = mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears and reloads the search index for the other-guides set; onResume repeats the same
        // four steps, so the index is rebuilt on every return to this screen.
        SearchItems.getInstance().delmTravelItemMap();
        SearchItems.getInstance().setmLoaded(false);
        SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(), getPackageName(), this);
        SearchItems.hasToBeUpdated = true;

        Bundle extras = getIntent().getExtras();
        mTitle = getString(R.string.all_travel_destinations);
        // The launching intent must carry extras with this serializable context; otherwise the
        // calls below throw during onCreate.
        mDisplayContext = (DisplayContext) extras.getSerializable("tlc.displaycontext");
        mIntroItem = mDisplayContext.getIntroItem();
        mLocationEnabled = mDisplayContext.isLocationEnabled();
        mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);
        mSearchEnabled = extras.getBoolean("search.enabled", true);
        // Window features must be requested before setContentView, which happens later in init.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(mTitle);
        // When the caller sets DISABLE_HOME, the action bar home/up affordance is left off, and
        // showDestinationDetail passes the flag on.
        boolean DISABLE_HOME = getIntent().getExtras().getBoolean("DISABLE_HOME");
        if (getActionBar() != null && !DISABLE_HOME) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuActionsHelper.createMenu(this, menu, R.menu.start);

        // The search action is forced visible whatever the shared menu helper decided.
        menu.findItem(R.id.action_bar_search).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared helper gets the first chance at every item; only items it declines reach the
        // handling below.
        if (MenuActionsHelper.onSelect(this, item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_bar_search) {
            onSearchRequested();
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(this, MenuHelper.getStartActivity(this));
            // Keeps only the simple class name with its leading dot, e.g. "a.b.StartActivity"
            // gives ".StartActivity", and rebinds it under this app's package as
            // "<package>.StartActivity".
            String classNameFor = i.getComponent().getClassName()
                    .substring(i.getComponent().getClassName().lastIndexOf("."));
            i.setClassName(getPackageName(), getPackageName() + classNameFor);
            // CLEAR_TOP returns to an existing start activity instance and drops the screens
            // stacked above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(i);
            } catch (Exception e) {
                try {
                    // Second attempt uses the intent exactly as MenuHelper resolves it, without
                    // package rebinding.
                    i = new Intent(this, MenuHelper.getStartActivity(this));
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } catch (Exception ex) {
                    // Reached only after the unmodified intent also failed; retries the
                    // package-rebound target once more and logs if that fails too.
                    classNameFor = i.getComponent().getClassName()
                            .substring(i.getComponent().getClassName().lastIndexOf("."));
                    Log.e("Package", "classNameFor Intent: " + classNameFor);
                    i.setClassName(getPackageName(), getPackageName() + classNameFor);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(i);
                    } catch (Exception ex2) {
                        Log.e("Package", "failed to start home activity", ex2);
                    }
                }
            }
        }
        // Returns true for every item, including ones nobody handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLocationEnabled && mListAdapter != null) {
            // Posting defers the call until this lifecycle callback has returned, on the UI
            // thread's looper.
            new Handler().post(new Runnable() {
                public void run() {
                    mListAdapter.disableLocationUpdates();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLocationEnabled && mListAdapter != null) {
            // Resets the title, dropping any accuracy suffix that updateTitle added earlier.
            setTitle(mTitle);
            new Handler().post(new Runnable() {
                public void run() {
                    mListAdapter.enableLocationUpdates();
                }
            });
        }

        SearchItems.getInstance().delmTravelItemMap();
        SearchItems.getInstance().setmLoaded(false);
        SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(), getPackageName(), this);
        SearchItems.hasToBeUpdated = true;
    }

    /**
     * Appends the fix accuracy to the base title, e.g. "<title> / <label> <meters>" with the
     * meters formatted by LocationHelper; a location without accuracy leaves the title unchanged.
     */
    public void updateTitle(Location location) {
        Log.i(getClass().getName(), "location accuracy: " + location.hasAccuracy());
        if (location != null && location.hasAccuracy()) {
            setTitle(mTitle + " / " + getString(R.string.location_accuracy) + " "
                    + LocationHelper.formatMeters(location.getAccuracy()));
        }
    }

    void init() {
        setContentView(R.layout.main);
        // The indeterminate spinner requested in onCreate stays visible until the worker thread's
        // UI-thread task hides it.
        setProgressBarIndeterminateVisibility(Boolean.TRUE);
        new Thread(new Runnable() {

            public void run() {
                // init the list in the background to avoid blocking the UI
                // thread
                // when calculating the distances
                initAdapter();
                // initList is only queued here and not awaited, so initLocation below may run
                // before the list is attached.
                runOnUiThread(new Runnable() {
                    public void run() {
                        initList();
                        setProgressBarIndeterminateVisibility(Boolean.FALSE);
                    }
                });
                if (mLocationEnabled) {
                    initLocation();
                }
            }
        }, "Loading and calculate").start();
    }

    /**
     * Reports false when the connectivity service or the active network is absent; otherwise
     * reports whether that network is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    protected void initFooter() {
        // The footer appears only when the application reports content as available.
        if (((TTG_App) getApplicationContext()).isContentAvilable()) {
            ViewStub footer_stub = (ViewStub) findViewById(R.id.footer_stub);
            footer_stub.setLayoutResource(R.layout.footer_text);
            // Inflating replaces the stub in the layout, so a second call would no longer find
            // R.id.footer_stub.
            View footerText = footer_stub.inflate();
            ((TextView) footerText.findViewById(R.id.footer_text)).setText(mTitle);
            FooterHelper.adaptHome(this, footerText);
        }
    }

    void initAdapter() {
        // called from a background thread, toasts need the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(OtherTravelGuidesActivity.this, "init adapter.", Toast.LENGTH_SHORT).show();
            }
        });

        try {
            // The destination catalogue comes from a bundled raw resource, not from the network.
            TravelContent content = TravelContentRepository.readContent(getResources(), R.raw.destination, null);

            // A null content finishes the activity and leaves mListAdapter null.
            if (content == null) {
                finish();
                return;
            }
            TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
            List<TravelItem> items = new ArrayList<TravelItem>(content.getTravelItems());
            // Reversing before the TreeMap inserts matters for duplicate keys: put replaces, so
            // for two items with the same group and cat, the one earliest in the resource
            // survives.
            Collections.reverse(items);
            // Keys are a group digit plus the cat. "1" marks downloaded and "2" the rest, so
            // string order puts every downloaded guide first, each group sorted by cat: "1Rome"
            // comes before "2Athens".
            TreeMap<String, TravelItem> sortedList = new TreeMap<String, TravelItem>();

            for (TravelItem item : items) {
                // A guide counts as downloaded when "<code>/main.tlc" exists under the app's files
                // directory; onItemClick uses the same test.
                File city = new File(getFilesDir(), item.getCode() + "/main.tlc");

                if (city.exists()) {
                    // The author field holds the group label, which setSectionItems then compares
                    // to place headers.
                    item.setAuthor(getString(R.string.other_guides_downloaded));
                    sortedList.put("1" + item.getCat(), item);
                    noGuideAvailabe = false;
                } else {
                    item.setAuthor(getString(R.string.other_guides_other));
                    sortedList.put("2" + item.getCat(), item);
                }

            }
            // get sorted TravelItems
            List<TravelItem> sortItems = new ArrayList<TravelItem>();
            sortItems.addAll(sortedList.values());
            content.setTravelItems(sortItems);
            // Section headers are inserted only after sorting, so each group label becomes one
            // contiguous run.
            content.setTravelItems(setSectionItems(content.getTravelItems()));
            mDisplayContext.setItems(content);
            mIntroItem = mDisplayContext.getIntroItem();
            // Built with the application context; setCallback hands this activity to the adapter.
            mListAdapter = new MenuScreenOtherDestinationsAdapter(getApplicationContext(),
                    R.layout.menu_screen_other_guides,
                    content.getTravelItems());
            mListAdapter.setCallback(this);
        } catch (Exception e) {
            Log.e(OtherTravelGuidesActivity.class.getName(), "failed to init tlc list adapter", e);
        }
    }

    /**
     * Copies the list and inserts a header row before each run of items with a new author. Since
     * initAdapter assigns one of two labels and sorts by group, there are at most two headers.
     * When no guide is downloaded, no headers are added and the list stays flat.
     */
    private List<TravelItem> setSectionItems(List<TravelItem> mTravelItems) {
        System.gc();
        List<TravelItem> sectionItems = new ArrayList<TravelItem>();
        TravelItem letzterEintrag = null;
        TravelItem neuerEintrag = null;
        for (int i = 0; i < mTravelItems.size(); i++) {

            neuerEintrag = mTravelItems.get(i);
            // add a section header whenever the author group changes
            if (letzterEintrag == null || (letzterEintrag != null && !letzterEintrag.getAuthor().equals(neuerEintrag.getAuthor()))) {
                String mAuthor = neuerEintrag.getAuthor();

                if (!noGuideAvailabe) {
                    // A header row has the marker category and the group label as both type and
                    // headline; it carries no code or website.
                    TravelItem section = new TravelItem();
                    section.setCat(OtherTravelGuidesActivity.SECTION_ITEM);
                    section.setType(mAuthor);
                    section.setHeadline(mAuthor);
                    sectionItems.add(section);
                }
            }

            sectionItems.add(neuerEintrag);
            letzterEintrag = neuerEintrag;

        }
        return sectionItems;
    }

    void initLocation() {
        LocationManager mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mListAdapter != null) {
            // The adapter receives the system location manager and handles the subscription
            // itself; with no adapter nothing is registered.
            mListAdapter.init(mgr);
        }
    }

    void initList() {
        if (mIntroItem != null) {
            new HeaderHelper(this).setupHeader(mIntroItem);
            // The header is made clickable only when the intro item has some contact or position
            // data for onClick to show.
            if (mIntroItem.getPhone() != null || mIntroItem.getEmail() != null
                    || mIntroItem.getContactData() != null
                    || mIntroItem.getWebsite() != null
                    || mIntroItem.getLatitude() != null
                    || mIntroItem.getLongitude() != null) {
                findViewById(R.id.contentmaintext).setOnClickListener(this);
                findViewById(R.id.contentmainexpand).setOnClickListener(this);
            }
        }

        // mListAdapter is null when initAdapter failed; the list is then left empty.
        if (mListAdapter != null && mListAdapter.getmTravelItems() != null && mListAdapter.getmTravelItems().size() > 0) {
            ListView listView = getListView();
            listView.setAdapter(mListAdapter);
            listView.setOnItemClickListener(this);
            // Fast scrolling is switched on here regardless of the extra read in onCreate.
            listView.setFastScrollEnabled(true);
        }

    }

    /**
     * Returns the cached intent or builds one. If DisplayController throws, nothing is cached and
     * null is returned, so the next call tries again.
     */
    synchronized Intent lookupContext(TravelItem item) {
        Intent lookup = mContextMap.get(item);
        if (lookup == null) {
            try {
                lookup = DisplayController.handle(getApplicationContext(), item);
                mContextMap.put(item, lookup);
            } catch (Exception e) {
                Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
            }
        }
        return lookup;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TravelItem item = (TravelItem) parent.getItemAtPosition(position);

        // Header rows are skipped; a null category counts as a normal guide.
        if (item.getCat() == null || !item.getCat().equals(OtherTravelGuidesActivity.SECTION_ITEM)) {
            // Websites starting with "market" go to ACTION_VIEW and never reach the download
            // check.
            if (item.getWebsite().startsWith("market")) {
                Intent prefs = new Intent(Intent.ACTION_VIEW);
                prefs.setData(Uri.parse(item.getWebsite()));
                startActivity(prefs);
            } else {
                File city = new File(getFilesDir(), item.getCode() + "/main.tlc");

                if (city.exists()) {
                    // Saving the content code and the destination name (the cat) before restarting
                    // lets the splash screen load the chosen guide.
                    TTG_App.saveProp(this, TTG_App.PROP_CONTENTCODE, item.getCode());
                    TTG_App.saveProp(this, TTG_App.PROP_DEST_NAME, item.getCat());
                    Log.d("LIB", "DEST_NAME " + item.toTlcString());

                    Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                    // CLEAR_TOP with the "Reload" extra restarts the app flow through
                    // SplashActivity and drops the screens above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("Reload", getString(R.string.reload_app));
                    startActivity(i);
                } else {
                    showDestinationDetail(item);
                }

            }
        }
    }

    /**
     * Marks the item for the destination-detail screen and clears its contact data before the
     * intent is built. A null from lookupContext makes getExtras throw, which the first catch logs
     * before returning.
     */
    private void showDestinationDetail(TravelItem item) {
        item.setScreentype("menu_screen_destination_detail");
        item.setContactData(null);
        Log.d("set screentype", "menu_screen_destination_detail");
        Intent nextActivity = null;

        try {
            nextActivity = lookupContext(item);
            // The title is this screen's title when the intent carries a travel item extra, and
            // the guide's cat otherwise.
            if (nextActivity.getExtras() != null
                    && nextActivity.getExtras().getSerializable("tlc.travelitem") != null) {
                nextActivity.putExtra("tlc.title", mTitle);
            } else {
                nextActivity.putExtra("tlc.title", item.getCat());
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to show next travel item", e);
            return;
        }

        try {
            // On tablets the same intent and extras are redirected to the dialog-style detail
            // activity.
            if (TabletHelper.isTablet(getApplicationContext())) {
                nextActivity.setClass(getApplicationContext(), DestinationDetailActivity_Dialog.class);
            }

            if (getIntent().getExtras().getBoolean("DISABLE_HOME")) {
                nextActivity.putExtra("DISABLE_HOME", true);
            }

            startActivity(nextActivity);
        } catch (Exception e1) {
            try {
                String classNameFor = nextActivity.getComponent().getClassName()
                        .substring(nextActivity.getComponent().getClassName().lastIndexOf("."));
                // First fallback: the simple class name rebound under this app's package, as in
                // onOptionsItemSelected.
                nextActivity.setClassName(getPackageName(), getPackageName() + classNameFor);
                startActivity(nextActivity);
            } catch (Exception e2) {
                try {
                    String classNameFor = nextActivity.getComponent().getClassName()
                            .substring(nextActivity.getComponent().getClassName().lastIndexOf("."));
                    // Second fallback: a sibling "ttg" package. For package "x.y.z" and class
                    // ".Detail", this yields "x.y.ttg.Detail".
                    nextActivity.setClassName(getPackageName(),
                            getPackageName().substring(0, getPackageName().lastIndexOf('.') + 1) + "ttg" + classNameFor);
                    startActivity(nextActivity);
                } catch (Exception e3) {
                    try {
                        Log.e(getClass().getName(), "failed", e3);
                    } catch (Exception e4) {
                        Log.e(getClass().getName(), "failed to show next travel item", e4);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Same launch chain as showDestinationDetail, but for the intro item and without
            // tablet redirection or the DISABLE_HOME flag.
            Intent _LocIntent = lookupContext(mIntroItem);

            if (_LocIntent.getExtras() != null
                    && _LocIntent.getExtras().getSerializable("tlc.travelitem") != null) {
                _LocIntent.putExtra("tlc.title", mTitle);
            } else {
                // Without a travel item extra, the intro item's cat becomes the title.
                _LocIntent.putExtra("tlc.title", mIntroItem.getCat());
            }

            try {
                startActivity(_LocIntent);
            } catch (Exception e1) {
                try {
                    String _sOTG_Dialog_ClassName = _LocIntent.getComponent().getClassName()
                            .substring(_LocIntent.getComponent().getClassName().lastIndexOf("."));
                    // First fallback rebinds the simple class name under this app's package.
                    _LocIntent.setClassName(getPackageName(), getPackageName() + _sOTG_Dialog_ClassName);
                    startActivity(_LocIntent);
                } catch (Exception e2) {
                    try {
                        String _sOTG_Dialog_ClassName = _LocIntent.getComponent().getClassName()
                                .substring(_LocIntent.getComponent().getClassName().lastIndexOf("."));
                        // Last fallback uses the sibling "ttg" package built from this package's
                        // prefix.
                        _LocIntent.setClassName(getPackageName(),
                                getPackageName().substring(0, getPackageName().lastIndexOf('.') + 1) + "ttg"
                                        + _sOTG_Dialog_ClassName);
                        startActivity(_LocIntent);
                    } catch (Exception e3) {
                        try {
                            Log.e(getClass().getName(), "failed", e3);
                        } catch (Exception e4) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // no context intent for the intro item, nothing to show
        }
    }

    /**
     * Left empty, so a long press adds no context menu entries from this screen.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }
}
