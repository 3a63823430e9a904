/*
 * Shows a weather list for one city. It reads "lage.tlc", takes the first item's code as the city
 * code ("XXX" if there is none), fetches data through ContentFromWetterInterface, then reads
 * "<code in lowercase>.tlc" into the DisplayContext and builds a MenuScreenWetterAdapter from it.
 * The initial load runs on a worker thread and binds the list on the UI thread. The update button
 * repeats the fetch in updateData and posts mUpdateResults through mHandler to rebind. A failed
 * fetch installs a placeholder adapter with one empty item and sets internetProblem, which makes
 * initList launch the start activity with an "Internet" message.
 */
package com.wellatix.android.guide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreenWetterAdapter;
import com.wellatix.android.guide.tlc.ContentFromWetterInterface;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WetterActivity extends ImageActivity implements View.OnClickListener {

    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_LOCATION_CONFIG = Menu.FIRST + 1;

    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
    private DisplayContext mDisplayContext;
    private TravelItem mIntroItem;
    private boolean mLocationEnabled;
    private boolean mSearchEnabled;
    private boolean mFastScrollEnabled;
    /**
     * Shared across threads: assigned in initAdapter or updateData on worker threads, then bound
     * to the ListView by initList on the UI thread.
     */
    private AbstractLocationAwareAdapter mListAdapter;


    /**
     * Created when the activity is constructed, so its posts from the update thread run
     * mUpdateResults on that thread.
     */
    final Handler mHandler = new Handler();
    protected String mTitle;
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };


    private ProgressDialog dialog;
    /**
     * Set by the loaders when the fetch fails and read by initList; updateData clears it first so
     * that a later success stops the redirect.
     */
    private boolean internetProblem = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before init calls setContentView, as must the progress feature request below.
        if (getString(R.string.hide_title).equals("yes")) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Precondition: extras with "tlc.title" and a serializable "tlc.displaycontext" are
        // required; the two boolean flags default to false.
        final Bundle extras = getIntent().getExtras();
        mTitle = extras.getString("tlc.title");
        mDisplayContext = (DisplayContext) extras.getSerializable("tlc.displaycontext");
        mIntroItem = mDisplayContext.getIntroItem();
        mLocationEnabled = mDisplayContext.isLocationEnabled();
        mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);

        mSearchEnabled = extras.getBoolean("search.enabled", false);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setTitle(mTitle);
        // The up affordance is enabled only on non-tablets that have an action bar.
        if (!TabletHelper.isTablet(this) && getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        init();


    }



    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The search item appears only when the search extra is set; the location item appears
        // only when the display context enables location.
        if (mSearchEnabled) {
            menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search_menu).setIcon(
                    android.R.drawable.ic_search_category_default).setAlphabeticShortcut('s');
        }
        if (mLocationEnabled) {
            menu.add(Menu.FIRST, MENU_LOCATION_CONFIG, Menu.FIRST, R.string.m_desc_location).setIcon(
                    android.R.drawable.ic_menu_manage);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // MenuActionsHelper gets the first chance at each item; this activity's own ids are
        // handled only when it returns false.
        if (MenuActionsHelper.onSelect(this, item)) {
            return true;
        }
        switch (item.getItemId()) {
            case MENU_SEARCH:
                onSearchRequested();
                return true;
            case MENU_LOCATION_CONFIG:
                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onSearchRequested() {
        // Refuses search when it is disabled, so a search key press does nothing.
        if (mSearchEnabled) {
            return super.onSearchRequested();
        } else {
            return false;
        }
    }

    /**
     * The worker thread runs initAdapter, queues initList for the UI thread, and then calls
     * initLocation on itself, so location setup may finish before or after the list is bound.
     */
    void init() {
        setTitle(getIntent().getExtras().getString("tlc.title"));
        setContentView(R.layout.main_wetter);
        ((Button) findViewById(R.id.update_wheater)).setOnClickListener(this);
        setProgressBarIndeterminateVisibility(true);

        new Thread(new Runnable() {
            public void run() {
                initAdapter();
                runOnUiThread(new Runnable() {
                    public void run() {
                        initList();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
                if (mLocationEnabled) {
                    initLocation();
                }
            }
        }, "Loading and calculate").start();
    }

    /**
     * Inflates the footer stub with the screen title and lets FooterHelper adjust its home
     * control.
     */
    protected void initFooter() {
        final ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
        footerStub.setLayoutResource(R.layout.footer_text);
        final View footer = footerStub.inflate();
        final TextView footerView = (TextView) footer.findViewById(R.id.footer_text);
        footerView.setText(mTitle);

        FooterHelper.adaptHome(this, footer);

    }

    void initAdapter() {

        String localCode = "XXX";
        // Fetches only when the display context has no items yet; otherwise the preloaded items
        // are used directly.
        if (mDisplayContext.getMoreItems() == null || mDisplayContext.getMoreItems().size() == 0) {

            //Get File lage.tlc for reading city code
            TravelContent travelContent = null;
            try {
                travelContent = TravelContentRepository.readContent(getApplicationContext(), "lage.tlc");
                if (travelContent != null && travelContent.getTravelItems() != null && travelContent.getTravelItems().size() > 0) {
                    localCode = travelContent.getTravelItems().get(0).getCode();//First Code is for city weather
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On a false return the placeholder path below runs and nothing further is read.
            boolean success = ContentFromWetterInterface.getTravelItemAndSafe(getApplicationContext(), localCode, true);
            if (success == false) {
                // One empty TravelItem gives the list a single row while initList redirects away.
                List<TravelItem> list = new ArrayList<TravelItem>(0);
                list.add(new TravelItem());
                mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, list, this, " ");
                mListAdapter.setCallback(this);
                internetProblem = true;

                return;
            }

            try {
                // For the code "ABC" this reads "abc.tlc"; a read failure is only printed, and the
                // adapter below is still built.
                mDisplayContext.setItems(TravelContentRepository.readContent(getApplicationContext(), localCode.toLowerCase() + ".tlc"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        try {
            // The adapter is built from getMoreItems on both paths, whether the items were just
            // read or preloaded.
            final List<TravelItem> list = mDisplayContext.getMoreItems();

            mListAdapter = new MenuScreenWetterAdapter(this, R.layout.menu_screen_wetter, list);
            mListAdapter.setCallback(this);

        } catch (Exception e) {
            Log.e(WetterActivity.class.getName(), "failed to init tlc list adapter", e);
        }
    }


    void initLocation() {
        // Hands the system LocationManager to the adapter, on the worker thread, after the adapter
        // has been created.
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mListAdapter.init(locationManager);
    }


    void initList() {
        // Rebuilds the header from the intro item each time the list is bound, including after an
        // update.
        new HeaderHelper(this).setupHeader(mIntroItem);

        final ListView listView = getListView();
        Log.d("mf_wetter", "listview == null " + (listView == null));
        Log.d("mf_wetter", "listadapter == null" + (mListAdapter == null));
        listView.setAdapter(mListAdapter);
        listView.setFastScrollEnabled(mFastScrollEnabled);
        // The fallback re-roots the start activity's simple class name under this app's package,
        // the same way as in WebActivityLight.
        if (internetProblem) {
            Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
            intent.putExtra("Internet", getString(R.string.internet_problem));
            try {
                startActivity(intent);
            } catch (Exception e) {
                String classNameFor = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));

                intent.setClassName(getPackageName(), getPackageName() + classNameFor);
                startActivity(intent);


            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        String title = mTitle;
    }


    @Override
    public void onClick(View v) {
        // The progress dialog is modal; the worker logs any exception from updateData and still
        // posts mUpdateResults, so the list is rebound after both success and failure.
        dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        new Thread() {
            public void run() {
                try {
                    updateData();
                } catch (Exception e) {
                    Log.e("tag", "GTTG Error " + e.getMessage());
                }
                mHandler.post(mUpdateResults);
                dialog.dismiss();
            }
        }.start();
    }

    /**
     * Same steps as initAdapter but it always fetches, even when items already exist, and it
     * resets internetProblem before starting.
     */
    public void updateData() {
        internetProblem = false;
        //Get File lage.tlc for reading city code
        TravelContent travelContent = null;
        String localCode = "XXX";
        try {
            travelContent = TravelContentRepository.readContent(getApplicationContext(), "lage.tlc");
            if (travelContent != null && travelContent.getTravelItems() != null && travelContent.getTravelItems().size() > 0) {
                localCode = travelContent.getTravelItems().get(0).getCode();//First Code is for city weather
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean success = ContentFromWetterInterface.getTravelItemAndSafe(getApplicationContext(), localCode, true);
        if (success == false) {
            List<TravelItem> list = new ArrayList<TravelItem>(0);
            list.add(new TravelItem());
            // Same placeholder as initAdapter, but with an empty label instead of a single space.
            mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, list, this, "");
            mListAdapter.setCallback(this);
            internetProblem = true;

            return;
        }

        try {
            mDisplayContext.setItems(TravelContentRepository.readContent(getApplicationContext(), localCode.toLowerCase() + ".tlc"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            final List<TravelItem> list = mDisplayContext.getMoreItems();

            mListAdapter = new MenuScreenWetterAdapter(this, R.layout.menu_screen_wetter, list);
            mListAdapter.setCallback(this);

        } catch (Exception e) {
            Log.e(WetterActivity.class.getName(), "failed to init tlc list adapter", e);
        }


    }


    /**
     * Runs on the UI thread through mHandler; rebinding through initList also repeats the redirect
     * when the update failed.
     */
    public void updateResultsInUi() {
        initList();
    }


}
