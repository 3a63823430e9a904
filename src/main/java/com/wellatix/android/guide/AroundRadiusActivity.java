/*
 * Shows a list of nearby travel items drawn from the content files named by the item passed in the
 * intent, with a user filter by source and an optional distance radius. onCreate calls init, which
 * loads the items on a worker thread and then, back on the UI thread, sets up location, trims the
 * list and binds it. The filter dialog toggles entries in filterSet and stores a radius position;
 * its button calls initRefresh, which reloads through the filtering loader and repeats the same
 * location and list steps. filter_names, selectionMapping and filterSet are built together once
 * and read by the refresh loader, the map footer and the filter icon.
 */
package com.wellatix.android.guide;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.AdAdapterForAbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.DialogFilterAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AroundRadiusActivity extends ImageActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	/**
	 * Cleared when max_show_Around does not parse as an integer; it then disables both the count
	 * limit and the radius cut in initLocation.
	 */
	public boolean showNotAll = true;
	/**
	 * Largest number of list entries kept after location init, parsed from max_show_Around; it
	 * stays 0 when parsing fails.
	 */
	public int toShow;
	/**
	 * Title captured in onCreate and put back in onResume once the adapter exists.
	 */
	private String mTitle = null;
	private boolean singleSelect = false;
	
	private AbstractLocationAwareAdapter mListAdapter;
	protected AdAdapterForAbstractLocationAwareAdapter mListAdapterAd;

	/**
	 * Items from the last load; replaced on each load or refresh.
	 */
	private List<TravelItem> mAllItems;
	/**
	 * Intent item whose getContents() entries name the files to read; both loaders dereference it,
	 * so the intent must carry it.
	 */
	private TravelItem mAround;
	private static final int MENU_SEARCH = 1;
	private static final int MENU_LOCATION_CONFIG = 2;
	private MenuItem filter_menuItem;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no Title if set in strings.xml
		if(getString(R.string.hide_title).equals("yes"))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("PoiMapActivityOffline","Offmap activity onCreate");
		// getExtras() must be non-null here, so this activity must be started with the
		// "tlc.travelitem" extra.
		mAround = (TravelItem) getIntent().getExtras().get("tlc.travelitem");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setTitle(R.string.m_desc_around);
		mTitle = getTitle().toString();
		
		try{
			// If the string is not an integer, toShow stays 0 and showNotAll becomes false, so the
			// list is shown untrimmed.
			toShow=Integer.parseInt(getString(R.string.max_show_Around));
		}catch(Exception ex){
			showNotAll=false;
		}
		Log.d("AroundActivity", "NearMe AroundActivity toShow "+toShow);
		if(getActionBar()!=null){
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);}
		
	    // Asks only when neither fine nor coarse access is held; init runs right away either way,
	    // without waiting for the answer.
	    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestLocationPermissionCode);
	    }
		init();
	}
    
    /**
     * Request code passed with the permission request; it is assigned when the instance is built,
     * before onCreate reads it.
     */
    private int requestLocationPermissionCode = 465;
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
    	getMenuInflater().inflate(R.menu.actionbar, menu); 
    	// Shows the map and filter actions; the filter item is kept so changeFilterIcon can swap
    	// its icon later.
    	menu.findItem(R.id.action_bar_map).setVisible(true);
    	filter_menuItem= menu.findItem(R.id.menu_filter);
    	filter_menuItem.setVisible(true);
		return true;
	}
   
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MenuActionsHelper.onSelect(this, item))
			return true;
		// After MenuActionsHelper declines, the map and filter actions run here and the call still
		// reaches super.
		if(item.getItemId()==R.id.action_bar_map){
			//User clicked map
			FooterHelper.showNearMeMap(this, mAround, mListAdapter, !showNotAll, filterSet, selectionMapping);
		}else if(item.getItemId()==R.id.menu_filter){
			showFilterDialog();
		}
		return super.onOptionsItemSelected(item);
	} 

    @Override
    protected void onPause() {
        super.onPause();
        // mListAdapter is assigned on the loader thread, so it can still be null here; posting
        // defers the call until after the lifecycle callback returns.
        if (mListAdapter != null)
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.disableLocationUpdates();
                }
            });
    }

    @Override
    protected void onResume() {
    	Log.d("PoiMapActivityOffline","Offmap activity onResume");
        super.onResume();
        // On the first resume the loader may not have finished, so updates are not enabled here
        // then.
        if (mListAdapter != null) {
        	setTitle(mTitle);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.enableLocationUpdates();
                }
            });
        }
    }
    
	/**
	 * Returns true only when the "isOffmap" content exists with a non-empty item list; a read
	 * failure gives false.
	 */
	private static boolean isOffmap(Context ctx) {
		try {
			TravelContent content = TravelContentRepository.readContent(ctx, "isOffmap");
			if (content != null && content.getTravelItems()!=null && content.getTravelItems().size()!=0) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

    
	/* 
	 * menu screen 2 with filterable titles
	 */
    private Vector<String> filter_names;
	private Vector<Integer> selectionMapping;
	private boolean filterSet[];
	/**
	 * Position in the radius spinner; 0 means no radius cut, any other value indexes
	 * dialog_radius_array_value.
	 */
	private int mManuellRadiusPosition=0;

	@Override
	public void onStart(){
		super.onStart();
		String template = mTitle;
    }
    

	
    /**
     * Layout and footer must exist before the worker starts; initLocation and initList run only
     * after initAdapter has created mListAdapter.
     */
    void init(){
    	setContentView(R.layout.main);
    	setProgressBarIndeterminateVisibility(true);
		initFooter();
		new Thread(new Runnable() {
			public void run() {	
					initAdapter();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							initLocation();
							initList();
							setProgressBarIndeterminateVisibility(false);
						}
						
					});
			}
			},"Loading and calculate").start();
		
	 	
    }
    
	private View footerView;
     
    /**
     * Passes the current filter arrays and list adapter, so it must run after those are built.
     */
    void initMapForFooter() {
    	FooterHelper.initNearMeMap(this, footerView, mAround, mListAdapter, !showNotAll, filterSet, selectionMapping);
    }
    
    /**
     * The footer starts hidden (GONE); its filter button opens the same dialog as the menu through
     * onClick(View).
     */
    void initFooter() {
    	ViewStub viewStub = (ViewStub)findViewById(R.id.footer_stub);
    	viewStub.setLayoutResource(R.layout.footer_near_me);
    	View view = viewStub.inflate();
    	initFilter(this, view);
    	footerView = view;
    	TextView dt = (TextView)view.findViewById(R.id.footer_text);
    	dt.setText(R.string.m_desc_around);
    	FooterHelper.adaptNearMeMap(this, view);
    	view.setVisibility(View.GONE);
    }
    

    /**
     * First load: it also builds the filter arrays, so it must precede any filter dialog or
     * refresh.
     */
    void initAdapter(){
		mAllItems = new ArrayList<TravelItem>();
		try {
			mAllItems = loadAllWithLocation(getResources());
		} catch (Exception e) {
			Log.e(AroundRadiusActivity.class.getName(), "failed to init tlc list adapter", e);
		}
		// Both adapters get this activity as callback; the ad adapter wraps the list adapter and
		// initList binds it in preference.
		mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, mAllItems, this , "  ");
		mListAdapter.setCallback(this);
		mListAdapter.setSortByDistance(true);
		
		mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(this, 0, null, mListAdapter);
		mListAdapterAd.setCallback(this);
    }
    
    /**
     * Same as initAdapter but loads through loadAllWithLocationRefresh, which honours filterSet
     * and leaves the filter arrays untouched so the user's choices persist.
     */
    void initAdapterRefresh(){
    	mAllItems = new ArrayList<TravelItem>();
    	try {
    		mAllItems = loadAllWithLocationRefresh(getResources());
    	} catch (Exception e) {
    		Log.e(AroundRadiusActivity.class.getName(), "failed to init tlc list adapter", e);
    	}
    	mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, mAllItems, this , "  ");
    	mListAdapter.setCallback(this);
    	mListAdapter.setSortByDistance(true);
    	
    	mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(this, 0, null, mListAdapter);
    	mListAdapterAd.setCallback(this);
    }
    
    
    private List<TravelItem> loadAllWithLocationRefresh(Resources resources) {
		List<TravelItem> items = new ArrayList<TravelItem>();
		try {
			
			// Each entry has the form name%key.ext; for "Parks%north.x", tmp is "Parks" and key is
			// "north", and the file read is "parks.tlc".
			String[] arounds = mAround.getContents();
			for (int i = 0; i < arounds.length; i++) {
				// Entries that got no filter label (index -1 in selectionMapping) are always
				// loaded; others only when their checkbox is on.
				if(selectionMapping.indexOf(i)==-1 || filterSet[selectionMapping.indexOf(i)]){
					String tmp = arounds[i];
					tmp = arounds[i].substring(0,tmp.indexOf("%"));
					String key = arounds[i].substring(arounds[i].indexOf("%")+1,arounds[i].lastIndexOf("."));
					int sources = SearchItems.getResourceIdentifier(resources, tmp, getPackageName());
					// A name with no matching resource identifier yields 0 and is skipped.
					if (sources != 0) {
						TravelContent resourceItems = TravelContentRepository.readContent(getApplicationContext(), tmp.toLowerCase() + ".tlc",key);
						
						if(resourceItems.getTravelItems()!=null){
							for (TravelItem item : resourceItems.getTravelItems()) {
								// Only items flagged as "around" are kept, each tagged with its
								// source name.
								if (item.isAround()) {
									item.setFromForPinn(tmp);
									items.add(item);
								}
							}
						}
					}
				}
			}
		} catch (Exception x) {
			Log.e(getClass().getName(), "failed to load around resources", x);
		}
		return items;
	}
		
    /**
     * Must run on the UI thread after initAdapter; init(locmgr) comes first so the adapter holds
     * its location-based entries before trimming.
     */
    void initLocation(){
		LocationManager locmgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);		
		mListAdapter.init(locmgr);

		if(showNotAll){
			// Removes from the end until toShow remain, e.g. 35 entries with toShow 20 drop the
			// last 15; with distance sorting on, the end holds the farthest items.
			while (mListAdapter.getCount() > toShow) {
				mListAdapter.remove(mListAdapter.getItem(mListAdapter.getCount()-1));
			}
			// The radius cut only happens inside the showNotAll branch.
			if(mManuellRadiusPosition!=0){
				int rad=getResources().getIntArray(R.array.dialog_radius_array_value)[mManuellRadiusPosition];
				// Drops trailing items until the last one lies within rad metres or the list is
				// empty, which only works if distances ascend toward the end.
				while (mListAdapter.getCount() > 0) {
					if(mListAdapter.getItem(mListAdapter.getCount()-1).getDistanceInMetre()<=rad){
						break;
					}else{
						Log.d("Radius", "Radius remove "+mListAdapter.getItem(mListAdapter.getCount()-1).getHeadline()+" "+rad+"<"+mListAdapter.getItem(mListAdapter.getCount()-1).getDistanceInMetre());
						mListAdapter.remove(mListAdapter.getItem(mListAdapter.getCount()-1));
					}
				}
			}
		}
    }
    
    
    void initList(){
		ListView listView = getListView();
		// mListAdapterAd is always set by both adapter builders, so the plain adapter is bound
		// only if that changes.
		if (mListAdapterAd != null){
			listView.setAdapter(mListAdapterAd);
		} else {
			listView.setAdapter(mListAdapter);
		}
		listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
        
        initMapForFooter();
        // An empty result hides the spinner and shows a message: the radius text when a radius was
        // chosen, otherwise the general empty text.
        if(mListAdapter.getCount()==0){
        	ProgressBar p = (ProgressBar)findViewById(android.R.id.progress); 
        	p.setVisibility(View.GONE);
        	TextView t = (TextView) findViewById(R.id.progresstext);
        	t.setPadding(10,10,10,10);
            t.setBackgroundResource(R.drawable.view_item_bg);
            if(this.mManuellRadiusPosition!=0)
            	t.setText(R.string.dialog_filter_radius_none);
            else
            	t.setText(R.string.watchlist_none);
        }
        
    	if(mListAdapter.getCount() != 0 && mListAdapter.getItem(0) != null ){
    		TravelItem item = mListAdapter.getItem(0);
    		Log.d("Arounds", "DistanceInMetre "+item.getDistanceInMetre());
    		// A first item at exactly 0 metres is taken as a missing location fix and reported by
    		// a toast.
    		if(item.getDistanceInMetre() == 0){
    			Toast.makeText(this, getString(R.string.error_location_occurred), Toast.LENGTH_SHORT).show();
    			}
    	}
    }
    
	@Override
	public void onItemClick(AdapterView<?> a, View view, int pos, long id) {
		TravelItem item = (TravelItem) a.getItemAtPosition(pos);
		Intent i = null;
		try {
			i = DisplayController.handle(this, item);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// If DisplayController.handle throws, the click is ignored and nothing is started.
		i.putExtra("tlc.title", item.getCat());
		// Three launch attempts: the class as given, then the same simple name in this app's
		// package, then in a "ttg" sibling package.
		try {
			startActivity(i);
		} catch (Exception x) {
			try {
				// lastIndexOf keeps the dot, so for app package "a.b.c" and class "x.y.Detail" the
				// second try is "a.b.c.Detail" and the third "a.b.ttg.Detail".
				String actPostfix = i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf("."));
				i.setClassName(this.getPackageName(), this.getPackageName()+actPostfix);
				startActivity(i);
			} catch (Exception x2) {
				try {
					String actPostfix = i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf("."));
					i.setClassName(this.getPackageName(), this.getPackageName().substring(0,this.getPackageName().lastIndexOf('.')+1)+"ttg"+actPostfix);
					startActivity(i);
				} catch (Exception x3) {
					Log.e(getClass().getName(), "failed", x3);
				}
				
			}
		}
	}

	/**
	 * Loads items like the refresh loader, but ignores filterSet and rebuilds the three filter
	 * structures from each file's intro item.
	 */
	private List<TravelItem> loadAllWithLocation(Resources resources) {
		List<TravelItem> items = new ArrayList<TravelItem>();
		try {
			// Recreated on every call, so the mapping indexes match the current contents array.
			filter_names= new Vector();//find them
			selectionMapping = new Vector<Integer>();
			String[] arounds = mAround.getContents();
			for (int i = 0; i < arounds.length; i++) {
				String cTmp = arounds[i];
				String tmp = cTmp.substring(0,cTmp.indexOf("%"));
				String key = cTmp.substring(cTmp.indexOf("%")+1,cTmp.lastIndexOf("."));
				int sources = SearchItems.getResourceIdentifier(resources, tmp, getPackageName());
				if (sources != 0) {
					TravelContent resourceItems = TravelContentRepository.readContent(getApplicationContext(), tmp.toLowerCase() + ".tlc",key);
					if(resourceItems.getTravelItems()!=null){
						for (TravelItem item : resourceItems.getTravelItems()) {
							if (item.isAround()) {
								item.setFromForPinn(tmp);
								items.add(item);
							}
						}
					}
					if(resourceItems.getIntroItem()!=null){
						// The label is the intro item's first type, else its headline; files with
						// neither still add items but get no filter row.
						if((resourceItems.getIntroItem().getTypes()!=null && resourceItems.getIntroItem().getTypes()[0]!=null) || resourceItems.getIntroItem().getHeadline()!=null){
							if(resourceItems.getIntroItem().getTypes()!=null && resourceItems.getIntroItem().getTypes()[0]!=null)
								filter_names.add(resourceItems.getIntroItem().getTypes()[0]);
							else if(resourceItems.getIntroItem().getHeadline()!=null)
								filter_names.add(resourceItems.getIntroItem().getHeadline());
							selectionMapping.add(i);
						}
					}
				}
			}
			// Every source starts selected, so the first load shows all of them.
			filterSet= new boolean[filter_names.size()];
			for(int b=0;b<filterSet.length;b++){
				filterSet[b]=true;
			}
		
		} catch (Exception x) {
			Log.e(getClass().getName(), "failed to load around resources", x);
		}
		return items;
	}
	
	
	
    /*
     * filter stuff
     */

    
    private void initFilter(final Activity act, View view){
    	//init func
    	view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
        ImageButton mImageButton = (ImageButton) view.findViewById(R.id.button_filter);
        // The icon is looked up by name at runtime; filter_off marks that nothing is filtered out.
        int id = getApplicationContext().getResources().getIdentifier("filter_off", "drawable", this.getPackageName());
        Log.d("Identifier", " "+id);
        mImageButton.setImageDrawable(getApplicationContext().getResources().getDrawable(id));
        mImageButton.setOnClickListener(this);
        
    }
    
    /**
     * Checkbox taps change filterSet at once, but the list is rebuilt only when the dialog button
     * calls initRefresh.
     */
    public void showFilterDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_filter);
		dialog.setTitle(R.string.filter);
		final Button butn = (Button) dialog.findViewById(R.id.dialog_button);
		butn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				initRefresh();
			}   
		});
		
		ListView dlv = (ListView)dialog.findViewById(R.id.dialog_listview);		
		dlv.setAdapter(new DialogFilterAdapter(this,R.layout.dialog_filter_entry,filter_names,filterSet));
		dlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("AroundFilterActivity", "AroundFilterActivity onItemClick"+position);
				// Toggles in place; position matches the index in filter_names, filterSet and
				// selectionMapping.
				filterSet[position]=!filterSet[position];
			}
		});
		
		
		Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_radius_options);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.dialog_radius_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Reopens with the last chosen radius; the listener writes any new choice straight into
		// mManuellRadiusPosition.
		spinner.setSelection(mManuellRadiusPosition);
		
		dialog.show();
	}

	/**
	 * Footer filter button: builds the same dialog as showFilterDialog with the same effect on
	 * filterSet and the radius.
	 */
	@Override
	public void onClick(View arg0) {
		//filter pressed
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_filter);
		dialog.setTitle(R.string.filter);
		final Button butn = (Button) dialog.findViewById(R.id.dialog_button);
		butn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				initRefresh();
			}   
		});
		
		ListView dlv = (ListView)dialog.findViewById(R.id.dialog_listview);		
		dlv.setAdapter(new DialogFilterAdapter(this,R.layout.dialog_filter_entry,filter_names,filterSet));
		dlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("AroundFilterActivity", "AroundFilterActivity onItemClick"+position);
				filterSet[position]=!filterSet[position];
			}
		});
		
		Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_radius_options);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.dialog_radius_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		spinner.setSelection(mManuellRadiusPosition);
		
		dialog.show();
	}
	
	/**
	 * Stops updates on the old adapter before it is replaced; the map footer and icon are updated
	 * from the current filter state before the reload.
	 */
	private void initRefresh(){
		if(mListAdapter!=null)
		mListAdapter.disableLocationUpdates();
		initMapForFooter();
		changeFilterIcon(this, footerView);
    	new Thread(new Runnable() {
			public void run() {	
					// Rebuilds the adapters off the UI thread, then repeats the location, trim and
					// bind steps on it, as init does.
					initAdapterRefresh();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							initLocation();
							initList();
							setProgressBarIndeterminateVisibility(false);
						}
						
					});
			}
			},"Loading and calculate").start();
	}
	
	/**
	 * Uses filter_on when at least one source is unchecked and filter_off when all are checked,
	 * for both the footer button and the menu item.
	 */
	private void changeFilterIcon(final Activity act, View view){
		boolean isOne=false;
		for(int b=0;b<filterSet.length;b++){
			if(filterSet[b]==false)
				isOne=true;
		}
		if (isOne){
			view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
	        ImageButton mImageButton = (ImageButton) view.findViewById(R.id.button_filter);
			int id = getApplicationContext().getResources().getIdentifier("filter_on", "drawable", this.getPackageName());
			Log.d("Identifier", " "+id);
	        mImageButton.setImageDrawable(getApplicationContext().getResources().getDrawable(id));
	        // filter_menuItem is assigned in onCreateOptionsMenu, so the options menu must already
	        // exist when this runs.
	        filter_menuItem.setIcon(getApplicationContext().getResources().getDrawable(id));
		}else{
			view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
	        ImageButton mImageButton = (ImageButton) view.findViewById(R.id.button_filter);
			int id = getApplicationContext().getResources().getIdentifier("filter_off", "drawable", this.getPackageName());
			Log.d("Identifier", " "+id);
	        mImageButton.setImageDrawable(getApplicationContext().getResources().getDrawable(id));
	        filter_menuItem.setIcon(getApplicationContext().getResources().getDrawable(id));
		}
	}
	
    /**
     * Records the chosen spinner row; initLocation maps it through dialog_radius_array_value, so
     * if that array holds 1000 at the chosen row, items beyond 1000 m are dropped.
     */
    public class MyOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			mManuellRadiusPosition=parent.getSelectedItemPosition();
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		
		}}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

}
