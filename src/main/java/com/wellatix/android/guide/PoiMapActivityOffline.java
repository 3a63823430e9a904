/*
 * Displays travel-guide points of interest on an offline osmdroid map, drawing tiles either from a
 * prepared tile set in app storage or from a Mapsforge map file on external storage. onCreate
 * reads the TravelItem from the intent and calls init, which builds the map at once and then hands
 * initPois and showPoiLocation back to the UI thread. initPois loads each content category into
 * its own PoiItemizedOverlay and fills the shared sorts, selectionMapping and _selections state.
 * The filter dialog edits _selections, and pressing OK runs initRefresh, which rebuilds the
 * overlays through initPoisRefresh using those selections. The overlay builders lock both the
 * activity and Monitor, so their edits to the overlay list never interleave.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.map.offmaps.BalloonItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.MapsforgeOSMTileSource;
import com.wellatix.android.guide.map.offmaps.PoiItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.RoutePathOverlay;
import com.wellatix.android.guide.map.offmaps.TileSourceOff;
import com.wellatix.android.guide.map.offmaps.TmMapView;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.RoutePathRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Shows all poi's with coordinates in a map
 */
public class PoiMapActivityOffline extends OpenStreetMapActivity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	/**
	 * Item ids handled directly in onOptionsItemSelected; any other id goes to MenuActionsHelper
	 * or the filter entry.
	 */
	private static final int MENU_MYLOCATION = 1;
	private static final int MENU_POILOCATION = 2;
	/**
	 * Set at the end of initMap and used by every later map call; onDestroy sets it to null, so no
	 * map method may run after destruction.
	 */
	private MapView aMapView;
	
	/**
	 * Created in initMap, switched on and off in onResume and onPause, and re-added first on every
	 * initRefresh so it survives the overlay clear.
	 */
	private MyLocationOverlay mMyLocation;
    /**
     * The last non-empty POI overlay built by initPois or initPoisRefresh; showPoiLocation and
     * zoomToAll centre on its items.
     */
    private PoiItemizedOverlay mPoiLocation;
    private ITileSource renderer_;
    View footerView;
    
    /**
     * True when the first type of the passed item is "single"; the filter then allows one category
     * at a time.
     */
    private boolean singleSelect=false;
    
	/**
	 * Lock shared by the route and POI overlay builders.
	 */
	private Object Monitor=new Object();
	private TravelItem mPoiContent;
	/**
	 * Filter labels, one per category whose content has an intro item; rebuilt only by
	 * loadAllWithLocation.
	 */
	private Vector<String> sorts;
	/**
	 * Entry k is the category index whose label is sorts.get(k); stays null when only the single
	 * passed item is shown, which makes initPois display everything.
	 */
	private Vector<Integer> selectionMapping;
	/**
	 * Tick state per sorts entry, in the same order; changed by the filter dialog and read by both
	 * overlay builders.
	 */
	boolean[] _selections;

    PathOverlay aPathOverlay;
    BitmapTileSourceBase aOffmapSource;
    
    private int singleChoiceChoosed;
    private MenuItem filter_menuItem;

	private double[] bounds = {1.694,104.241,1.032,103.429};
	/**
	 * Replaced by the values read in isOffmap when the offline tile set exists; minZoom is also
	 * the zoom that showPoint uses.
	 */
	private int maxZoom=17; //default
	private int minZoom=10;
	/**
	 * Read from the "show_filter" extra; makes the filter entry in the action bar visible.
	 */
	private boolean showFilter=false;
	
	@Override
	protected void onResume() 
	{
		Log.d("PoiMapActivityOffline","Offmap activity onResume");
		
		// Null only before initMap has run.
		if (mMyLocation!=null)
		{
			mMyLocation.enableMyLocation();
			mMyLocation.enableCompass();
		}
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.getTitle();
	}
	
	@Override
    protected void onDestroy()
    {
		
	    Log.d("PoiMapActivityOffline","Offmap activity onDestroy");
	    // The tile cache is cleared and the provider detached while aMapView is still set, before
	    // the overlays and the map reference are dropped.
	    aMapView.getTileProvider().clearTileCache();
	    Log.d("PoiMapActivityOffline","Offmap activity onDestroy - clearTileCache");
	    aMapView.getTileProvider().detach();
	    
	    if (aPathOverlay!=null)
	    {
	    	aPathOverlay.clearPath();
	    	aPathOverlay = null;
	    }
	    
	    aMapView.getOverlays().clear();
	    
	    if (aOffmapSource!=null)
	    {
	    	aOffmapSource = null;
	    }
	    
	    aMapView=null;
	    System.gc();
    	// Location updates and compass are switched off here as well as in onPause.
    	if (mMyLocation!=null)
		{
			mMyLocation.disableCompass();
			mMyLocation.disableMyLocation();
			mMyLocation.disableFollowLocation();
		}
		else
		{
			Log.d("TDG","mMyLocation is null");
		}
	    super.onDestroy();
    }
	
	@Override
	protected void onPause() 
	{
		// Stops GPS and compass updates while the activity is hidden; onResume turns both back on.
		if (mMyLocation!=null)
		{
			mMyLocation.disableMyLocation();
			mMyLocation.disableCompass();
			mMyLocation.disableFollowLocation();
		}
		else
		{
			Log.d("TOC","mMyLocation is null");
		}
		super.onPause();
	}
	
	/**
	 * Called when the activit is first created. *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d("PoiMapActivityOffline","Offmap activity onCreate");
		// Window features must be requested before setContentView, which init calls at the end of
		// this method, so both requests come first.
		if (getString(R.string.hide_title).equals("yes"))
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		final Intent intent = getIntent();
		final Bundle myBundle = intent.getExtras();
		
		// The extras must carry a TravelItem under "tlc.travelitem"; it decides whether one point
		// or whole content categories are shown.
		mPoiContent = (TravelItem) myBundle.get("tlc.travelitem");
		showFilter=myBundle.getBoolean("show_filter");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setTitle(R.string.m_desc_maps);
		// Each check guards the next, so a missing types array or a null first entry keeps
		// multi-select.
		if (mPoiContent.getTypes() != null && mPoiContent.getTypes().length > 0)
			if (mPoiContent.getTypes()[0] != null)
				if (mPoiContent.getTypes()[0].equals("single")) {
					singleSelect = true;
				}
		
        // Show the Up button in the action bar, when one exists.
        if (getActionBar() != null) {
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        }
		Log.d("PoiMapActivityOffline","Offmap activity onCreate-ende");
		init();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar, menu);
		if(showFilter){
		  // Kept so changeFilterIcon can swap this item's icon after a filter change.
		  filter_menuItem =  menu.findItem(R.id.menu_filter);
		  filter_menuItem.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case MENU_MYLOCATION:
			{
				showMyLocation();
				return true;
			}
			case MENU_POILOCATION:
			{
				showPoiLocation();
				return true;
			}
			default:
			{
				// Handle item selection
				if(MenuActionsHelper.onSelect(this, item))
					return true;
		    	
		    	// Reached only when MenuActionsHelper did not consume the item; after the dialog
		    	// opens, the superclass call below still runs.
		    	if(item.getItemId()==R.id.menu_filter){
		    		showFilterDialog();
		    	}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	void init()
	{
		Log.d("PoiMapActivityOffline","Offmap activity init-start");
		// The spinner stays on until the posted task has added the POIs.
		setProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.map_main_off);

		initMap();
		
		Log.d("PoiMapActivityOffline","Offmap activity init-start-thread");
		// The thread only hands a task back to the UI thread, so initPois and showPoiLocation run
		// on the main thread after the current callback returns, letting the layout and spinner
		// appear before the POIs load.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PoiMapActivityOffline.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initPois();
				        showPoiLocation();
            		setProgressBarIndeterminateVisibility(false);
					}
				});

			}
		}, "Loading and calculate").start();
		Log.d("PoiMapActivityOffline","Offmap activity init-ende");
	}

	void initRefresh()
	{
		// Open balloons belong to overlays about to be removed, so they are hidden first.
		for(Overlay o : aMapView.getOverlays())
			if(o instanceof BalloonItemizedOverlay){
				((BalloonItemizedOverlay)o).hideBalloon();
			}

		// Clearing drops every overlay, including any route; only the location overlay is put back
		// before initPoisRefresh adds the POI overlays.
		aMapView.getOverlays().clear();
		aMapView.getOverlays().add(mMyLocation);
		// The icon reflects the selections the dialog has just changed.
		changeFilterIcon(this, footerView);
		setProgressBarIndeterminateVisibility(true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								PoiMapActivityOffline.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initPoisRefresh();
							        	setProgressBarIndeterminateVisibility(false);
									}
								});
							}
						}, "Loading and calculate").start();
	}

    /** 
     * Initialize the footer view.
     */
	void initFooter()
	{
        ViewStub stub = (ViewStub)findViewById(R.id.footer_stub);
        View footer;
        // if content exists, show filter stuff
		if(mPoiContent.getContents()!=null){
            Integer contentResId=SearchItems.getResourceIdentifier(getResources(),mPoiContent.getContents()[0],getPackageName());
            Log.d("dsf", "fsda"+mPoiContent.getContents().length);
        	// When the first content's identifier comes back 0, or there are two or fewer
        	// contents, the plain text footer is used; three contents with a resolvable first one
        	// get the filter footer with its button.
        	if(contentResId ==0||mPoiContent.getContents().length<=2) // singular
	        {
	        	stub.setLayoutResource(R.layout.footer_text);
	            footer = stub.inflate();
	        }
	        else
	        {
	        	stub.setLayoutResource(R.layout.footer_map_filter);
	        	footer = stub.inflate();
		        initFilter(this,footer);
	        }
		}
		else
		{
        	stub.setLayoutResource(R.layout.footer_text);
            footer = stub.inflate();
		}
		((TextView)footer.findViewById(R.id.footer_text)).setText(getTitle());
        FooterHelper.adaptHome(this, footer);
        // Kept so initRefresh can pass it on to changeFilterIcon; the footer text above shows the
        // activity title.
        footerView = footer;
	}
	
	synchronized void initRoute()
	{
		synchronized (Monitor) {

	        String[] temp = null;
	        temp = RoutePathRepository.getFullRoute(getResources());
			List<GeoPoint> pointPathList = new ArrayList<GeoPoint>(10);
			// Stored in aPathOverlay so initRouteRefresh can add the same path again and onDestroy
			// can clear it.
			aPathOverlay = new RoutePathOverlay(getResources().getColor(R.color.path_color),this);
			for(int cc=0;cc < temp.length;++cc)
			{
				String[] currentLoc = temp[cc].split(",");
				// Each route entry is "lat,lng" in degrees, turned into truncated microdegrees;
				// "1.5,103.25" gives 1500000 and 103250000.
				int lat = (int) (new Double(currentLoc[0]) * 1E6);
				int lng = (int) (new Double(currentLoc[1]) * 1E6);
				GeoPoint poo = new GeoPoint(lat,lng);
				pointPathList.add(poo);
				aPathOverlay.addPoint(poo);
	        }
		    aMapView.getOverlays().add(aPathOverlay);
		}
	}

	synchronized void initRouteRefresh()
	{
		synchronized (Monitor) {
			// Reuses the overlay built by initRoute, which must have run first.
			aMapView.getOverlays().add(aPathOverlay);
		}
	}
    /**
     * Create the map view and initialize it.
     */
	void initMap()
	{
        LinearLayout mapLayout=(LinearLayout)findViewById(R.id.map_layout);
        TmMapView mapView = new TmMapView(this, this.getClass().getName());
        
        String xmlS=TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE)+"/offmaps_tiles.tlc";
        File xmlF=new File(getFilesDir(), xmlS);
        // The presence of the tile index under the content-code folder selects the prepared tile
        // set; isOffmap then overwrites minZoom and maxZoom from the "isOffmap" content before
        // they are copied below.
        if (xmlF.exists())
        {
        	// reads the zoom levels of the offline tiles
            isOffmap();
        	int minZoom=this.minZoom;
        	int maxZoom=this.maxZoom;
        	// 256-pixel tiles with a .png ending, limited to the range just read, so the view
        	// cannot zoom past the prepared levels.
        	aOffmapSource = new TileSourceOff("Mapnik", ResourceProxy.string.mapnik, minZoom, maxZoom, 256, ".png");
            mapView.setTileSource(aOffmapSource );
            mapView.setCustomZoomLevels(minZoom, maxZoom);
        }
        else
        {
            // Path is external storage, then map_dir, then android_map_ plus the content code and
            // ".map"; exists() is only logged, and the path is set either way.
            File mapFile=new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.map_dir) + "/" + "android_map_" + TravelContentRepository.getCode(this) + ".map");
            Log.d("PoiMapActivityOffline","Offline: mapFile "+mapFile.getAbsolutePath()+", "+mapFile.exists());
            TTG_App.loadProp(this, TTG_App.PROP_OFFMAP_TEXTSIZE);
            
            ITileSource renderer = new MapsforgeOSMTileSource("Wellatix-Mapsforge");
            MapsforgeOSMTileSource mType = (MapsforgeOSMTileSource) renderer;
            mType.setMapFile(mapFile.getAbsolutePath());
    		mapView.setTileSource(renderer);
        }
		
		
		ImageView imgOnlineMap = (ImageView) findViewById(R.id.btn_online_map);
		imgOnlineMap.setVisibility(View.GONE);
    	mapView.setBuiltInZoomControls(true);
    	// Starting zoom only; showPoiLocation later recentres at minZoom.
    	mapView.getController().setZoom(12);
    	mapView.setMultiTouchControls(true);

        // Added before any POI overlay, so it sits first in the overlay list.
        mMyLocation = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(mMyLocation);
        mMyLocation.enableMyLocation();
        mMyLocation.enableCompass();
        aMapView = mapView;
		mapLayout.addView(mapView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
	}

	/** 
     * Loads all pois with coordinates and create overlays for each category.
     * pois with singular id's are displayed same as plural.
     */
    synchronized void initPois()
    {
		synchronized (Monitor) {
			// Default marker, used when no pin resource is found and for the balloon offset.
			Drawable drawable = getResources().getDrawable(R.drawable.marker);
			drawable.setDither(true);

			drawable.setAlpha(200);

			// One list per content category, so index i matches contents[i] and the category
			// indices stored in selectionMapping.
			List[] sortedItems = loadAllWithLocation(getResources());

			

			for (int i = 0; i < sortedItems.length; i++) {
				// A category is drawn when it is the only single item, when no filter state
				// exists, when it has no filter label, or when its label is ticked; with
				// selectionMapping [0,2], category 1 is always drawn and category 2 follows
				// _selections[1].
				if(sortedItems.length==1 && sortedItems[0].size()==1 ||
						selectionMapping == null ||
						selectionMapping.indexOf(new Integer(i))==-1 ||
						_selections[selectionMapping.indexOf(new Integer(i))]) {

					int pinId = 0;
					// The pin comes from the first item: its icon name, that name without "_" plus
					// the language, "pinn_" plus its source file, the same without the language
					// suffix, and finally "marker"; icon "pinn_hotels_de" under language "de"
					// falls back to "pinn_hotels".
					if(sortedItems[i].size() > 0) {
						if (((TravelItem) sortedItems[i].get(0)).getIcon() != null) {
							pinId = getApplicationContext().getResources().getIdentifier(((TravelItem) sortedItems[i].get(0)).getIcon(), "drawable", getPackageName());
							if (pinId == 0) {
								String language = Locale.getDefault().getLanguage();
								pinId = getApplicationContext().getResources().getIdentifier(((TravelItem) sortedItems[i].get(0)).getIcon().replace("_" + language, ""), "drawable", getPackageName());
							}
							if (pinId == 0) {

								if ((sortedItems[i] != null) && (sortedItems[i].get(0) != null) && (((TravelItem) sortedItems[i].get(0)).getSourceFile() != null)) {// pinn_contents_slug
									pinId = getApplicationContext().getResources().getIdentifier("pinn_" + ((TravelItem) sortedItems[i].get(0)).getSourceFile(), "drawable", getPackageName());
								}
							}
							if (pinId == 0 && ((TravelItem) sortedItems[i].get(0)).getSourceFile() != null) {
								String language = Locale.getDefault().getLanguage();
								pinId = getApplicationContext().getResources().getIdentifier("pinn_" + ((TravelItem) sortedItems[i].get(0)).getSourceFile().replace("_" + language, ""), "drawable", getPackageName());
							}
						}
					}

					if (pinId == 0)
						pinId = getApplicationContext().getResources().getIdentifier("marker", "drawable", getPackageName());

					PoiItemizedOverlay itemizedoverlay;
					if (pinId != 0) {
						Drawable pinDrawable = getApplicationContext().getResources().getDrawable(pinId);
						pinDrawable.setDither(true);

						pinDrawable.setAlpha(200);

						itemizedoverlay = new PoiItemizedOverlay(this, pinDrawable, aMapView, sortedItems[i], mResourceProxy);
					} else {
						itemizedoverlay = new PoiItemizedOverlay(this, drawable, aMapView, sortedItems[i], mResourceProxy);
					}

					// Balloons are offset by the default marker's bounds height for every
					// category, whatever pin is drawn.
					itemizedoverlay.setBalloonBottomOffset(drawable.getBounds().height());
					// Only non-empty overlays become the centring target, so mPoiLocation ends as
					// the last non-empty category.
					if (itemizedoverlay.size() > 0) {
						mPoiLocation = itemizedoverlay;
					}
					aMapView.getOverlays().add(itemizedoverlay);
				}
			}
		}
	}
    
    synchronized void initPoisRefresh()
    {
		synchronized (Monitor) {
			Drawable drawable = getResources().getDrawable(R.drawable.marker);
			drawable.setDither(true);

			drawable.setAlpha(200);

			List[] sortedItems = loadAllWithLocationRefresh(getResources());



			for (int i = 0; i < sortedItems.length; i++) {
				// Requires selectionMapping and _selections from an earlier loadAllWithLocation,
				// because the refresh loader does not rebuild them.
				if(selectionMapping.indexOf(new Integer(i))==-1 ||
						_selections[selectionMapping.indexOf(new Integer(i))]) {

					int pinId = 0;

					if(sortedItems[i].size() > 0) {
						// Same pin lookup order as initPois; every item here had its icon set by
						// loadAllWithLocationRefresh.
						pinId = getApplicationContext().getResources().getIdentifier(((TravelItem) sortedItems[i].get(0)).getIcon(), "drawable", getPackageName());
						if (pinId == 0) {
							String language = Locale.getDefault().getLanguage();
							pinId = getApplicationContext().getResources().getIdentifier(((TravelItem) sortedItems[i].get(0)).getIcon().replace("_" + language, ""), "drawable", getPackageName());
						}
						if (pinId == 0) {

							if ((sortedItems[i] != null) && (sortedItems[i].get(0) != null) && (((TravelItem) sortedItems[i].get(0)).getSourceFile() != null)) {// pinn_contents_slug
								pinId = getApplicationContext().getResources().getIdentifier("pinn_" + ((TravelItem) sortedItems[i].get(0)).getSourceFile(), "drawable", getPackageName());
							}
						}
						if (pinId == 0 && ((TravelItem) sortedItems[i].get(0)).getSourceFile() != null) {
							String language = Locale.getDefault().getLanguage();
							pinId = getApplicationContext().getResources().getIdentifier("pinn_" + ((TravelItem) sortedItems[i].get(0)).getSourceFile().replace("_" + language, ""), "drawable", getPackageName());
						}
					}

					if (pinId == 0)
						pinId = getApplicationContext().getResources().getIdentifier("marker", "drawable", getPackageName());

					PoiItemizedOverlay itemizedoverlay;
					if (pinId != 0) {
						Drawable pinDrawable = getApplicationContext().getResources().getDrawable(pinId);
						pinDrawable.setDither(true);

						pinDrawable.setAlpha(200);

						itemizedoverlay = new PoiItemizedOverlay(this, pinDrawable, aMapView, sortedItems[i], mResourceProxy);
					} else {
						itemizedoverlay = new PoiItemizedOverlay(this, drawable, aMapView, sortedItems[i], mResourceProxy);
					}

					itemizedoverlay.setBalloonBottomOffset(drawable.getBounds().height());
					if (itemizedoverlay.size() > 0) {
						mPoiLocation = itemizedoverlay;
					}
					aMapView.getOverlays().add(itemizedoverlay);
				}
			}
		}
	}

    void showMyLocation()
    {
        // Does nothing until the location overlay has a fix.
        GeoPoint loc = mMyLocation.getMyLocation();
        if(loc!=null)
        	showPoint(loc);
    }

    synchronized void showPoiLocation()
    {
        // Centres on the first point of mPoiLocation; when no POI overlay has items, it falls back
        // to the first item of the raw lage resource.
        if (mPoiLocation!=null && mPoiLocation.size()!=0 && mPoiLocation.getItem(0).getPoint()!=null){
            OverlayItem currentItem= mPoiLocation.getItem(0);
            if (currentItem!=null){
                GeoPoint loc = currentItem.getPoint();
                if(loc!=null)
                    showPoint(loc);
            }
        }
        else{
        	Log.d("showPoiLocation","showPoiLocation mPoiLocation is empty, use lage");

            //  lage
            TravelContent content=null;
            try{
                content=TravelContentRepository.readContent(this.getResources() , R.raw.lage, null);
                TravelItem ti=content.getTravelItems().get(0);//take first item
                // Degrees become truncated microdegrees, e.g. 1.5 gives 1500000.
                GeoPoint gp=new GeoPoint((int)(ti.getLatitude()*1E6),(int)(ti.getLongitude()*1E6));
                showPoint(gp);
            }
            catch(Exception e){
	            // A failed read of lage only prints the trace, and the map stays where it was.
	            e.printStackTrace();
	        }
        }
    }

    void zoomToAll(){
        // Requires mPoiLocation to be set; minZoom is passed as the zoom bound.
        mPoiLocation.zoomToAll(minZoom);
    }

    void showPoint(GeoPoint loc)
    {
		Log.d("OfflineMaps","Offmaps navigate to: "+loc.getLatitudeE6()+" "+loc.getLongitudeE6());
        aMapView.getController().setCenter(loc);
        // Always zooms to minZoom, the widest level of the offline range, not the starting 12.
        aMapView.getController().setZoom(minZoom);
    }

    /**
     * load all travel items
     */
	@SuppressWarnings("unchecked")
	private synchronized List<TravelItem>[] loadAllWithLocation(Resources res)
    {
		// Content mode needs the first content name to resolve to a resource; otherwise the passed
		// item itself is the only candidate.
		Integer resId=0;
        try
        {
        	if(mPoiContent.getContents()!=null)
            resId=SearchItems.getResourceIdentifier(getResources(),mPoiContent.getContents()[0],getPackageName());
        	if(resId !=0 && mPoiContent.getContents()!=null)
            {
            	String contents[]= mPoiContent.getContents();
                List<TravelItem> returnItems[] = new List[contents.length];
                // get a list of sorts
                sorts=new Vector<String>();
                // Filter state is rebuilt on every full load, replacing any earlier selections.
                selectionMapping=new Vector<Integer>();
	            for(int contentsC=0; contentsC<contents.length; contentsC++)
                {
            		String cat = contents[contentsC];
            		// Each category gets a list even when its resource is missing, so indices stay
            		// aligned with contents.
            		returnItems[contentsC] = Collections.synchronizedList(new ArrayList<TravelItem>());
	                Integer id=SearchItems.getResourceIdentifier(res,cat,getPackageName());
	                if(id !=0)
	                {
	                    // The content file name is the lowercased category plus ".tlc".
	                    TravelContent content = TravelContentRepository.readContent(getApplicationContext() , cat.toLowerCase()+".tlc", null);
	                    List<TravelItem> allItems = Collections.synchronizedList(content.getTravelItems());
	                    TravelItem intro=content.getIntroItem();
	                    if(intro!=null)
	                    {
	                    	// The label is the intro's first type, else its headline; the category
	                    	// index is mapped whenever a label was added.
	                    	if(intro.getTypes()!=null && intro.getTypes().length>0)
	                    		sorts.add(intro.getTypes()[0]);
	                    	else if(intro.getHeadline()!=null)
	                    		sorts.add(intro.getHeadline());
	                    	if(sorts.size()>selectionMapping.size())
	                    		selectionMapping.add(contentsC);
	                    }
	                    for (TravelItem item : allItems) {
	                        if (item.hasLocation()) {
	                            // Every located item's icon becomes "pinn_" plus the category,
	                            // which initPois tries first for the pin.
	                            item.setIcon("pinn_"+cat);
	                            returnItems[contentsC].add(item);
	                        }
	                    }
	                }
                }
                // Multi-select ticks every label; single-select ticks only the first, so three
                // labels give [true, false, false].
                _selections=new boolean[sorts.size()];
                for(int select_c=0;select_c<_selections.length;select_c++)
                	if(!singleSelect)
                	_selections[select_c]=true;
                	else if(select_c==0)
                		_selections[select_c]=true;
                	else
                		_selections[select_c]=false;
                return returnItems;
            }
        	else
        	{
	        	// Single-item mode returns one list holding the passed item if it has a location,
	        	// its icon prefixed with "pinn_"; without a location it falls through to the empty
	        	// list below.
	        	List<TravelItem>[] returnItems = new ArrayList[1];
	        	returnItems[0]=new ArrayList<TravelItem>();
	        	if (mPoiContent.hasLocation())
	        	{
	        		mPoiContent.setIcon("pinn_"+mPoiContent.getIcon());
	        		returnItems[0].add(mPoiContent);
	        		return returnItems;
	        	}
        	}
        }
        catch (Exception e)
        {
            // Any failure while reading yields a single empty list, so callers draw nothing
            // instead of failing.
            Log.e(getClass().getName(),"failed to load around resources",e);
            List<TravelItem>[] returnItems = new ArrayList[1];
            returnItems[0]=new ArrayList<TravelItem>();
            return returnItems;
        }

        List<TravelItem>[] returnItems = new ArrayList[1];
        returnItems[0]=new ArrayList<TravelItem>();
        return returnItems;
    }

    /**
     * load all travel items again, keeping the existing filter sorts
     */
	@SuppressWarnings("unchecked")
	private synchronized List<TravelItem>[] loadAllWithLocationRefresh(Resources res) {

		try
        {
			// Same loading as loadAllWithLocation, but sorts, selectionMapping and _selections are
			// left alone, so the user's filter choice survives; the first content is not checked
			// against resources here.
			if(mPoiContent.getContents()!=null){
            	String contents[]= mPoiContent.getContents();
                List<TravelItem> returnItems[] = new List[contents.length];
	            for(int contentsC=0; contentsC<contents.length; contentsC++)
                {
            		String cat = contents[contentsC];
            		returnItems[contentsC] = Collections.synchronizedList(new ArrayList<TravelItem>());
	                Integer id=SearchItems.getResourceIdentifier(res,cat,getPackageName());
	                if(id !=0){
	                    TravelContent content = TravelContentRepository.readContent(getApplicationContext() , cat.toLowerCase()+".tlc", null);
	                    List<TravelItem> allItems = Collections.synchronizedList(content.getTravelItems());
	                    for (TravelItem item : allItems) {
	                        if (item.hasLocation()) {
	                            item.setIcon("pinn_"+cat);
	                            returnItems[contentsC].add(item);
	                        }
	                    }
	                }
                }
                return returnItems;
            }
        	else{
	        	List<TravelItem>[] returnItems = new ArrayList[1];
	        	returnItems[0]=new ArrayList<TravelItem>();
	        	if (mPoiContent.hasLocation())
	        	{
	        		mPoiContent.setIcon("pinn_"+mPoiContent.getIcon());
	        		returnItems[0].add(mPoiContent);
	        		return returnItems;
	        	}
        	}
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(),"failed to load around resources",e);
            List<TravelItem>[] returnItems = new ArrayList[1];
            returnItems[0]=new ArrayList<TravelItem>();
            return returnItems;
        }

        List<TravelItem>[] returnItems = new ArrayList[1];
        returnItems[0]=new ArrayList<TravelItem>();
        return returnItems;
    }

    boolean isMyLocationAvailable()
    {
        return mMyLocation != null && mMyLocation.getMyLocation() != null;
    }

	@Override
	public void onClick(View view) {
		// The same dialog as showFilterDialog, opened from the footer filter button.
		AlertDialog.Builder ab=new AlertDialog.Builder(this)
		.setTitle(getString(R.string.filter));
		// Labels in sorts order, so dialog row k matches _selections[k].
		String[] sortArray = sorts.toArray(new String[0]);
		int choosedArray=0;
		if(singleSelect){
			// Preselects the first ticked entry, or row 0 if none is ticked.
			for(int select_c=0;select_c<_selections.length;select_c++)
                if(_selections[select_c]){
                	choosedArray=select_c;
                	break;
                }
			ab.setSingleChoiceItems(sortArray,choosedArray , this);
		}else{
			// _selections is passed as the checked state, and the OK handler rebuilds the overlays
			// from that array.
			ab.setMultiChoiceItems(sortArray, _selections, this);
		}
		// OK reports which == -1 through onClick(DialogInterface, int), which starts the refresh.
		ab.setPositiveButton("OK", this);
		ab.create().show();
	}

	/**
	 * call filterdialog, adapt onClick of listener for filter and fill footer view
	 */
	private void initFilter(Activity context, View footerview)
	{
		View fl=footerview.findViewById(R.id.button_filter);
		fl.setVisibility(View.VISIBLE);
		ImageButton btn = (ImageButton)footerview.findViewById(R.id.button_filter);
		int identi;
		// Single-select starts with only one category ticked, so it shows filter_on from the
		// beginning; multi-select starts all ticked and shows filter_off.
		if(singleSelect)
			identi=getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
		else identi=getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
		Log.d("Identifier"," "+identi);
		btn.setImageDrawable(getApplicationContext().getResources().getDrawable(identi));
		btn.setOnClickListener(this);
		fl.setOnClickListener(this);
	}


	private void changeFilterIcon(Activity context, View footerview)
	{
		boolean change=false;
		int identi = 0;
		// Any unticked category counts as an active filter; [true, false, true] gives filter_on,
		// and all true gives filter_off.
		for(int contentsC=0; contentsC<_selections.length; contentsC++) {
			if (!_selections[contentsC]) {
				change = true;
				break;
			}
		}

			if(change) {
				identi=getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
				Log.d("Identifier"," "+identi);
			}
			else
				identi=getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
			// Requires filter_menuItem, which is set only when show_filter was true.
			filter_menuItem.setIcon(getApplicationContext().getResources().getDrawable(identi));
	}

	@Override
	public void onClick(DialogInterface di, int which) 
	{
		Log.d("which"," "+which);
		// Picking a single-choice row reports its index, 0 or more; the OK button reports
		// DialogInterface.BUTTON_POSITIVE, which is -1.
		if(which!=-1){
			// a single choice item was picked: select only that one
			singleChoiceChoosed=which;
			// Clearing and then setting keeps exactly one tick; the overlays are not redrawn until
			// OK.
			for(int i=0;i<_selections.length;i++)
				_selections[i]=false;
			_selections[singleChoiceChoosed]=true;
			return;
		}

		// Only OK reaches here, rebuilding the overlays with the current ticks.
		initRefresh();
	}

	void checkFiles()
	{
		
		File checkxmlFile = new File("/sdcard/osmdroid/"+"sing_test.sqlite"); // check if file exists
		if (checkxmlFile.exists()){
			Log.e("checkFiles","checkFiles sing_test.sqlite exists");
		}
		else{
			Log.e("checkFiles","checkFiles sing_test.sqlite NOT exists");
		}   
	}

	private boolean isOffmap()
	{
        try {
			// Reads the "isOffmap" content; a null or empty item list means no zoom settings and a
			// false result.
			TravelContent contents = TravelContentRepository.readContent(this,"isOffmap");
			if(contents==null || contents.getTravelItems()==null || contents.getTravelItems().size()==0)
				return false;
			// Item 0 is the default, and items 1 and 2 replace it when they carry a type, so the
			// last typed one of the first three wins.
			TravelItem mapItem=contents.getTravelItems().get(0); 
			if(contents.getTravelItems().size()>1)
				if(contents.getTravelItems().get(1).getType() != null)
					mapItem=contents.getTravelItems().get(1);
			if(contents.getTravelItems().size()>2)
				if(contents.getTravelItems().get(2).getType() != null)
					mapItem=contents.getTravelItems().get(2);
			if(mapItem!=null)
			{
				// Contact data holds "min#max", so "10#17" gives minZoom 10 and maxZoom 17; a
				// non-numeric or missing part throws, leaves any field not yet parsed unchanged
				// and returns false.
				String items[]=mapItem.getContactData().split("#");
				minZoom=Integer.parseInt(items[0]); 
		    	maxZoom=Integer.parseInt(items[1]);
		    	Log.d("PoiMapActivityOffline","Offmap ZoomLevels: "+minZoom+"-"+maxZoom);
			}else
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
			
			// Returns true even when only the error toast was shown.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * The online and offline buttons both open OfflineSettingsActivity.
	 */
	public void onOnlineClick(View v) 
	{
		startActivity(new Intent(this, OfflineSettingsActivity.class));
	}
	public void onOfflineClick(View v) 
	{
		startActivity(new Intent(this, OfflineSettingsActivity.class));
	}
	public void onCenterClick(View v) 
	{
		// Recentres on the first POI, or on the lage fallback when there is none.
		showPoiLocation();
	}
	
	public void showFilterDialog()
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(this)
		.setTitle(getString(R.string.filter));
		// Labels in sorts order, so dialog row k matches _selections[k]; single-select preselects
		// the first ticked row.
		String[] sortArray = sorts.toArray(new String[0]);
		int choosedArray=0;
		if(singleSelect){
			for(int select_c=0;select_c<_selections.length;select_c++)
                if(_selections[select_c]){
                	choosedArray=select_c;
                	break;
                }
			ab.setSingleChoiceItems(sortArray,choosedArray , this);
		}
		else{
			ab.setMultiChoiceItems(sortArray, _selections, this);
		}
		ab.setPositiveButton("OK", this);
		ab.create().show();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

    }
}
