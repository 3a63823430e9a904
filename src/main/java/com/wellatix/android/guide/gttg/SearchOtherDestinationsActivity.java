/*
 * Shows the matches for a text query across the content of other destinations, or opens one item
 * directly when started with a view intent. On a tablet the incoming intent is handed to a
 * dialog-style search activity and this one finishes. A search runs on a background thread. It
 * reads each searchable destination's content and matches the lowercased query against headline,
 * category and contact data. Each destination's matches are posted to the list adapter on the UI
 * thread, and the title shows the running count. mSearchThread is shared between the worker and
 * the UI thread: posted callbacks skip their work when it no longer refers to the thread that
 * posted them.
 */
package com.wellatix.android.guide.gttg;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.DestinationDetailActivity_Dialog;
import com.wellatix.android.guide.dialogs.SearchOtherDestinationsDialogActivity;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.MenuScreenSearchAdapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

public class SearchOtherDestinationsActivity
extends
ListActivity
implements
AdapterView.OnItemClickListener {
		
    /**
     * used as Title String
     */
	protected String mHeaderTemplate;
	/**
	 * Collects the results across all destinations. It is created in initList and only appended to
	 * from runnables running on the UI thread.
	 */
	protected MenuScreenSearchAdapter mSearchResultsAdapter;
	
	/**
	 * Raw query text from the SearchManager.QUERY extra; findMatches lowercases it once before
	 * comparing.
	 */
	private String mQuery;
    private static final int MENU_SEARCH = Menu.FIRST;
	/**
	 * The search thread currently in progress; its identity is compared inside posted runnables to
	 * ignore results from replaced searches.
	 */
	private Thread mSearchThread;
	private ProgressBar mSearchProgressBar;
	private TextView mSearchProgressText;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelSearch();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuActionsHelper.createMenu(this,menu,R.menu.search_menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (MenuActionsHelper.onSelect(this,item)) return true;
	    return super.onOptionsItemSelected(item);
	}
	
	/*
     * wenn tablet bereits vorhanden, anderes activity starten, ansonsten
     * standard dialog der such aktivity
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The forwarded intent keeps its action, data and extras; only the target class changes.
		if (checkTablet()) {
				Intent i = getIntent();
				i.setClass(this,
						SearchOtherDestinationsDialogActivity.class);
				startActivity(i);
				finish();
		} else {
			Log.d("im searchactivity","ja");
			// Window features must be requested before any content view is set, and search() sets
			// the content view later through init.
			this.requestWindowFeature(Window.FEATURE_PROGRESS);
			this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			init(getIntent());
		}
	}

	/**
	 * True only when TabletHelper reports a tablet.
	 */
	protected boolean checkTablet() {
		if (TabletHelper.isTablet(this)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Cancelling before clearing the fields matters: once mSearchThread is null, runnables
		// still queued by the old thread fail their identity check and drop their results.
		cancelSearch();
		mQuery = null;
		mHeaderTemplate = null;
		mSearchResultsAdapter = null;
		mSearchThread = null;
		mSearchProgressBar = null;
		mSearchProgressText = null;
		init(intent);
	}
  
	/**
	 * Intents with any action other than VIEW or SEARCH leave the activity showing only the title,
	 * with no content view.
	 */
	void init(Intent intent) {
		setTitle(R.string.search_label);

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			view(intent);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			search(intent);
		}
	}
  
	void view(Intent intent) {
		// The data string is used as the item title key for looking up the selection in
		// SearchItems.
		String itemTitle = intent.getDataString();

		TravelItem selection = SearchItems.getInstance().getSelection(itemTitle);
		launchDetail(selection);
		// View intents never show a list; the activity closes right after the detail screen is
		// started.
		finish();
	}
  
	void search(Intent intent) {
		this.mQuery = intent.getStringExtra(SearchManager.QUERY);
		this.mHeaderTemplate = getString(R.string.search_results, mQuery);

		// The layout must be set before initList and initProgress look up views, and initList must
		// create the adapter before updateHeader reads its count.
		setContentView(R.layout.main);
		HeaderHelper.hideApplicationHeader(this);
		
		initList();
		initProgress();
		updateHeader(false);
		executeSearch();
	}
  
	void initList() {
		this.mSearchResultsAdapter = new MenuScreenSearchAdapter(this);
		ListView listView = getListView();
		listView.setAdapter(mSearchResultsAdapter);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
	}
  
	void initProgress() {
		this.mSearchProgressBar = (ProgressBar) findViewById(android.R.id.progress);
		this.mSearchProgressText = (TextView) findViewById(R.id.progresstext);
		mSearchProgressText.setText(R.string.p_data_search);
	}
  
	private void executeSearch() {
		// Both the determinate and the indeterminate window indicators are switched on here and
		// switched off only by the completion runnable.
		setProgressBarVisibility(true);
		
		setProgressBarIndeterminateVisibility(true);
		this.mSearchThread = new Thread(new Runnable() {
			public void run() {
				// If the thread was interrupted, it returns without posting the completion step,
				// so the progress indicators are left as they are.
				findMatches(getResources(), mQuery);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				// The current thread is captured so that the UI-side check can tell whether a
				// newer search has replaced this one.
				final Thread searchThread = Thread.currentThread();
				runOnUiThread(new Runnable() {
					public void run() {
						if (searchThread != mSearchThread) {
							return;
						}
						// With no results, the progress text becomes a padded, clickable "not
						// found" entry that reopens the search UI.
						if (mSearchResultsAdapter.getCount() == 0) {
							mSearchProgressBar.setVisibility(View.GONE);
							mSearchProgressText.setPadding(10, 10, 10, 10);
							mSearchProgressText
							.setBackgroundResource(R.drawable.view_item_bg);
							mSearchProgressText.setText(R.string.search_notfound);
							mSearchProgressText.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									onSearchRequested();
								}
							});
						}
						
						updateHeader(true);
						
						setProgressBarIndeterminateVisibility(false);
						setProgressBarVisibility(false);
					}
				});
			}
		}, "Searching");
		this.mSearchThread.start();
	}
  
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		// The adapter's items are TravelItem objects, so the cast holds for anything shown in this
		// list.
		TravelItem item = (TravelItem) adapterView.getItemAtPosition(position);
		launchDetail(item);
	}
  
	/**
	 * Puts the headline and the item into the intent as extras. If starting the activity fails, it
	 * retries with the same simple class name under the app package, then under a sibling "ttg"
	 * package. Example: for package a.b.app, ".DestinationDetailActivity" is tried first as
	 * a.b.app.DestinationDetailActivity and then as a.b.ttg.DestinationDetailActivity.
	 */
	private void launchDetail(TravelItem item) {
		Intent intent = new Intent(this,
		DestinationDetailActivity.class);

		// no need to parse any contact data here
		item.setContactData(null);
		intent.putExtra("tlc.title", item.getHeadline());
		intent.putExtra("tlc.travelitem", item);
		
		if (TabletHelper.isTablet(this)) {
			intent.setClass(this,
					DestinationDetailActivity_Dialog.class);
		}
		
		try {
			startActivity(intent);
		} catch (Exception e) {
			try {
				String cn = intent.getComponent().getClassName()
						.substring(
								intent.getComponent().getClassName()
										.lastIndexOf("."));
				intent.setClassName(getPackageName(), getPackageName() + cn);
				startActivity(intent);
			} catch (Exception f) {
				try {
					String cn = intent.getComponent().getClassName()
							.substring(
									intent.getComponent().getClassName()
											.lastIndexOf("."));
					intent.setClassName(
							getPackageName(),
							getPackageName().substring(0,
									getPackageName().lastIndexOf('.') + 1)
									+ "ttg" + cn);
					startActivity(intent);
				} catch (Exception z) {
					Log.e(getClass().getName(), "failed", z);
				}
			}
		}
	}
	
	/**
	 * Runs on the search thread. Each destination code is resolved to a resource id, its content
	 * is read, and its matches are gathered into a fresh list. Each non-empty list is posted to
	 * the UI thread, so results appear one destination at a time. Any exception ends the loop but
	 * is only logged, so executeSearch still posts its completion step.
	 */
	private void findMatches(Resources resources, String query) {
		String lcQuery = query.toLowerCase();
		
		try{
			String filesToCheck [] = SearchItems.getInstance().checkSearchableOtherDestinations(resources);
			
			final int max = filesToCheck.length;
			this.mSearchProgressBar.setMax(max);
			
			for (int i = 0; i < filesToCheck.length; i++) {
				
				final String destinationCode=filesToCheck[i];
				// A new final list for each destination ensures that the posted runnable sees only
				// this destination's matches.
				final List<TravelItem> matchingItems=new ArrayList<TravelItem>();

				TravelContent tc = TravelContentRepository.readContent(getResources(), SearchItems.getResourceIdentifier(getResources(), destinationCode, getPackageName()), null);
				if (tc!=null && tc.getTravelItems()!=null) {
					Log.d("SearchActivity check file","GTTG "+destinationCode+" "+tc.getTravelItems().size());
					for (TravelItem ti : tc.getTravelItems()) {
						boolean match = doesMatch(ti.getHeadline(), lcQuery);
						// The non-short-circuit |= evaluates all three fields, and a hit in any
						// one of them makes the item match.
						match |= doesMatch(ti.getCat(), lcQuery);
						match |= doesMatch(ti.getContactData(), lcQuery);
						
						if (match) {
							matchingItems.add(ti);
						}
					}
				}
				
				// Checked after each destination and before posting, so a cancelled search adds
				// nothing for the remaining destinations.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				
				if (!matchingItems.isEmpty()) {
					final Thread searchThread = Thread.currentThread();
					runOnUiThread(new Runnable() {
						public void run() {
							if (searchThread != mSearchThread) {
								return;
							}
							mSearchResultsAdapter.addItems(matchingItems);
							updateHeader(false);
						}
					});
				}
				
				// The window progress scale is 0..10000, and the integer division happens first.
				// Example: with 3 files, 10000/3 = 3333, giving 0, 3333 and 6666. With no files
				// the loop never runs, so nothing is ever divided by zero.
				setProgress(10000/max*i);
				
				this.mSearchProgressBar.setProgress(i);
			}
		} catch (Exception e) {
		   Log.e(getClass().getName(), "failed to search in resources", e);
		}
	}
  
	/**
	 * Case-insensitive substring test: a null haystack never matches, and an empty needle matches
	 * any non-null haystack.
	 */
	private boolean doesMatch(String haystack, String lcNeedle) {
		return haystack != null 
		       && haystack.toLowerCase().indexOf(lcNeedle) != -1;
	}
  
	/**
	 * This only interrupts; mSearchThread keeps pointing at the old thread, which stops at the
	 * interrupt checks in findMatches and in the worker's run.
	 */
	private void cancelSearch() {
		if (this.mSearchThread != null) {
			if ( this.mSearchThread.isAlive()) {
				Log.e("thread working","destroy activity");
				this.mSearchThread.interrupt();
			}
		}
	}
  
	/**
	 * Example with template T and 4 results: " T 4..." while searching, then " T 4" once done is
	 * true.
	 */
	private void updateHeader(boolean done) {
		StringBuilder sb = new StringBuilder(" " + mHeaderTemplate);
		sb.append(" ");
		sb.append(this.mSearchResultsAdapter.getCount());
		if (!done) {
			sb.append("...");
		}
		setTitle(sb);
	}
}
