/*
 * Shows the travel items flagged as nearby, gathered from several content resources, in a list the
 * adapter sorts by distance, with a filter dialog in the footer. onCreate calls init, which runs
 * initAdapter on a worker thread. initAdapter's loader reads every content, keeps its nearby items
 * and builds the filter names, filterSet and selectionMapping. On the UI thread, initLocation then
 * gives the adapter a LocationManager and trims the list, and initList binds it. The filter dialog
 * edits filterSet directly, and OK reloads through loadAllWithLocationRefresh, which skips
 * unchecked contents.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AroundActivity extends ImageActivity implements AdapterView.OnItemClickListener,View.OnClickListener,DialogInterface.OnClickListener,
DialogInterface.OnMultiChoiceClickListener{

	/**
	 * Option menu item ids; onOptionsItemSelected switches on them.
	 */
	private static final int MENU_SEARCH = Menu.FIRST;
	private static final int MENU_LOCATION_CONFIG = Menu.FIRST +1;
	private TravelItem mAround;
	private AbstractLocationAwareAdapter mListAdapter;
	/**
	 * Cleared when max_show_Around does not parse as an integer, which disables trimming to
	 * toShow.
	 */
	public boolean showNotAll = true;
	public int toShow;
	private List<TravelItem> mAllItems;
	/**
	 * Dialog labels, one per filterable content; label k pairs with filterSet[k] and with content
	 * index selectionMapping.get(k).
	 */
	private Vector<String> filter_names;
	private boolean filterSet[];
	private Vector<Integer> selectionMapping;
	private String mTitle = null;
	private View footerView;
	/**
	 * Stores the activity title so onResume can set it again.
	 */
	private boolean singleSelect=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which only happens later in
		// init, so both requests here are still allowed.
		if(getString(R.string.hide_title).equals("yes"))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("PoiMapActivityOffline", "Offmap activity onCreate");
		// The extras must carry a TravelItem under "tlc.travelitem" whose contents list the
		// resources to scan.
		mAround = (TravelItem) getIntent().getExtras().get("tlc.travelitem");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.m_desc_around);
		mTitle = getTitle().toString();
		
		// For example, "20" gives toShow 20; a non-numeric value throws, leaves toShow at 0 and
		// turns showNotAll off.
		try{
			toShow = Integer.parseInt(getString(R.string.max_show_Around));
		}catch(Exception e){
			showNotAll = false;

		}
		Log.d("AroundActivity","NearMe AroundActivity toShow "+toShow);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		init();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE,R.string.search_menu).setIcon(android.R.drawable.ic_search_category_default).setAlphabeticShortcut('s');
		menu.add(1, MENU_LOCATION_CONFIG, 1, R.string.m_desc_location).setIcon(android.R.drawable.ic_menu_manage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_SEARCH:
			onSearchRequested();
			return true;
		case MENU_LOCATION_CONFIG:
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	/**
	 * Location updates stop while the activity is not visible; posting to a Handler runs the call
	 * after onPause has returned.
	 */
	protected void onPause() {
		super.onPause();
		// The adapter is built on a worker thread, so it can still be null if the activity pauses
		// before loading finishes.
		if (mListAdapter!=null) {
			Runnable r = new Runnable() {

				public void run() {
					mListAdapter.disableLocationUpdates();	
				}
			};
			new Handler().post(r);
		}		
	}
	@Override
	protected void onResume() {
		Log.d("PoiMapActivityOffline", "Offmap activity onResume");
		super.onResume();
		if (mListAdapter!=null) {
			// Sets the title stored in onCreate again before location updates resume.
			setTitle(mTitle);			
			Runnable r = new Runnable() {
				public void run() {	    					
					mListAdapter.enableLocationUpdates();
				}
			};
			new Handler().post(r);
		}
	}

	void init() {
		setContentView(R.layout.main);		
		setProgressBarIndeterminateVisibility(true);

		// Parsing every content resource happens off the UI thread; the views and the location
		// setup are touched only in the runOnUiThread block, after the adapter exists.
		new Thread(new Runnable(){

			public void run() {
				initAdapter();
				runOnUiThread(new Runnable() {
					public void run() {
						initLocation();
						initList();
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}

		}, "Loading and calculate").start();	
	}
	
	

	void initMapForFooter() {
		// Passes !showNotAll together with the current filter state, so the footer map can follow
		// the same filter and trimming rules as the list.
		FooterHelper.initNearMeMap(this, footerView, mAround, mListAdapter, !showNotAll, filterSet, selectionMapping);
	}

	void initFooter() {
		ViewStub footer = (ViewStub) this.findViewById(R.id.footer_stub);
		footer.setLayoutResource(R.layout.footer_near_me);
		View v = footer.inflate();
		initFilter(this, v);
		footerView = v;	
		TextView text = (TextView) v.findViewById(R.id.footer_text);
		text.setText(R.string.m_desc_around);
		FooterHelper.adaptNearMeMap(this, v);
	}	

	/**
	 * Starts with an empty list, so a load failure still yields a working adapter that shows no
	 * rows.
	 */
	void initAdapter()  {
		this.mAllItems = new ArrayList<TravelItem>();
		try {
			this.mAllItems = loadAllWithLocation(getResources());
		} catch (Exception e) {
			Log.e(AroundActivity.class.getName(), "failed to init tlc list adapter", e);			
		}
		mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2 , this.mAllItems , this , "  ");
		mListAdapter.setCallback(this);
		// default sort will be with location
		mListAdapter.setSortByDistance(true);
	}
	
	/**
	 * Same as initAdapter, but loads through the filtered loader and keeps the existing filter
	 * names and mapping.
	 */
	void initAdapterRefresh() {
		this.mAllItems = new ArrayList<TravelItem>();
		try {
			this.mAllItems = loadAllWithLocationRefresh(getResources());
		} catch (Exception e) {
			Log.e(AroundActivity.class.getName(), "failed to init tlc list adapter", e);
		}
		mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, this.mAllItems , this , "  ");
		mListAdapter.setCallback(this);
		// default sort will be with location
		mListAdapter.setSortByDistance(true);
	}
	
	private List<TravelItem> loadAllWithLocationRefresh(Resources resources) {
		List<TravelItem> res = new ArrayList<TravelItem>();
		try {
			
			String[] contents = this.mAround.getContents();
			for (int i=0; i < contents.length; i++) {
				//filtering the checked items
				if(selectionMapping.indexOf(i)==-1 || filterSet[selectionMapping.indexOf(i)]){
					String content = contents[i];
					// Each entry has the form cid%itemName.ext; for example, "hotels%Hotels.xml"
					// gives cid "hotels" and itemName "Hotels".
					String cid = contents[i].substring(0, content.indexOf("%"));
					String itemName = contents[i].substring(content.indexOf("%")+1, content.lastIndexOf("."));
					int resID = SearchItems.getResourceIdentifier(resources,cid,getPackageName());
					// A cid that does not resolve to a resource id gives 0 and is skipped.
					if(resID !=0) {
						TravelContent toc = TravelContentRepository.readContent(this,resources, resID, itemName, cid);
						List<TravelItem> items = toc.getTravelItems();
						for(TravelItem item : items) {
							if (item.isAround()) {
								// Records which content the item came from.
								item.setFromForPinn(cid);
								res.add(item);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);			
		}
		return res;
	}

	void initLocation() {
		LocationManager mlocManager =(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mListAdapter.init(mlocManager);
		if (showNotAll) {
			// Drops items from the end until the count equals toShow; for example, 30 items with
			// toShow 20 lose the last 10.
			while (mListAdapter.getCount() > toShow) {
				mListAdapter.remove(mListAdapter.getItem(mListAdapter.getCount() -1));
			}
		}
	}

	void initList() {
		ListView listView = getListView();
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
		initMapForFooter();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// DisplayController.handle picks the Intent for the tapped item.
		TravelItem item = (TravelItem) parent.getItemAtPosition(position);
		Intent i = null;
		try {
			i = DisplayController.handle(this, item);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		i.putExtra("tlc.title", item.getCat());
		// if the target activity is not found, retry with it in this package, then in the sibling "ttg" package
		try {
			startActivity(i);
		} catch (Exception e) {
			try {
				// raw keeps the leading dot. For example, with package com.wellatix.android.guide,
				// a target ending in ".DetailView" is retried first as
				// com.wellatix.android.guide.DetailView, then as
				// com.wellatix.android.ttg.DetailView.
				String raw = i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf("."));
				i.setClassName(getPackageName(), getPackageName()+raw);
				startActivity(i);
			} catch (Exception e2) {
				try {
					String raw = i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf("."));
					i.setClassName(getPackageName(),getPackageName().substring(0,getPackageName().lastIndexOf('.')+1)+"ttg"+raw);
					startActivity(i);
				} catch (Exception e3) {
					Log.e(getClass().getName(), "failed", e3);					
				}
				
			}
		}
	}

	private List<TravelItem> loadAllWithLocation(Resources resources) {
		List<TravelItem> res = new ArrayList<TravelItem>();
		try {
			// Builds the filter data from scratch; loadAllWithLocationRefresh later reads it but
			// never rebuilds it.
			filter_names = new Vector<String>();
			selectionMapping = new Vector<Integer>();
			
			String[] contents = this.mAround.getContents();
			for (int i=0; i < contents.length; i++) {
				String content = contents[i];
				String cid = contents[i].substring(0, content.indexOf("%"));
				String itemName = contents[i].substring(content.indexOf("%")+1, content.lastIndexOf("."));
				int resID = SearchItems.getResourceIdentifier(resources,cid,getPackageName());
				if(resID !=0) {
					TravelContent toc = TravelContentRepository.readContent(this,resources, resID, itemName, cid);
					List<TravelItem> items = toc.getTravelItems();
					for(TravelItem item : items) {
						if (item.isAround()) {
							item.setFromForPinn(cid);
							res.add(item);
						}
					}
					// collect a filter entry per content that has a type or headline
					if(null != toc.getIntroItem() && ((toc.getIntroItem().getTypes() != null && toc.getIntroItem().getTypes()[0] != null) || toc.getIntroItem().getHeadline()!= null)){
						// The first type is used as the label when it exists; otherwise the
						// headline is used.
						if(null != toc.getIntroItem().getTypes() && toc.getIntroItem().getTypes()[0] != null)
							filter_names.add(toc.getIntroItem().getTypes()[0]);
						else if(toc.getIntroItem().getHeadline()!= null)
							filter_names.add(toc.getIntroItem().getHeadline());
						// Stores the content index for this filter entry, so the refresh loader
						// can map a content back to its checkbox.
						selectionMapping.add(i);
					}
				}				
			}
			// Every filter starts checked, so the first load shows all contents.
			filterSet = new boolean[filter_names.size()];
			for(int i=0; i < filterSet.length; i++)
				filterSet[i] = true;
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);			
		}
		return res;
	}
	
	private void initFilter(final Activity activity, View view) {
		   view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);			   
		   ImageButton filterbutton = (ImageButton)view.findViewById(R.id.button_filter);
		   // The drawable is looked up by name at run time, in this application's package.
		   int id = this.getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
		   Log.d("Identifier"," "+id);
		   filterbutton.setImageDrawable(this.getApplicationContext().getResources().getDrawable(id));
		   filterbutton.setOnClickListener(this);
		   
		}
		
		public void onClick(View v) {
				   
			   AlertDialog.Builder filterDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.filter));
			   // Passing filterSet itself, not a copy, is what lets the dialog's checkbox changes
			   // reach the refresh loader with no extra code.
			   boolean[] checkedItems = this.filterSet; 

			   filterDialog.setMultiChoiceItems(filter_names.toArray(new String[filter_names.size()]), checkedItems,this);
			   
			   filterDialog.setPositiveButton("OK", this);
			   
			   AlertDialog filter_alert = filterDialog.create();
			   filter_alert.show();	   
		}

		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			// the dialog writes the selection straight into filterSet
		}

		/**
		 * Only the positive OK button is given this listener, so confirming the dialog triggers
		 * the reload.
		 */
		public void onClick(DialogInterface dialog, int which) {
			initRefresh();
		
		}
		
		private void initRefresh() {
			
			// Runs before the new adapter is built, so the footer map gets the new filterSet
			// together with the old adapter.
			initMapForFooter();		
			changeFilterIcon(this, footerView);
								
				new Thread(new Runnable(){

					public void run() {
						initAdapterRefresh();
						runOnUiThread(new Runnable() {
							public void run() {
								initLocation();
								initList();
								setProgressBarIndeterminateVisibility(false);
							}
						});
					}

				}, "Loading and calculate").start();	

		}
		
		private void changeFilterIcon(final Activity activity, View view) {
			   boolean isFilterset = false;
			   // Any unchecked filter counts as an active filter, and the icon switches to
			   // filter_on; with every box checked it shows filter_off.
			   for(int i=0; i<filterSet.length; i++){
				   if(filterSet[i] == false){
					   isFilterset = true;
					   break;
				   }
			   }
			   if(isFilterset){
			   view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);			   
			   ImageButton filterbutton = (ImageButton)view.findViewById(R.id.button_filter);
			   int id = this.getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
			   Log.d("Identifier"," "+id);
			   filterbutton.setImageDrawable(this.getApplicationContext().getResources().getDrawable(id));
			   }else {
				   view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);			   
				   ImageButton filterbutton = (ImageButton)view.findViewById(R.id.button_filter);
				   int id = this.getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
				   Log.d("Identifier"," "+id);
				   filterbutton.setImageDrawable(this.getApplicationContext().getResources().getDrawable(id));
			   }
			}
}
