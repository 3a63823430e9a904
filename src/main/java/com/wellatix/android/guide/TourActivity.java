/*
 * Shows a tour as a pinned-section list of tour points beside a Google map that carries a route
 * line and two markers per point. onCreate reads the title and DisplayContext from the launching
 * intent, then init builds the list adapter on a worker thread and hands initMap and initList back
 * to the UI thread. When the map is ready, initRoute draws the route and initPois places the
 * markers. Each tour point fills two adjacent list rows, so list row / 2 gives the point's index
 * in pois and in both marker lists. Scrolling the list or tapping a marker goes through
 * centerMapToTourPoint, which keeps the camera, the highlighted marker and the focused row in
 * step. Item clicks launch intents resolved once by DisplayController and cached in mContextMap.
 */
package com.wellatix.android.guide;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import de.halfbit.pinnedsection.PinnedSectionListView;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen1Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreenTourAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TourActivity extends Activity implements
                                           AdapterView.OnItemClickListener, View.OnClickListener, SearchView.OnQueryTextListener, AbsListView.OnScrollListener ,OnMapReadyCallback {
   
    private boolean mSearchEnabled;
    private boolean mLocationEnabled;
    /**
     * Read from the "fastscroll.enabled" extra with false as default; initList forces it to true
     * once the adapter holds more than 100 rows.
     */
    private boolean mFastScrollEnabled;   
    /**
     * Taken from the DisplayContext; onClick launches the intent resolved for this item.
     */
    protected TravelItem mIntroItem;
  
    protected String mSubTitle;
    protected String mTitle;   
    /**
     * Bound in initList on the UI thread, so it is null until the worker thread in init has built
     * the adapter.
     */
    private PinnedSectionListView mListView;
    /**
     * Built in initAdapter on the worker thread: MenuScreen1Adapter for menu_screen_1,
     * MenuScreenTourAdapter for menu_screen_tour. It stays null for any other screen type or when
     * building throws. The scroll and marker handlers cast it to MenuScreenTourAdapter.
     */
    protected AbstractLocationAwareAdapter mListAdapter;
    /**
     * Assigned in onMapReady and null before that.
     */
    private GoogleMap aMap;
    public DisplayContext mDisplayContext;
    private WatchlistRepository mWatchlistHandler;                    
    /**
     * Indexed by poi index and parallel to allTransparentMarkers; for each point exactly one of
     * its two markers is visible, the filled one for the focused point.
     */
    private ArrayList<Marker> allFilledMarkers; //holds markers for filled state
    private ArrayList<Marker> allTransparentMarkers; //holds markers for transparent state
    /**
     * Poi index whose filled marker is showing; centerMapToTourPoint turns it back to transparent
     * on the next move.
     */
    private int oldMapPos=0;
    /**
     * Set at the end of initPois; onScroll does not recenter the map before the markers exist.
     */
    private boolean mapIsReady =false;
    /**
     * Set by a marker tap; the next centerMapToTourPoint clears it after refreshing and
     * re-rendering the list.
     */
    private boolean jump=false;
    /**
     * Counts consecutive idle scroll states in which the adapter's focused row disagrees with
     * MenuScreenTourAdapter.lastFocusedItem; on the second one the adapter is refreshed.
     */
    private int wrongNumberCounter=0;
    /**
     * Becomes true once row 2 (the second tour point) has been the first visible row; from then
     * on, coming back to the top re-renders row 0.
     */
    private boolean scrolled1Object=false;
    /**
     * Poi index the camera was last centered on; a move to the same index is ignored.
     */
    int currentcenteredmap=0;  
    /**
     * Even list row of the focused tour point, i.e. twice its poi index.
     */
    int currentFocusedSectionIndex=0;   
    /**
     * When true, centerMapToTourPoint resets the number icons of the visible rows even when
     * scrolling forward.
     */
    boolean dirtyList=false;   
    /**
     * Lock shared by initPois and initRoute so that building the markers and building the route
     * never interleave.
     */
    private Object Monitor = new Object();
    /**
     * Caches the intent resolved for each TravelItem; initAdapter fills it for every item on the
     * worker thread, and clicks read it on the UI thread.
     */
    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();

    
   
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock orientation if view is displayed on tablet device
        if (TabletHelper.isTablet(getApplicationContext())
        &&  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // This branch skips the rest of setup, so a tablet held in portrait loads nothing
            // until the activity runs again in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {   
            // Window features must be requested before init calls setContentView, which is why
            // this and the progress feature come first.
            if(getString(R.string.hide_title).equals("yes"))                 
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            
                // init application
                final Bundle extras = getIntent().getExtras();
               
                // The launching intent must carry extras holding "tlc.title" and a serializable
                // "tlc.displaycontext"; without extras, getString here throws.
                mTitle = extras.getString("tlc.title");
                
                // Only a placeholder is set; nothing else in this class assigns the subtitle.
                if(mSubTitle==null)
                    mSubTitle = "Subtitle";
                
                // The DisplayContext supplies the intro item, the items to list, the screen type,
                // the source item's icon and the location flag.
                mDisplayContext = (DisplayContext)extras.getSerializable("tlc.displaycontext");
                mIntroItem = mDisplayContext.getIntroItem();
                mLocationEnabled = mDisplayContext.isLocationEnabled();
                mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);
                mSearchEnabled = extras.getBoolean("search.enabled", true);
                
                // Enables the title-bar spinner that init and onMapReady switch on and off around
                // their loading work.
                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);            
                setTitle(mTitle);      
                             
                // enable back button in actionbar
                if (getActionBar() != null) {
                    getActionBar().setHomeButtonEnabled(true);
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }
                // Runs only after the title, DisplayContext and flags are set, because init and
                // its worker thread read them.
                init();
                
        }
    }
    
    /**
     * Called on the UI thread after the adapter is built. The map loads asynchronously, and setup
     * continues in onMapReady. The offline map button is hidden when the map_type_offline string
     * is "no".
     */
    void initMap(){      
    
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(this);
      
       
        if(getString(R.string.map_type_offline).equals("no"))  
            ((ImageView)findViewById(R.id.btn_offline_map)).setVisibility(View.GONE);
       
    }
    
    /**
     * Request code matched in onRequestPermissionsResult to tell this location request apart from
     * others.
     */
    private int LOCATION_PERMISSION_REQUESTCODE =46545;
    @Override
    public void onMapReady(GoogleMap googleMap) {
        aMap = googleMap;
  
        // Without fine location permission, the request is sent and the my-location layer is
        // enabled later, in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUESTCODE);
        } else {
            // Access to the location has been granted to the app.
            aMap.setMyLocationEnabled(true);
        }
       
        aMap.getUiSettings().setMyLocationButtonEnabled(false);              
        aMap.getUiSettings().setMapToolbarEnabled(false);
        // The route is drawn right away, before the markers, which are added later by the posted
        // initPois.
        initRoute();
        
        aMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {               
                    // Only transparent markers are searched, so tapping the already-focused
                    // (filled) marker changes nothing. The hit index i is a poi index, and its
                    // first list row is i*2: for example, the third marker (i=2) selects row 4.
                    // Returning true consumes the tap, so the map's default marker handling does
                    // not run.
                    for( int i=0;i<allTransparentMarkers.size();i++){               
                    if(allTransparentMarkers.get(i).equals(marker)){
                        // Makes the centerMapToTourPoint call that follows the selection refresh
                        // the adapter and re-render the row.
                        jump=true;
                        mListView.destroyDrawingCache();
                        ((MenuScreenTourAdapter)mListAdapter).setFocusedItem(i*2); //(i*2) because the list has type and headline, so 2 items have to be packed in one
                        mListView.setSelection(i*2);
                    }
                }
                 return true;
            }
        });   
        
        setProgressBarIndeterminateVisibility(true);
        // The thread only posts back to the UI thread, so initPois runs on the main thread after
        // this callback has returned and adds its markers there.
        new Thread(new Runnable() {

            public void run() {
                runOnUiThread(new Runnable() {

                    public void run() {
                        initPois();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });

            }
        }, "Loading and calculate").start();
            
        
    }
        
    /**
     * A null query is ignored; otherwise SearchActivity is opened with the "action.search" flag
     * and the query as text.
     */
    static void startSearch(CharSequence query, Activity where) {
        if (query == null) {
            return;
        }
        Intent i = new Intent(where, SearchActivity.class);
        i.putExtra("action.search", true);
        i.putExtra(SearchManager.QUERY, query.toString());
        where.startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        return super.onCreateOptionsMenu(menu);
        
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home button in the action bar closes this screen
        if (item.getItemId() == android.R.id.home) {
            // finish() does not return early, so the home item still goes through
            // MenuActionsHelper and the superclass.
            finish();
        }

        if (MenuActionsHelper.onSelect(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The Handler is bound to the main looper, so disabling location updates runs after
        // onPause has returned rather than inside it.
        if (mLocationEnabled && mListAdapter != null) {
            Handler h = new Handler();  
            h.post(new Runnable() {
                public void run() {
                    mListAdapter.disableLocationUpdates();
                }
            });
        }
    }
    
    /**
     * Opens AroundRadiusActivity with the footer item whose screen type is menu_screen_nearme. If
     * the start throws, the class is retried under this app's package: for example, component
     * "x.y.AroundRadiusActivity" in package "com.app" becomes "com.app.AroundRadiusActivity".
     * lastIndexOf keeps the leading dot in the suffix.
     */
    public void showAround(){
    
         TravelItem t = getFooterItem(getResources(), ScreenType.menu_screen_nearme);
         Intent aroundIntent = new Intent(this, AroundRadiusActivity.class);
         aroundIntent.putExtra("tlc.travelitem",   t);

            try {
                startActivity(aroundIntent);
            } catch (Exception e) {
                String packageName = getPackageName();
                String activityName = aroundIntent.getComponent().getClassName();
                String className = activityName.substring(activityName.lastIndexOf("."));
                aroundIntent.setClassName(packageName, packageName + className);
                startActivity(aroundIntent);
            }
    }
    
    /**
     * Static cache shared by all instances, read once from R.raw.tabbar_menu by getFooterItem.
     */
    public static List<TravelItem> mFooterItems;

    
    /**
     * Returns the first footer item whose screentype string names screenType, compared through
     * ScreenType.valueOf, or null if none matches. A failed read leaves the cache null, so the
     * next call tries the read again.
     */
    public static TravelItem getFooterItem(Resources res, ScreenType screenType){
        if(mFooterItems == null){
            try {              
                TravelContent tc = TravelContentRepository.readContent(res, R.raw.tabbar_menu, null);
                // Only non-empty content is cached; empty content also leaves the cache null.
                if (tc != null  &&  tc.getTravelItems().size() > 0)
                    mFooterItems = tc.getTravelItems();
              
             } catch (Exception e) {
                 // ignore ...
             }
        }
        
        for(TravelItem t : mFooterItems)
            if(screenType == ScreenType.valueOf(t.getScreentype()))
                return t;
        return null;
    }

    @Override
    protected void onResume() {
        
        super.onResume();

        // Start the location update events only if Location is enabled
        if (mLocationEnabled && mListAdapter != null) {
            setTitle(mTitle);
            Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    mListAdapter.enableLocationUpdates();
                }
            });
        }       
    }  

    /**
     * The layout is set first so that the posted initMap and initList can find their views.
     * initAdapter runs on the worker thread, and its adapter must exist before the posted initList
     * binds it. initLocation then runs on the worker thread and may finish before or after the
     * posted UI work.
     */
    void init() {
               
       setContentView(R.layout.main_with_map);      
        
       setProgressBarIndeterminateVisibility(true);
        new Thread(new Runnable() {

            public void run() {
                initAdapter();
                runOnUiThread(new Runnable() {
                                  
                    public void run() {
                        initMap();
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
     * Inflates the footer stub with the map footer layout, shows the title and lets FooterHelper
     * adapt it to the DisplayContext. A ViewStub can be inflated only once, because it replaces
     * itself in the view tree.
     */
    void initFooter() {
        ViewStub stub;
   
            stub = (ViewStub) findViewById(R.id.footer_stub);
            stub.setLayoutResource(R.layout.footer_map); 
     
        View inflated = stub.inflate();
        ((TextView) inflated.findViewById(R.id.footer_text)).setText(mTitle);

        FooterHelper.adaptMap(this, inflated, mDisplayContext);
    }
    
    /**
     * One entry per tour point, in list order; index n belongs to rows 2n and 2n+1 and to the
     * markers at index n.
     */
    List<TravelItem> pois;   
    /**
     * Runs on the worker thread. It resolves and caches every item's intent first, so clicks later
     * only read the cache. For the tour screen each item is added twice: items A, B become rows A,
     * A, B, B, while pois holds A, B. Any exception is swallowed and leaves the adapter unset.
     */
    public void initAdapter() {   
        try {
            mWatchlistHandler = new WatchlistRepository(this);
            List<TravelItem> items = mDisplayContext.getMoreItems();
            
            for (TravelItem i : items) {
                lookupContext(i);
            }
            
            //for Map and gallery split items in 2   
            pois = new ArrayList<TravelItem>(items.size());
            List<TravelItem> twoItems = new ArrayList<TravelItem>(items.size()*2); 
            for(TravelItem i  : items){
                twoItems.add(i);
                twoItems.add(i);
                pois.add(i); //pois will store just one item for each tourpoint, although there are 2
            }
            
          
            
            switch (mDisplayContext.getScreenType()) {
                case menu_screen_1:
                          mListAdapter = new MenuScreen1Adapter(this, R.layout.menu_screen_1, items);
                          break;
                case menu_screen_tour:
                          mListAdapter = new MenuScreenTourAdapter(this,  R.layout.menu_screen_2, twoItems,mDisplayContext.getmSourceTravelItem().getIcon());
                          // Registers this activity as the adapter's callback; only the tour
                          // adapter gets one.
                          mListAdapter.setCallback(this);                          
                          break;
            }
        } catch (Exception e) {
            // ignore content
        }
    }

    /**
     * Called from the worker thread in init; hands the system LocationManager to the adapter if
     * one was built.
     */
    void initLocation() {
        LocationManager locMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (mListAdapter != null) {
            mListAdapter.init(locMgr);
        }
    }

    /**
     * Runs on the UI thread after initAdapter. With no rows, the spinner is hidden and the
     * progress text turns into a padded "no content" notice; otherwise the empty view is hidden.
     */
    void initList() {                
        mListView = (PinnedSectionListView) findViewById(android.R.id.list);                  
        mListView.setAdapter(mListAdapter);     
        mListView.setOnItemClickListener(this);  
        if (mListAdapter != null) {
            mListView.setOnScrollListener(this);
        
            if (mListAdapter.getCount() > 100)
                mFastScrollEnabled = true;
        }
            
        mListView.setFastScrollEnabled(mFastScrollEnabled);
        if (mListAdapter == null || mListAdapter.getCount() == 0) {           
            findViewById(android.R.id.progress).setVisibility(View.GONE);            
            TextView txtView = (TextView)findViewById(R.id.progresstext);
            txtView.setPadding(10, 10, 10, 10);            
            txtView.setBackgroundResource(R.drawable.view_item_bg); 
            txtView.setText(R.string.content_none);
            
        } else {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
    }
    

    /**
     * Synchronized on the activity because initAdapter calls it from the worker thread and clicks
     * call it from the UI thread. A failed resolution is not cached and returns null, so a later
     * call tries DisplayController again.
     */
    protected synchronized Intent lookupContext(final TravelItem item) {
         Intent intent = mContextMap.get(item);
         if (intent == null) {
             try {
                   intent = DisplayController.handle(this, this.getApplicationContext(), item);
                 mContextMap.put(item, intent);
             } catch (Exception e) {
                 // ignore
             }
         }
         return intent;
    }
    
    /**
     * The intent comes from the cache. A null intent makes getAction throw, which the catch below
     * turns into an ignored click. A search action opens the search UI instead of starting an
     * activity.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        
        TravelItem item = (TravelItem) parent.getItemAtPosition(position);
        if (item == null)
            return;
        
      
        Intent intent;
        try {
                intent = lookupContext(item);
            String action = intent.getAction();
            if (// needed for tablet support
                    Intent.ACTION_SEARCH.equals(action)) {
                onSearchRequested();
                return;
            }
            else {
                // When the intent carries a travel item, this screen's title is passed on;
                // otherwise the item's own headline is.
                if (intent.getExtras() != null && intent.getExtras().getSerializable("tlc.travelitem") != null) {
                                  intent.putExtra("tlc.title", mTitle);
                        } else {
                            // pass title of item if we have no travel item
                            intent.putExtra("tlc.title", item.getHeadline());
                        }
            }
        } catch (Exception e) {
            return;
        }
        
        
        // Launch fallbacks run in order: the intent as resolved, then the same class name under
        // this app's package, then under a sibling package "ttg". With package "com.wellatix.app"
        // and component "a.b.PoiActivity", the tries are a.b.PoiActivity,
        // com.wellatix.app.PoiActivity, and com.wellatix.ttg.PoiActivity. The last try uses
        // startActivity without a result, and its failure is swallowed.
        try {
            startActivityForResult(intent, 1);

        } catch (Exception e1) {

            try {
                String packageName = getPackageName();
                String activityName = intent.getComponent().getClassName();
                String className = activityName.substring(activityName.lastIndexOf("."));
                intent.setClassName(packageName, packageName + className);
                startActivityForResult(intent, 1);
            } catch (Exception e2) {
                try {
                   String packageName = getPackageName();
                    String activityName = intent.getComponent().getClassName();
                    String className = activityName.substring(activityName.lastIndexOf("."));
                    String finalPackage = packageName.substring(0, packageName.lastIndexOf('.') + 1) + "ttg" + className;
                    intent.setClassName(packageName, finalPackage);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }

        }
    
    }

    /**
     * Opens the intro item's intent, with the same title rule and launch fallbacks as onItemClick,
     * except that the fallback title is the intro item's category.
     */
    public void onClick(View view) {
        Intent intent;
        try {
                intent = lookupContext(mIntroItem);
                if (intent.getExtras() != null && intent.getExtras().getSerializable("tlc.travelitem")!=null) {                    
                        intent.putExtra("tlc.title", mTitle);
              
                } else 
                    // pass intro item title if we have no travel item        
                    intent.putExtra("tlc.title", mIntroItem.getCat());                        
           
              
        } catch (Exception e) {
            return;

        }
        
        try {
            startActivityForResult(intent, 1);
            
        } catch (Exception e1) {
  
            try {
                String packageName = getPackageName();
                String activityName = intent.getComponent().getClassName();
                String className = activityName.substring(activityName.lastIndexOf("."));
                intent.setClassName(packageName, packageName + className);
                startActivityForResult(intent, 1);
            } catch (Exception e2) {
                try {
                   String packageName = getPackageName();
                    String activityName = intent.getComponent().getClassName();
                    String className = activityName.substring(activityName.lastIndexOf("."));
                    String finalPackage = packageName.substring(0, packageName.lastIndexOf('.') + 1) + "ttg" + className;
                    intent.setClassName(packageName, finalPackage);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
           
        }
        
    }
    
    /**
     * The result intent is this activity's own launching intent, so the caller gets its original
     * extras back along with the "force_finish" flag.
     */
    @Override
    public void onBackPressed() {
        // If we finish here we need to finish all subactivities too
        // just set a flag
        Intent intent = getIntent(); 
        intent.putExtra("force_finish", "true");
        
        setResult(Activity.RESULT_OK, intent);
    
        finish();
    }
    
    /**
     * Runs on the UI thread. Each point's pins are looked up by name: filename "castle" gives
     * pinn_castle and f_pinn_castle. When the point has no icon, or either pin is missing, both
     * fall back to pinn_default. Point 0 starts focused, so its filled marker is shown and its
     * transparent one hidden, and every other point starts the opposite way.
     */
    synchronized void initPois() {
        synchronized (Monitor) {   
           
            Drawable mDrawable = getResources().getDrawable(R.drawable.pinn_default);
            mDrawable.setDither(true);
            mDrawable.setAlpha(200);  //alpha between 0 and 255
            
            //array with all markers to be added
            allTransparentMarkers = new ArrayList<Marker>(pois.size());    
            allFilledMarkers = new ArrayList<Marker>(pois.size());

            int resID = 0; 
            int resIDFilled = 0;
            Marker tempMarker;
            Marker tempMarkerFilled;

            for (int i = 0; i <pois.size(); i++) {
                // get pin icon
                if (pois.size() > 0   &&
                        pois.get(i).getIcon()!= null) {                                                                     
                    // getIdentifier returns 0 when no drawable has that name, and the check below
                    // relies on that.
                    resID =getApplicationContext().getResources().getIdentifier("pinn_" + pois.get(i).getFilename(), "drawable", getPackageName());
                    resIDFilled =getApplicationContext().getResources().getIdentifier("f_pinn_" + pois.get(i).getFilename(), "drawable", getPackageName());
                    
                } else {
                    resID = 0;
                }
                if (resID == 0 || resIDFilled==0) {
                        resID = getApplicationContext().getResources().getIdentifier("pinn_default", "drawable",getPackageName());
                        resIDFilled = getApplicationContext().getResources().getIdentifier("pinn_default", "drawable",getPackageName());
                }

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resID);
                BitmapDescriptor iconFilled = BitmapDescriptorFactory.fromResource(resIDFilled);
               
                // An anchor of (0.5, 1) puts the bottom center of the pin image on the coordinate,
                // so the pin's tip marks the point.
                MarkerOptions transparentMarker = new MarkerOptions()
                .anchor(0.5f,1)
                .position(new LatLng(pois.get(i).getLatitude(), pois.get(i).getLongitude()))  
                .title(pois.get(i).getHeadline())    
                .icon(icon);
                
                MarkerOptions FilledMarker = new MarkerOptions()
                .anchor(0.5f,1)
                .position(new LatLng(pois.get(i).getLatitude(), pois.get(i).getLongitude()))  
                .title(pois.get(i).getHeadline())    
                .icon(iconFilled);
                
                if(i==0)
                    transparentMarker.visible(false);
                else transparentMarker.visible(true);
                
                tempMarker = aMap.addMarker(transparentMarker);
                
                 if(i==0){
                     FilledMarker.visible(true);                  
                 }else FilledMarker.visible(false);
                    
                 tempMarkerFilled = aMap.addMarker(FilledMarker);                 
                
                allTransparentMarkers.add(tempMarker);       
                allFilledMarkers.add(tempMarkerFilled);
            }
                      
            //move the map to init position
            if (pois.size() > 0)
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pois.get(0).getLatitude(), pois.get(0).getLongitude()), 16));
               
              // Set last, so onScroll only recenters once both marker lists are completely filled.
              mapIsReady=true;
        }
    }   
    

    /**
     * The route comes from the intro item. If its content names a .kml file, the .tlc file of the
     * same name is read and the first item's content holds the route; otherwise the intro item's
     * filename holds it. The route is a list of "lat,lng" points separated by '#':
     * "48.1,11.5#48.2,11.6" gives two points. A read error is printed and leaves an empty
     * polyline.
     */
    synchronized void initRoute() {
        synchronized (Monitor)
        {
            String routeData = null;
            String param = mDisplayContext.getIntroItem().getContent();
    
            PolylineOptions mPolyline = new PolylineOptions();
            mPolyline.color(getResources().getColor(R.color.path_color));
            // Polyline width is given in screen pixels.
            mPolyline.width(5);
            mPolyline.visible(true);
            
            if(param!=null && param.contains(".kml")){
                String filename = param.replace(".kml", ".tlc");
                try {
                        TravelContent tc = TravelContentRepository.readContent(this.getApplicationContext(), filename, null);
                        if (tc != null  &&  tc.getTravelItems() != null) {
                                routeData = tc.getTravelItems().get(0).getContent();                            
                        }
                } catch (Exception e) {
                     e.printStackTrace();
                }      
                
            }
            else routeData = mDisplayContext.getIntroItem().getFilename();
            
            String[] stringArray=null;
            if(routeData!=null && !routeData.isEmpty()){
                 stringArray = routeData.split("#");
            }
            // init polyline
            List<LatLng> pathPoints = new ArrayList<LatLng>(10);     
            
            if(stringArray!=null){
                for (int i = 0; i < stringArray.length; i++) {              
                    String[] pointString = stringArray[i].split(","); 
                    // Only the first two comma-separated fields of each point are parsed, as
                    // latitude then longitude; further fields are ignored.
                    LatLng mLatLng =new  LatLng(new Double(pointString[0]),new Double(pointString[1]));  
                    pathPoints.add(mLatLng);                
                } 
                
                //draw the Polyline only when stringArray is defined
                for (LatLng point : pathPoints) {
                    mPolyline.add(point);
                }
            }
            
            // The polyline is added even when it has no points.
            aMap.addPolyline(mPolyline);           
        }
    }

    /**
     * Animates to loc at zoom 16 without changing the markers. When there are no points,
     * showMyLocation is used instead.
     */
    void showPoint(LatLng loc) {
      
         
        if(pois==null || pois.size()==0 ){
            showMyLocation();
            return;
        }

        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.latitude, loc.longitude), 16));
       

  
    }

    /**
     * Frames every point whose latitude and longitude are both non-null and non-zero, taking
     * minimum and maximum separately for each axis. For example, (48.1, 11.5) and (48.3, 11.4)
     * give the corners (48.1, 11.4) and (48.3, 11.5). If no point qualifies, the camera stays put.
     */
    void zoomToAll() {
       
        Double minLat = Double.MAX_VALUE;
        Double minLng = Double.MAX_VALUE;
        Double maxLat = -Double.MAX_VALUE;
        Double maxLng = -Double.MAX_VALUE;
       
        for (int i = 0; i <  pois.size(); i++) {
          
            if (pois.get(i).getLatitude() == null || pois.get(i).getLongitude() == null
             || pois.get(i).getLatitude() == 0.0 || pois.get(i).getLongitude() == 0.0)
                continue;
            minLat = Math.min(minLat, pois.get(i).getLatitude());
            minLng = Math.min(minLng, pois.get(i).getLongitude());
            maxLat = Math.max(maxLat, pois.get(i).getLatitude());
            maxLng = Math.max(maxLng, pois.get(i).getLongitude());
        }

        if (minLat == Double.MAX_VALUE || minLng == Double.MAX_VALUE
         || maxLat == -Double.MAX_VALUE || maxLng == -Double.MAX_VALUE) {
            return;
        } 
           
     
        CameraUpdate cameraUpdate	;
        // A single point has no area to frame, so the camera zooms to level 14 on it instead of
        // fitting bounds.
        if(pois.size()==1) { //if just 1, zoom on the item itself
             cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(minLat,minLng), 14);
        }    
        else {
       
             cameraUpdate = CameraUpdateFactory.newLatLngBounds(
            new LatLngBounds(new LatLng(minLat,minLng), new LatLng(maxLat, maxLng)),50);
        }      
        
        // The bounds are padded by 50 pixels and the camera move is animated over 1500 ms.
        aMap.animateCamera(cameraUpdate,1500,null);
       
    }


    /**
     * Centers on the map's current my-location fix through showPoint, but only once pois has been
     * built.
     */
    void showMyLocation() {
       
       if(pois!=null) 
          showPoint(new LatLng(aMap.getMyLocation().getLatitude(), aMap.getMyLocation().getLongitude()));
    }

    @Override
    protected void onDestroy() {
        LocationManager locMgr =
                (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        super.onDestroy();
    }

   
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        
        // Results from the activities started with request code 1 are not inspected here.
        super.onActivityResult(requestCode, resultCode, data);
        
    }

      /**
       * Returning false leaves text changes to the SearchView's default handling.
       */
      public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens SearchActivity with the submitted text; returning false also lets the SearchView run
     * its default submit handling.
     */
    public boolean onQueryTextSubmit(String query) {
        startSearch(query, this);
        return false;
    }

    

    /**
     * The top visible row decides the focused point: its index rounded down to even gives the
     * point's first row, so first row 5 focuses row 4. The map is recentered only when that row
     * differs from the focused section and the markers exist.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {        

         // Set focused item to last scrolled
         ((MenuScreenTourAdapter)mListAdapter ).setFocusedItem(firstVisibleItem - (firstVisibleItem%2)) ;
         
         if(firstVisibleItem==2)
             scrolled1Object=true;

         //only center map if is not yet centered
                if(firstVisibleItem != currentFocusedSectionIndex && mapIsReady)         
                centerMapToTourPoint(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
        
            // 0 is the idle scroll state. lastFocusedItem is mapped to a row as (n-1)*2, so a
            // value of 3 gives row 4. On a mismatch the list snaps back to the focused section.
            // The second consecutive mismatch refreshes the adapter, and a match resets the count.
            if(arg1 == 0){ //scrolling state is IDLE
                int cur = (MenuScreenTourAdapter.lastFocusedItem-1)*2;
                if( cur !=((MenuScreenTourAdapter)mListAdapter ).getFocusedItem()){
                    wrongNumberCounter++;    
                    mListView.setSelection(currentFocusedSectionIndex);                   
                    
                }
                else 
                    wrongNumberCounter=0;
                
                if(wrongNumberCounter==2)
                    mListAdapter.notifyDataSetChanged();
                    
           // After the list returns to the top, row 0's view is bound again into its existing
           // child so that its state is refreshed; a missing child only causes a swallowed
           // NullPointerException.
           if(currentFocusedSectionIndex==0 && scrolled1Object){
                  try {
                        mListAdapter.getView(0, mListView.getChildAt(0), mListView);
                  } catch (NullPointerException e) {
                  }
           
           }
            }       
    }
    
    /**
     * Maps a list row to a poi by integer division: rows 4 and 5 both give point 2. Moving the top
     * row from 3 to 4 gives point 2, while the current point is 1, so the camera goes to point 2,
     * point 2's filled pin appears, point 1 turns transparent and row 4 takes focus. A request for
     * the point already centered does nothing, not even a focus update.
     */
    private void centerMapToTourPoint(int index){       
        
        
        int newMapPos=index/2;
        index=index-(index%2); // round down to even index
        
        if(newMapPos!=currentcenteredmap){
            
               // if for some reason indexofset is outofbound, take center to the last position
               if (newMapPos >=pois.size()    ) 
                   newMapPos = currentcenteredmap;
               
              if (pois !=null &&  !pois.equals(null)) {
               
                   showPoint(new LatLng(pois.get(newMapPos).getLatitude(), pois.get(newMapPos).getLongitude()));
                   //make visible filled marker;
                   TravelItem item = pois.get(newMapPos);
                   TravelItem itemOld = pois.get(oldMapPos);
                   
                   // Markers are swapped only for points with a filename; for the others the
                   // highlight stays as it was.
                   if(item.getFilename() != null ){
                   
               
                       allTransparentMarkers.get(newMapPos).setVisible(false);                      
                       allFilledMarkers.get(newMapPos).setVisible(true);
                   
                   
                   }
                   
                   if(itemOld.getFilename() !=null){
                       allTransparentMarkers.get(oldMapPos).setVisible(true);                      
                       allFilledMarkers.get(oldMapPos).setVisible(false);
                      
                   }
                  
                   //set focused item
                   ((MenuScreenTourAdapter)mListAdapter ).setFocusedItem(index-(index%2)) ;
                       
                   //reset for other section that rendered map     
                  
                   if(index<currentFocusedSectionIndex || dirtyList){
                       // When scrolling backward, every visible row from the second child on shows
                       // its plain number icon again and hides the focus icon; child 0, the top
                       // row, is left untouched.
                       int i=1;
                       while(i<mListView.getChildCount()){
                       ImageView numberImage = null;
                       ImageView numberImageFocus = null;
                       View child = mListView.getChildAt(i);
                       
                           if(child.findViewById(R.id.menu_screen_tour_numbericon)!=null){
                               numberImage = (ImageView) child.findViewById(R.id.menu_screen_tour_numbericon);
                               numberImage.setVisibility(View.VISIBLE);
                           }
                           
                           if(child.findViewById(R.id.menu_screen_tour_numbericon_focus)!=null){
                               numberImageFocus = (ImageView)child.findViewById(R.id.menu_screen_tour_numbericon_focus);  
                               numberImageFocus.setVisibility(View.GONE); 
                   
                           }
                           i++;
                       }
                      
                   }
                   // A marker tap sets jump; the full refresh and re-render here update the rows
                   // that the tap's setSelection jumped to.
                   if(jump){
                       jump=false;
                       mListAdapter.notifyDataSetChanged();
                       mListAdapter.getView(index, mListView.getChildAt(0), mListView);
                   }
              
                       oldMapPos=newMapPos;                                      
                       currentcenteredmap = newMapPos;
                       
               }
                   
                           
              
                       // Recorded in every case, so the next onScroll compares against the row
                       // just handled.
                       currentFocusedSectionIndex = index;
                       
               
        }      
        
       
    }
    

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The current permission state is checked rather than grantResults. If the map is not
        // ready yet, the my-location layer is not enabled here.
        if (requestCode == LOCATION_PERMISSION_REQUESTCODE
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (aMap != null) {
                aMap.setMyLocationEnabled(true);
            }
        }

        
    }
}
