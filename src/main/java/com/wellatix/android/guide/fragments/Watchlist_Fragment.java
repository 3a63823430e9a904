/*
 * Shows the user's watchlist as a list with a delete header, and the chosen item's details in a
 * second pane. init loads the items from WatchlistRepository on a background thread, then builds
 * the list on the UI thread and shows the first item's detail, or an Empty_Fragment when there are
 * none. Row clicks turn each item into an Intent through DisplayController, then either swap the
 * detail pane on tablets or start an activity. Clearing, context-menu removal and the header's
 * multi-select dialog change the repository, then reload by calling init again or by putting a new
 * fragment in the list pane.
 */
package com.wellatix.android.guide.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.TravelMenuActivity;
import com.wellatix.android.guide.WatchlistActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen3Adapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Watchlist_Fragment extends ListFragment implements AdapterView.OnItemClickListener {

	private static final int MENU_CLEAR = 1;
	private static final int MENU_REMOVE = 2;
	/**
	 * Set to true after a load finds no items; it keeps the clear entry out of the options menu.
	 */
	private boolean mEmpty = false;
	private WatchlistRepository mWatchlistHandler;
	private AbstractLocationAwareAdapter mListAdapter;
	private boolean mFastScrollEnabled;
	private DisplayContext mDisplayContext;
	/**
	 * The item highlighted as first after a load; when it is set, a row click resets the first
	 * row's background.
	 */
	TravelItem firstListItem;
	/**
	 * When true, a tablet click on a detail item is shown as a point on the map fragment in the
	 * detail pane instead of opening a new detail fragment.
	 */
	boolean isMapView = false;
	/**
	 * The items as read when the delete dialog opened; the indexes the dialog checks point into
	 * this list.
	 */
	List<TravelItem> watchlistItems;
	
	
	public static Watchlist_Fragment newInstance() {
		Watchlist_Fragment f = new Watchlist_Fragment();
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The hosting activity must be started with a "tlc.displaycontext" extra holding a
		// serialized DisplayContext.
		mDisplayContext = (DisplayContext) getActivity().getIntent().getExtras().getSerializable("tlc.displaycontext");
		mFastScrollEnabled = true;

		getActivity().setTitle(R.string.m_desc_watchlist);
		init();		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The clear entry is removed before it is added again, so preparing the menu several times
		// never shows it twice.
		menu.removeItem( MENU_CLEAR );	
		if(!mEmpty)
			menu.add(0, MENU_CLEAR, 0, R.string.watchlist_clear).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_CLEAR:
			clearWatchlist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_REMOVE, 0, R.string.watchlist_remove);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_REMOVE:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// The menu position counts the header view added in initList, so the item is looked up
			// through the list view, which accounts for the header.
			TravelItem chosen = (TravelItem) getListView().getItemAtPosition(info.position);
			if (chosen != null) removeItem(chosen);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		// The fragment inflates its own main layout and returns it in place of the view from the
		// superclass call.
		View v = inflater.inflate(R.layout.main, container, false);
		return v;
	}
	
	void init(){
		// show progress bar in action bar
		getActivity().setProgressBarIndeterminateVisibility(true);
		//separate data loading from UI
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the "Loading" thread, so reading the repository stays off the UI thread.
				initAdapter();
				
				final Activity activity = getActivity();
				// If the fragment was detached while loading there is no activity to post to, and
				// the list is not built.
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Checked again because the fragment can be detached between posting and
						// running.
						if (getActivity() == null) return;
						initList();
						
						activity.setProgressBarIndeterminateVisibility(false);
					}
				});				
			}
		}, "Loading");
		t.start();			
	}
	
	void initFooter() {
		// Inflates the activity's footer stub as a text footer showing the watchlist title.
		ViewStub footerview = (ViewStub)getActivity().findViewById(R.id.footer_stub);
		footerview.setLayoutResource(R.layout.footer_text);
		
		View footer = footerview.inflate();
		TextView ftext = (TextView)footer.findViewById(R.id.footer_text);
		ftext.setText(R.string.m_desc_watchlist);
		FooterHelper.adaptHome(getActivity(), footer);
	}
	
	void initAdapter() {
		try {
			mWatchlistHandler = new WatchlistRepository(getActivity());
			List<TravelItem> items = mWatchlistHandler.getWatchlist();
			// A null watchlist becomes an empty list, so the adapter is still built and initList
			// takes its empty branch.
			if(items == null) items = Collections.emptyList();
			mListAdapter = new MenuScreen3Adapter(getActivity(),
					R.layout.menu_screen_3, items);
		} catch (Exception e) {
			Log.e(WatchlistActivity.class.getName(), "failed to init watchlist adapter", e);
		}		
	}
	
	void initList() {
		ListView lv = getListView();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View waechterHeader = inflater.inflate(R.layout.favouriten_header, null, false);
		// The header's delete button opens the multi-select delete dialog.
		waechterHeader.findViewById(R.id.del_favs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDelFavs();
			}
		});
		// The header is added once, before the first setAdapter; later init() calls keep it.
		if (lv.getHeaderViewsCount() == 0)
			lv.addHeaderView(waechterHeader);
		lv.setAdapter(mListAdapter);
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(mFastScrollEnabled);
		registerForContextMenu(lv);
		
		

		// With no items, the progress widgets turn into a "none" message, the detail pane gets an
		// Empty_Fragment and mEmpty hides the clear menu entry.
		if(mListAdapter.getCount() == 0) {
			// no items available
			ProgressBar pb = (ProgressBar) getActivity().findViewById(android.R.id.progress);
			pb.setVisibility(View.GONE);

			TextView progressText = (TextView) getActivity().findViewById(R.id.progresstext);
			progressText.setPadding(10, 10, 10, 10);
			progressText.setBackgroundResource(R.drawable.view_item_bg);
			progressText.setText(R.string.watchlist_none);
			
			lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			Empty_Fragment empty = Empty_Fragment.newInstance();
	    	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, empty).commit(); 
			mEmpty = true;
		} else {		
			// Otherwise the first item is shown in the detail pane, highlighted and remembered in
			// firstListItem.
			Fragment detail = TravelMenuDetailFragment.newInstance(lookupContext(mListAdapter.getItem(0)), null, false);
		    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, detail).commit();
		    mListAdapter.highlightFirstItem(true);
		    firstListItem = mListAdapter.getItem(0);
		}
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.d("Watchlistfrag", "onclick: " + position + " ges: " +getListView().getChildCount());
		// getItemAtPosition on the parent counts the header, so the position maps to the item the
		// row shows.
		TravelItem itemClicked = (TravelItem) parent.getItemAtPosition(position);
		// The first item row follows the header; its highlight background is reset on
		// each click once a first item exists and that row is visible.
		View firstRow = getListView().getChildAt(getListView().getHeaderViewsCount() - getListView().getFirstVisiblePosition());
		// With one header and the list at the top, the index is 1 - 0 = 1; once the first item row
		// has scrolled away the index is negative, getChildAt returns null and nothing is reset.
		if(firstListItem!=null && firstRow!=null) {
	    	firstRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg));

		}
	    showTavelDetail(itemClicked);
	}
	
	
	private void showTavelDetail(TravelItem item) {
		Intent intent;
		try {  
			// lookupContext returns null when DisplayController throws; the getAction call then
			// throws and the catch drops the click.
			intent = lookupContext(item);
			if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
				// this is the search item
				getActivity().onSearchRequested();
				return;
			}
			intent.putExtra("tlc.title", item.getHeadline());
		} catch (Exception e) {
			return;
		}
		try {
			// The item is handled inside this activity's panes only on tablets and only when the
			// intent names a component.
			if(TabletHelper.isTablet(getActivity().getApplicationContext()) && intent.getComponent() != null) {
				if(intent.getComponent().getClassName() != null){
					Log.d("TravelMenuFragmentActivity","onItemClick "+ intent.getComponent().getClassName());
					if(intent.getComponent().getClassName().equals(TravelDetailActivity.class.getName())) {
						// An item without a location always leaves map mode, so it gets a detail
						// fragment.
						if(!item.hasLocation()) {
							isMapView =false;
						}
						if (intent.getComponent().getClassName().equals(TravelDetailActivity.class.getName())) {
							if(isMapView){
								if(TabletHelper.isOffline(getActivity())) {
									// In map mode the item is shown as a point on the map fragment
									// already in the detail pane; TabletHelper.isOffline picks the
									// offline or the online kind.
									TravelMenuOfflineMap_Fragment detail = (TravelMenuOfflineMap_Fragment)
											getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);   			
									detail.showPoint(item);
								} else {
									TravelMenuOnlineMap_Fragment detail = (TravelMenuOnlineMap_Fragment)
											getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);
									detail.showPoint(item);
								}
							} else {
						    	Fragment detail = TravelMenuDetailFragment.newInstance(lookupContext(item), mDisplayContext, false);
						    	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, detail).commit();
							}
							return;
						}
					} else if (intent.getComponent().getClassName().equals(TravelMenuActivity.class.getName())) {
						// Phone activities are swapped for their fragment-based versions before
						// starting.
						intent.setClass(getActivity(), TravelMenuFragmentActivity.class);
					} else if (intent.getComponent().getClassName().equals(WatchlistActivity.class.getName())) {
						intent.setClass(getActivity(), WatchlistFragmentActivity.class);
					}
				}
			}
			startActivity(intent);
        } catch (Exception e) {
			try {
				// First fallback: the simple class name with its leading dot is looked up under
				// this app's package.
				String className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + className);
				startActivity(intent);
			} catch (Exception e1) {
				try {
					String className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
					// Second fallback: the last segment of the package name becomes "ttg", so
					// "x.y.guide" with ".TravelDetailActivity" gives
					// "x.y.ttg.TravelDetailActivity".
					intent.setClassName(getActivity().getPackageName(), 
							getActivity().getPackageName().substring(0,getActivity().getPackageName().lastIndexOf('.')+1)+"ttg"+className);
					startActivity(intent);
				} catch (Exception e2) {
					try {
						Log.e(getClass().getName(), "failed", e2);
					} catch (Exception e3) {
					}
				}
			}
        }    	
	}
	
	/**
	 * mWatchlistHandler is set by initAdapter, so this depends on a finished load; init then
	 * reloads the list and the detail pane.
	 */
	private void clearWatchlist() {
		mWatchlistHandler.clearWatchlist();
		init();
	}
	
	private void removeItem(TravelItem item) {
		mWatchlistHandler.removeWatchItem(item);
		init();
	}
	
    /**
     * Returns the Intent that DisplayController chooses for the item, or null if it throws.
     */
    protected synchronized Intent lookupContext(TravelItem wItem) {
		Intent startIntent = null;
		try {
			Log.d("package name",getActivity().getPackageName());
			startIntent = DisplayController.handle(getActivity(), getActivity().getApplicationContext(), wItem);		 
		} catch (Exception e) {
			Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
		}
		return startIntent;
    }
    
    /**
     * Shows the item's details in the detail pane and leaves map mode.
     */
    public void showDetail(TravelItem rItem) {
    	
    	TravelMenuDetailFragment newFragment = TravelMenuDetailFragment.newInstance(lookupContext(rItem), mDisplayContext, false);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.detailview, newFragment);
		transaction.commit();
		isMapView =false;
	}
    
    private void showDelFavs(){
    	watchlistItems = mWatchlistHandler.getWatchlist();
    	
    	// The headlines become the dialog's checkbox labels, in the same order as watchlistItems,
    	// so a checked index is also a list index.
    	final String[] items = new String[watchlistItems.size()]; 
    	final ArrayList selectedItems=new ArrayList();
    	for(int i=0; i < watchlistItems.size(); i++){
    		items[i] = watchlistItems.get(i).getHeadline();
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
    	       
			@Override
    	       public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
    	           // selectedItems holds Integer indexes; Integer.valueOf makes remove delete by
    	           // value and not by position.
    	           if (isChecked) {
    	               // If the user checked the item, add it to the selected items
    	               selectedItems.add(indexSelected);
    	           } else if (selectedItems.contains(indexSelected)) {
    	               // Else, if the item is already in the array, remove it 
    	               selectedItems.remove(Integer.valueOf(indexSelected));
    	           }
    	       }
    	    }).setPositiveButton(getResources().getString(R.string.watchlist_del), new DialogInterface.OnClickListener() {
    	        
				@Override
    	        public void onClick(DialogInterface dialog, int id) {
    	        	// Each checked index removes its item from the repository before the list is
    	        	// rebuilt once.
    	        	Iterator<Integer> i = selectedItems.iterator();
    	        	 while(i.hasNext()){
    	        		 int deleteThis = i.next();
    	        		 removeItem(deleteThis);
    	        	 }
    	        	 getActivity().getSupportFragmentManager()
         				.beginTransaction()
         				.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview));
    	        	 // The list pane gets a new fragment, which reloads the watchlist in its
    	        	 // onCreate.
    	        	 Watchlist_Fragment f = Watchlist_Fragment.newInstance();
    	        	 getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.listview, f).commit();
    	        }
    	    }).setNegativeButton(getResources().getString(R.string.watchlist_cancel), new DialogInterface.OnClickListener() {
    			
				@Override
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		});;
    	builder.setTitle(getResources().getString(R.string.watchlist_clear));
    	AlertDialog alert=builder.create();
    	alert.show();   
    }
    
    /**
     * The index points into watchlistItems as read when the dialog opened; unlike
     * removeItem(TravelItem) this does not reload.
     */
    private void removeItem(int index) {
    	Log.d("mf_Watchlist", "remove item : " +watchlistItems.get(index).getHeadline());
		mWatchlistHandler.removeWatchItem(watchlistItems.get(index));
	}
    
    /**
     * Clears the checked state and focus of the list rows.
     */
    public void clearListSelections(){
		this.getListView().clearChoices();
		this.getListView().clearFocus();	
	}
    
}
