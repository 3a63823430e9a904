/*
 * Loads the "around" travel items from every content resource listed by the TravelItem in the
 * activity's intent and shows them as a distance-sorted list with a near-me map footer and a
 * filter dialog. onActivityCreated calls init, which inflates the footer and then, via a
 * short-lived thread that hands straight back to the UI thread, runs initAdapter, initLocation,
 * initList and the footer map steps in that order. loadAllWithLocation builds filter_names,
 * filterSet and selectionMapping alongside the items. The filter dialog edits filterSet and
 * mManuellRadiusPosition, and its OK button calls initRefresh, which reloads on a worker thread
 * and then repeats the trimming and list steps on the UI thread. Item clicks go to the map
 * fragment in R.id.detailview, a detail fragment, or a separate activity.
 */
package com.wellatix.android.guide.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.TabletHelper;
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

public class AroundRadiusList_Fragment  extends ListFragment implements
		AdapterView.OnItemClickListener, ImageReceivedCallback, OnClickListener, DialogInterface.OnClickListener {
	/**
	 * True when R.string.max_show_Around parses as an integer; only then does initLocation trim
	 * the list to toShow items and apply the radius. It is passed as is to showNearMeMap but
	 * inverted for initNearMeMap.
	 */
	public boolean showNotAll = true;
	/**
	 * Holds the items and their location handling; mListAdapterAd wraps it and is the adapter the
	 * ListView actually uses, so clicked items come from the wrapper.
	 */
	private AbstractLocationAwareAdapter mListAdapter;
	private AbstractLocationAwareAdapter mListAdapterAd;
	private static final int MENU_SEARCH = Menu.FIRST;
	private static final int MENU_LOCATION_CONFIG = Menu.FIRST + 1;
	/**
	 * Source item read from the intent extra "tlc.travelitem"; its getContents() entries name the
	 * content resources loaded by both load methods.
	 */
	private TravelItem mAround;
	private List<TravelItem> mAllItems;
	private String mTitle = null;
	private boolean singleSelect = false;
	
	public static AroundRadiusList_Fragment newInstance() {
		AroundRadiusList_Fragment fragment = new AroundRadiusList_Fragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Only the exact string "yes" hides the title bar.
		if(this.getString(R.string.hide_title).equals("yes"))
		{
			getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		Log.d("PoiMapActivityOffline", "Offmap activity onCreate");
		// The hosting activity must be started with extras, since getExtras() is dereferenced
		// without a check.
		mAround = (TravelItem) getActivity().getIntent().getExtras().get("tlc.travelitem");
		getActivity().setTitle(R.string.m_desc_around);
		mTitle = getActivity().getTitle().toString();
		// For example "20" gives toShow 20; any parse failure leaves toShow at 0 and turns
		// trimming off.
		try {
			toShow = Integer.parseInt(this.getString(R.string.max_show_Around));
		} catch (Exception e) {
			showNotAll = false;
		}
		Log.d("AroundActivity", "NearMe " + "AroundActivity" + " toShow " + toShow);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The adapter is built asynchronously by init, so it can still be null here. The disable
		// call is posted and runs after onPause has returned.
		if(mListAdapter != null) {
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					mListAdapter.disableLocationUpdates();
				}});
		}
	}
	
	@Override
	public void onResume() {
		Log.d("PoiMapActivityOffline", "Offmap activity onResume");
		super.onResume();
		// Restores the title captured in onCreate and re-enables location updates, but only once
		// init's UI-thread work has created the adapter.
		if(mListAdapter != null) {
			getActivity().setTitle(mTitle);
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					mListAdapter.enableLocationUpdates();
				}});
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        // ListFragment's getListView needs this layout to contain a ListView with the id
        // android.R.id.list.
        View v = inflater.inflate(R.layout.main, container, false);
        return v;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}    	
    
    /**
     * The worker thread returns early if the fragment is already detached; otherwise the build
     * steps run on the UI thread. initAdapter must come first, because it creates the adapter and
     * the filter state that the later steps and FooterHelper read.
     */
    void init() {
    	getActivity().setProgressBarIndeterminateVisibility(true);
        initFooter();
        new Thread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						initAdapter();
						initLocation();
						initList();
						initMapForFooter();
						FooterHelper.showNearMeMap(getActivity(), mAround, mListAdapter, showNotAll, filterSet, selectionMapping, null);
						getActivity().setProgressBarIndeterminateVisibility(false);		
					}
				});				
			}
        }, "Loading and calculate").start();
        // This runs straight away on the calling thread, so the choice mode is set before the
        // posted work attaches the adapter.
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

	void initMapForFooter() {
		FooterHelper.initNearMeMap(getActivity(), this.footerView, mAround, mListAdapter, !showNotAll, filterSet, selectionMapping);
	}
	
	private View footerView;
	/**
	 * A ViewStub can be inflated only once, so this must run once per view. The footer is
	 * configured and then hidden.
	 */
	void initFooter() {
		ViewStub stub = (ViewStub) getActivity().findViewById(R.id.footer_stub);
    	stub.setLayoutResource(R.layout.footer_near_me);
		View inflated = stub.inflate();
		initFilter(getActivity(), inflated);
		footerView = inflated;			
		TextView tv = (TextView) inflated.findViewById(R.id.footer_text);
		tv.setText(R.string.m_desc_around);
		FooterHelper.adaptNearMeMap(getActivity(), inflated);
		footerView.setVisibility(View.GONE);
	}

	public int toShow;
	/**
	 * Any load failure is logged and leaves an empty list, so the adapters are always created. The
	 * wrapper is given null items and wraps mListAdapter, with the activity as its callback.
	 */
	void initAdapter() {
		mAllItems = new ArrayList<TravelItem>();
		try {
			mAllItems = loadAllWithLocation(getResources());						
		}
		catch(Exception e) {
			Log.e(AroundRadiusActivity.class.getName(), "failed to init tlc list adapter", e);
		}		
		mListAdapter = new MenuScreen2Adapter(getActivity(), R.layout.menu_screen_2, mAllItems, AroundRadiusList_Fragment.this, "  ");
		((MenuScreen2Adapter)mListAdapter).setSortByDistance(true);
		mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(getActivity(), R.layout.menu_screen_2, null, mListAdapter);
		((AdAdapterForAbstractLocationAwareAdapter)mListAdapterAd).setCallback(getActivity());
	}
	
	/**
	 * Called on the worker thread from initRefresh. It replaces both adapters but keeps filterSet
	 * and selectionMapping, so the user's filter choices survive. Here the wrapper receives
	 * mAllItems as well.
	 */
	void initAdapterRefresh() {
		mAllItems = new ArrayList<TravelItem>();
		try {
			mAllItems = loadAllWithLocationRefresh(getResources());						
		}
		catch(Exception e) {
			Log.e(AroundRadiusActivity.class.getName(), "failed to init tlc list adapter", e);
		}		
		mListAdapter = new MenuScreen2Adapter(getActivity(), R.layout.menu_screen_2, mAllItems, AroundRadiusList_Fragment.this, "  ");
		mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(getActivity(), R.layout.menu_screen_2, mAllItems, mListAdapter);	
		((MenuScreen2Adapter)mListAdapter).setCallback(getActivity());
		((MenuScreen2Adapter)mListAdapter).setSortByDistance(true);
	}
	
	/**
	 * Returns true only when the "isOffmap" content reads successfully and has at least one travel
	 * item; any exception returns false.
	 */
	private static boolean isOffmap(Context ctx) {
		try {
			TravelContent content = TravelContentRepository.readContent(ctx, "isOffmap");
			if(content != null && content.getTravelItems() != null && content.getTravelItems().size() !=0) {
				return true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Index into R.array.dialog_radius_array and its parallel dialog_radius_array_value; 0 means
	 * no radius limit and picks the generic empty-list message.
	 */
	private int mManuellRadiusPosition = 0;
	/**
	 * Same loading as loadAllWithLocation, but it skips resources whose filter entry is switched
	 * off.
	 */
	private List<TravelItem> loadAllWithLocationRefresh(Resources res) {
		List<TravelItem> items = new ArrayList<TravelItem>();
		
		try {
			String[] resourceNames = mAround.getContents();
			
			String resourceName = null;
			
			for (int i2 = 0; i2 < resourceNames.length; i2++) {
				// selectionMapping maps a filter index to a content index, so indexOf finds the
				// filter entry for resource i2. For contents [A,B,C] where only A and C yielded
				// filter names, the mapping is [0,2] and filterSet[1]==false skips C. B has no
				// entry and is always loaded.
				if(selectionMapping.indexOf(i2) != -1)
				{
					if(!filterSet[selectionMapping.indexOf(i2)]) continue;
				}
				// For example "sights%json.dat" gives the name "sights" and the file type "json".
				// An entry without "%" throws, and the single outer catch then drops all remaining
				// entries and returns what was collected so far.
				resourceName = resourceNames[i2].substring(0, resourceNames[i2].indexOf("%"));
				String fileType = resourceNames[i2].substring(resourceNames[i2].indexOf("%") + 1,resourceNames[i2].lastIndexOf("."));
				int id = SearchItems.getResourceIdentifier(res, resourceName, getActivity().getPackageName());
				// 0 means the package has no resource with that name.
				if (id == 0) {
					continue;
				}
				
				// Reads "<lowercased name>.tlc" and keeps only items that are flagged as around,
				// tagging each with its source resource name.
				TravelContent content = TravelContentRepository.readContent(getActivity().getApplicationContext(),resourceName.toLowerCase() + ".tlc", fileType); 
				if(content.getTravelItems() != null)
				{
					for (TravelItem ti : content.getTravelItems()) {
						if (ti.isAround()) {
							ti.setFromForPinn(resourceName);
							items.add(ti);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}
		return items;
	}
	
	/**
	 * After the adapter's init with the LocationManager, trimming always removes from the end of
	 * the list. The count limit runs first, then the radius limit.
	 */
	void initLocation() {
		LocationManager locMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);		
		mListAdapter.init(locMgr);
		
		if(showNotAll) {
			while(mListAdapter.getCount() > toShow) {
				mListAdapter.remove(mListAdapter.getItem(mListAdapter.getCount() - 1));
			}
			
			if(mManuellRadiusPosition != 0) {
				// Removes trailing items while their distance exceeds the chosen value. With a
				// value of 1000, it stops at the first item from the end at 1000 m or less, so any
				// items before that item are kept.
				int mManuellRadiusString = getResources().getIntArray(R.array.dialog_radius_array_value)[mManuellRadiusPosition];
				while(mListAdapter.getCount() > 0 ) {
					TravelItem ti = mListAdapter.getItem(mListAdapter.getCount() - 1);	
					if(ti.getDistanceInMetre() <= mManuellRadiusString) break;
					Log.d("Radius","Radius " + "remove " + mListAdapter.getItem(mListAdapter.getCount() - 1).getHeadline());
					mListAdapter.remove(mListAdapter.getItem(mListAdapter.getCount() - 1));
				}
			}
		}
	}
		
	/**
	 * Attaches the wrapping adapter and builds the footer map. For an empty list it replaces the
	 * progress indicator with a message that depends on whether a radius is active.
	 */
	void initList() {
		ListView lv = getListView();
		lv.setAdapter(mListAdapterAd);
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(true);
		
		initMapForFooter();
		
		if(mListAdapter.getCount() == 0) {
			getActivity().findViewById(android.R.id.progress).setVisibility(View.GONE);
			TextView txt = (TextView) getActivity().findViewById(R.id.progresstext);
			txt.setPadding(10, 10, 10, 10);
			txt.setBackgroundResource(R.drawable.view_item_bg);
			if(mManuellRadiusPosition !=  0) {
				txt.setText(R.string.dialog_filter_radius_none);
			} else {
				txt.setText(R.string.watchlist_none);
			}
		}
		
		if(mListAdapter.getCount() == 0 || mListAdapter.getItem(0) == null ) return;
		TravelItem ti = mListAdapter.getItem(0);
		Log.d("Arounds","DistanceInMetre " + ti.getDistanceInMetre() );
		// A nearest item with a distance of exactly 0 is reported to the user as a location error.
		if (ti.getDistanceInMetre() == 0) Toast.makeText(getActivity(), getString(R.string.error_location_occurred), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * If DisplayController.handle throws, the click is ignored. Intents aimed at
	 * TravelDetailActivity stay inside this screen and never start that activity; all other
	 * intents are started as activities.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TravelItem ti = (TravelItem) parent.getItemAtPosition(position);
		Intent intent = null;
		try {
			intent = DisplayController.handle(getActivity(), ti);
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		intent.putExtra("tlc.title", ti.getCat());
		if(intent.getComponent().getClassName().equals(TravelDetailActivity.class.getName())) {
			// Online or offline is decided by TabletHelper.isOffline. If the fragment in
			// detailview is missing or of another type, the resulting exception is used to show
			// the map first; the online branch then retries showPoint, while the offline branch
			// passes the item to showNearMeMap.
			if(isMapView && ti.hasLocation()) {
				if(!TabletHelper.isOffline(getActivity().getApplicationContext())) {
					AroundRadiusOnlineMapFragment mapFragment = null;
					try {
						mapFragment = ((AroundRadiusOnlineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview));
						mapFragment.showPoint(ti);
					} catch(Exception e) {
						FooterHelper.showNearMeMap(getActivity(), mAround, mListAdapter, showNotAll, filterSet, selectionMapping, null);					
						mapFragment = ((AroundRadiusOnlineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview));
						mapFragment.showPoint(ti);
					}
				} else {
					AroundRadiusOfflineMapFragment mapReport;
					try {
						mapReport = ((AroundRadiusOfflineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview));
						mapReport.showPoint(ti);
					}catch (Exception e) {
						FooterHelper.showNearMeMap(getActivity(), mAround, mListAdapter, showNotAll, filterSet, selectionMapping, ti);
					}
				}
				return;
			}
			// Without map mode or a location, the detail pane is replaced with a detail fragment
			// built from the intent.
			TravelMenuDetailFragment frag = TravelMenuDetailFragment.newInstance(intent, null,true);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.detailview, frag).commit();	
			return;
		}		
		try {
			startActivity(intent);
		}
		catch(Exception e) {
			try {
				// try again with the package name of this application
				String className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + className);
				startActivity(intent);
			}
			catch(Exception e1) {
				try {
					// try again with the base package name of this application + ttg
					String className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
					// The second retry swaps the last package segment for "ttg": "x.y.app" gives
					// "x.y.ttg.Foo". If this also fails, the error is only logged.
					intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName().substring(0, getActivity().getPackageName().lastIndexOf(".")+ 1) + "ttg" + className);
					startActivity(intent);
				}
				catch(Exception e2) {
					Log.e(getClass().getName(), "failed", e2);
				}
			}				
		}
	}
	
	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer) {}	
	
	@Override
	public void onConnectionError(Exception e) {}

	/**
	 * Shows the filter button with the "filter_off" drawable, looked up by name, and routes its
	 * clicks to onClick(View).
	 */
	private void initFilter(Activity a, View inflated) {
		View viewById = inflated.findViewById(R.id.button_filter);
			viewById.setVisibility(View.VISIBLE);
			ImageButton filter = (ImageButton) inflated.findViewById(R.id.button_filter);
			int id = getActivity().getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getActivity().getPackageName());
			Log.d("Identifier", " " + id);
			filter.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(id));
			filter.setOnClickListener(this);
	}

	/**
	 * Filter dialog. Tapping an entry flips filterSet immediately, so toggles persist even if the
	 * dialog is closed without OK; only OK triggers a reload.
	 */
	@Override
	public void onClick(View v) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_filter);
		dialog.setTitle(R.string.filter);
		Button okay = (Button) dialog.findViewById(R.id.dialog_button);

		okay.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {
				dialog.dismiss();
				AroundRadiusList_Fragment.this.initRefresh();					
			}
		});		
		
		ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
		// The adapter receives the same filterSet array that the click listener mutates, so both
		// see the same state.
		DialogFilterAdapter adapter = new DialogFilterAdapter(getActivity(),R.layout.dialog_filter_entry, filter_names, filterSet);
		list.setAdapter(adapter);		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Log.d("AroundFilterActivity", "AroundFilterActivity" + " onItemClick" + pos);
				filterSet[pos] = !filterSet[pos];				
			}				
		});
		
		Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_radius_options);
		ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(getActivity(), R.array.dialog_radius_array, android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ad);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Preselects the current radius; the listener overwrites mManuellRadiusPosition, which
		// takes effect only at the next initLocation.
		spinner.setSelection(mManuellRadiusPosition);
		dialog.show();
	}
	
	/**
	 * Stops updates on the old adapter before it is replaced. The file reading in
	 * initAdapterRefresh runs on the worker thread, and the posted runnable then re-trims, rebinds
	 * and updates the map and the filter icon.
	 */
	private void initRefresh() {
		if(mListAdapter!= null) mListAdapter.disableLocationUpdates();
		initMapForFooter();
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				initLocation();
				initList();
				initMapForFooter();
				FooterHelper.showNearMeMap(getActivity(), mAround, mListAdapter, showNotAll, filterSet, selectionMapping, null);
				getActivity().setProgressBarIndeterminateVisibility(false);	
				changeFilterIcon();
			}
		};
        
		new Thread(new Runnable() {
			@Override
			public void run() {
				initAdapterRefresh();
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(runnable);
			}
        }, "Loading and calculate").start();
	}
	
	/**
	 * The filter counts as on when at least one entry is false; an empty filterSet counts as off.
	 * The icon change goes to whichever map fragment type matches the offline state, if one is
	 * present.
	 */
	void changeFilterIcon() {
		boolean filterIsOn = false;
		for (int i = 0; i < filterSet.length; i++) {
			if(!filterSet[i]) filterIsOn = true;
		}
		if(filterIsOn  == true) {
			if(TabletHelper.isOffline(getActivity())) {
				AroundRadiusOfflineMapFragment f = (AroundRadiusOfflineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);	
				if(f != null) f.changeActionBarFilterIconON();
			}
			else {
						AroundRadiusOnlineMapFragment f = (AroundRadiusOnlineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);	
						if(f != null) f.changeActionBarFilterIconON();
			}
		} else {
			if(TabletHelper.isOffline(getActivity())) {
				AroundRadiusOfflineMapFragment f = (AroundRadiusOfflineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);	
				if(f != null) f.changeActionBarFilterIconOFF();
			}
			else  {
				AroundRadiusOnlineMapFragment f = (AroundRadiusOnlineMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);	
				if(f != null) f.changeActionBarFilterIconOFF();
			}		
		}		
	}

	/**
	 * Parallel to filter_names, with every entry set to true after loading; an entry is false when
	 * the user has deselected that resource.
	 */
	private boolean[] filterSet;
	private Vector<String> filter_names;
	/**
	 * Holds, for each filter entry, the index in mAround.getContents() of the resource that
	 * produced it.
	 */
	private Vector<Integer> selectionMapping;
	/**
	 * Rebuilds the filter structures on every call. filterSet is allocated only after the loop, so
	 * an exception midway leaves it at its previous value.
	 */
	private List<TravelItem> loadAllWithLocation(Resources res) {
		List<TravelItem> items = new ArrayList<TravelItem>();
		
		try {
			filter_names = new Vector<String>();			
			selectionMapping = new Vector<Integer>();
			
			String[] resourceNames = mAround.getContents();
			
			String resourceName = null;
			for (int i = 0; i < resourceNames.length; i++) {
				resourceName = resourceNames[i].substring(0, resourceNames[i].indexOf("%"));
				String fileType = resourceNames[i].substring(resourceNames[i].indexOf("%") + 1,resourceNames[i].lastIndexOf("."));
				int id = SearchItems.getResourceIdentifier(res, resourceName, getActivity().getPackageName());
				if (id == 0) {
					continue;
				}
				
				TravelContent content = TravelContentRepository.readContent(getActivity().getApplicationContext(),resourceName.toLowerCase() + ".tlc", fileType); 
				if(content.getTravelItems() != null) {
					for (TravelItem ti : content.getTravelItems()) {
						if (ti.isAround()) {
							ti.setFromForPinn(resourceName);
							items.add(ti);
						}
					}
				}

				// The filter label is the intro item's first type when present, otherwise its
				// headline; a resource with neither gets no filter entry.
				if(content.getIntroItem() != null && ((content.getIntroItem().getTypes() != null && content.getIntroItem().getTypes()[0] != null) || content.getIntroItem().getHeadline() != null)) {
					if(content.getIntroItem().getTypes() != null && content.getIntroItem().getTypes()[0] != null)
						filter_names.add(content.getIntroItem().getTypes()[0]);
					else if(content.getIntroItem().getHeadline() != null)
						filter_names.add(content.getIntroItem().getHeadline());
					selectionMapping.add(i);
				}
			}
			
			filterSet = new boolean[filter_names.size()];
			for (int i = 0; i < filterSet.length; i++) {
				filterSet[i] = true;
			}

		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}
		return items;
	}
	
	/**
	 * Only records the selected position; the list is not refiltered until OK triggers
	 * initRefresh.
	 */
	public class MyOnItemSelectedListener implements OnItemSelectedListener {

	    public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {		  
	        mManuellRadiusPosition = parent.getSelectedItemPosition();
	    }

	    public void onNothingSelected(AdapterView parent) { }
	}

	public void onClick(DialogInterface dialog, int which) {
	}
	
	public void clearListSelections() {
		getListView().clearChoices();
		getListView().clearFocus();
	}

	boolean isMapView = true;
	/**
	 * Builds the same filter dialog as onClick(View), for callers outside this fragment.
	 */
	public void showFilterDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_filter);
		dialog.setTitle(R.string.filter);
		Button okay = (Button) dialog.findViewById(R.id.dialog_button);

		okay.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {
				dialog.dismiss();
				AroundRadiusList_Fragment.this.initRefresh();					
			}
		});		
		
		ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
		DialogFilterAdapter adapter = new DialogFilterAdapter(getActivity(),R.layout.dialog_filter_entry, filter_names, filterSet);
		list.setAdapter(adapter);		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Log.d("AroundFilterActivity", "AroundFilterActivity" + " onItemClick" + pos);
				filterSet[pos] = !filterSet[pos];				
			}				
		});
		
		Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_radius_options);
		ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(getActivity(), R.array.dialog_radius_array, android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ad);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		spinner.setSelection(mManuellRadiusPosition);
		dialog.show();
	}
	
	/**
	 * Shows the near-me map focused on ti and sets isMapView, so later clicks on items with a
	 * location go to the map fragment.
	 */
	public void showMap(TravelItem ti) {
		FooterHelper.showNearMeMap(getActivity(), mAround, mListAdapter, showNotAll, filterSet, selectionMapping, ti);
		isMapView = true;
	}	
	
	
}
