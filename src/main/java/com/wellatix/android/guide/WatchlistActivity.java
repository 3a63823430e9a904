/*
 * Lists the user's watchlist. Loading runs on a background thread, and the list is then built on
 * the UI thread while the title-bar spinner shows progress. A header button opens a multi-choice
 * dialog for deleting several entries, and a context-menu action removes a single one. Every
 * change either calls init again or restarts the activity, so the screen is always rebuilt from
 * WatchlistRepository. A tap on an entry opens its detail screen through DisplayController, with
 * fallbacks that rewrite the target class name.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen3Adapter;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WatchlistActivity
	extends ListActivity
	implements AdapterView.OnItemClickListener  {	
	    
    private ListAdapter mListAdapter;
	Activity mActivity;
    
    /**
     * Set to true only when the loaded watchlist turns out to be empty.
     */
    private boolean mEmpty = false;
	private WatchlistRepository mWatchlistHandler;
	private boolean mFastScrollEnabled;
	/**
	 * Snapshot taken by showDelFavs, and the dialog positions refer to it; removeItem(int) looks
	 * entries up in this list.
	 */
	List<TravelItem> mWatchlistItems;
	private static final int MENU_CLEAR = 1;
	private static final int MENU_REMOVE = 2;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    mFastScrollEnabled = true;	    	    
	   
	    // Must be requested before any content view is set, and init calls setContentView later.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	   
	    /*init header*/
    	setTitle(R.string.m_desc_watchlist);   	
    	
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);        
    	mActivity = this;


		init();
	}  
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MenuActionsHelper.onSelect(this, item)) {
			return true;
		}
	    return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_REMOVE, 0, R.string.watchlist_remove);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Any other menu id is passed straight to the superclass.
		if (item.getItemId()== MENU_REMOVE) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			removeItem((TravelItem)getListView().getItemAtPosition(info.position));
		}
		return super.onContextItemSelected(item);
		
	}

	void init() {

		// Resetting the layout on every call gives each rebuild from clearWatchlist or
		// removeItem(TravelItem) a fresh list view and empty-state text.
		setContentView(R.layout.main);
		setProgressBarIndeterminateVisibility(true);
	   
    	/*load content (async)*/
    	Thread t = new Thread(new Runnable(){
			public void run() {
		    	// The repository is read off the UI thread; initList touches views, so it is
		    	// posted back with runOnUiThread.
		    	initAdapter();
				runOnUiThread(new Runnable() {
					public void run() {
						initList();
						setProgressBarIndeterminateVisibility(false);
					}
				});
    		}
    		},"Loading");
    	t.start();
    	
	}

	void initFooter() {
		ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
		footerStub.setLayoutResource(R.layout.footer_text);
		View foot = footerStub.inflate();

		TextView footerText=(TextView) foot.findViewById(R.id.footer_text);
		footerText.setText(R.string.m_desc_watchlist);
		FooterHelper.adaptHome(this, foot);
	}

	void initAdapter() {
		try {
			mWatchlistHandler = new WatchlistRepository(this);
			List<TravelItem> watchlist = mWatchlistHandler.getWatchlist();
			// A null watchlist becomes an empty list, so the adapter count is 0 and initList shows
			// the empty message rather than failing.
			if (watchlist == null) {
				watchlist = Collections.<TravelItem> emptyList();
			}
			mListAdapter = new MenuScreen3Adapter(this, R.layout.menu_screen_3, watchlist);
		} catch (Exception e) {
    		Log.e(WatchlistActivity.class.getName(),"failed to init watchlist adapter",e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
	    getTitle();
	}

	void initList() {
				
		final ListView listView = getListView();
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		   
		View header_favourites = inflater.inflate(R.layout.favouriten_header, null, false);
		header_favourites.findViewById(R.id.del_favs).setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					showDelFavs();
				}
			});
		
		// The header is added before setAdapter, because older Android versions reject header
		// views added after an adapter is set.
		listView.addHeaderView(header_favourites);
				
	    listView.setAdapter(mListAdapter);
	    listView.setOnItemClickListener(this);
	    listView.setFastScrollEnabled(mFastScrollEnabled);
	    registerForContextMenu(listView);
	    
	    //show a message if nothing is in the watchlist
	    if (mListAdapter.getCount() == 0) {
	    	// When the list is empty, the layout's progress bar is hidden and its text view is
	    	// reused to show the empty-watchlist message.
	    	ProgressBar pb = (ProgressBar)findViewById(android.R.id.progress);
	    	pb.setVisibility(View.GONE);
	    	
	    	TextView tv = (TextView)findViewById(R.id.progresstext);
	    	tv.setPadding(10,10,10,10);
	    	tv.setBackgroundResource(R.drawable.view_item_bg);
	    	tv.setText(R.string.watchlist_none);
	    	mEmpty=true;
	    }
	}

	
	private  void showDelFavs() {				

		// The watchlist is read again, so titles and positions match the current repository state
		// and not the adapter's.
		mWatchlistItems = mWatchlistHandler.getWatchlist();
		String [] mWatchlistTitles = new String[mWatchlistItems.size()];
		final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
		
		
		for (int i = 0; i < mWatchlistItems.size(); i++) {
			mWatchlistTitles[i] = mWatchlistItems.get(i).getHeadline();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The null second argument means no entries start checked.
		builder.setMultiChoiceItems(mWatchlistTitles, null,
		          new DialogInterface.OnMultiChoiceClickListener() {
		     
					@Override
					public void onClick(DialogInterface arg0, int position,
							boolean selected) {
						 // if the user checked the item, add it to the selected items
				        if (selected) {
				            // selectedItems holds dialog positions. The Integer.valueOf below
				            // removes the value itself rather than the element at that index. For
				            // example, checking 0 and 2 and then unchecking 0 leaves [2].
				            selectedItems.add(position);
				        } else if (selectedItems.contains(position)) {
				            // else if the item is already in the array, remove it 
				            selectedItems.remove(Integer.valueOf(position));
				        }
					}
		          });
				
				
		builder.setPositiveButton(getResources().getString(R.string.watchlist_del), new DialogInterface.OnClickListener() {		
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// removeItem(int) reads the unchanged mWatchlistItems snapshot, so each index
				// still points at the entry the user checked.
				for (int i : selectedItems) {
					removeItem(i);
				}
				
				// The screen is refreshed by starting a new WatchlistActivity and finishing this
				// one.
				Intent intent = new Intent(mActivity, WatchlistActivity.class);
	        	startActivity(intent);
	        	mActivity.finish();				
			}
		}).setNegativeButton(getResources().getString(R.string.watchlist_cancel), new DialogInterface.OnClickListener() {	
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		builder.setTitle(getResources().getString(R.string.watchlist_clear));
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	
	/**
	 * @param pos 
	 * 
	 */
	private void removeItem(int pos) {
		// This overload does not call init; the caller refreshes the screen.
		Log.d("mf_Watchlist","remove item : " +  mWatchlistItems.get(pos).getHeadline() );
		mWatchlistHandler.removeWatchItem(mWatchlistItems.get(pos));
		return;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TravelItem item = (TravelItem)parent.getItemAtPosition(position);
		showTavelDetail(item);
	}
	
	/**Eventhandler: user clicked item in list
	 * @param item
	 */
	private void showTavelDetail(TravelItem item) {
    	
		Intent i = null;
		try {
			// If handle throws, i stays null. Every later attempt then fails, and only the last
			// failure is logged.
			i=DisplayController.handle(this,item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			startActivity(i);
		}catch(Exception e) {
			try {
				// On the first failure, classNameFor keeps the simple class name including its
				// dot, and the class is retried in this package. For example, component "a.b.Foo"
				// in package "com.x.app" gives ".Foo" and then "com.x.app.Foo".
				String classNameFor = i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf("."));
				i.setClassName(getPackageName(), getPackageName()+classNameFor);
				startActivity(i);
			} catch (Exception e1) {
				try {
					String classNameFor = i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf("."));
					// Last fallback: the class is tried in a sibling "ttg" package. For package
					// "com.x.app" and ".Foo" that gives "com.x.ttg.Foo".
					i.setClassName(getPackageName(), getPackageName().substring(0,getPackageName().lastIndexOf('.')+1)+"ttg" +classNameFor);
					startActivity(i);
				} catch (Exception e2) {
					Log.e(getClass().getName(),"failed", e2);
				}
			}
		}
	}

	private void clearWatchlist() {
		mWatchlistHandler.clearWatchlist();
		//update view
		init();
	}

	/**
	 * @param item
	 */
	private void removeItem(TravelItem item) {
		// init reloads the watchlist asynchronously, so the removed entry disappears once loading
		// finishes.
		mWatchlistHandler.removeWatchItem(item);
		//update view
		init();
	}
}
