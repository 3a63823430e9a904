/*
 * Runs a filtered search over travel content resources on a background thread and lists the
 * matches, sorted by distance, with a live count in the title. init reads the travel item and
 * display context from the intent extras. search then builds the layout, list adapter, progress
 * views and location hookup before executeSearch starts the worker. findMatches walks each
 * resource code, keeps the items that pass every filter item in the display context, and can
 * narrow them with an availability request. Each batch is posted to the adapter on the UI thread.
 * mIndex and mMaxCount are shared between the worker and the rest of the activity and cap how many
 * matches get added.
 */
package com.wellatix.android.guide;

import android.app.ListActivity;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.menuadapter.MenuScreenSearchLocationAdapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself as the list's item click listener and as the adapter's callback in initList.
 */
public class SearchPropertiesActivity extends ListActivity implements OnItemClickListener {

	private DisplayContext	mDisplayContext;
	private TravelItem		mTravelItem;
	private Thread			mSearchThread;
	protected String		mHeaderTemplate;
	protected String		mQuery;
	/**
	 * Counts every matching item across all resources in one run, including matches beyond the
	 * cap. findMatches resets it to zero at the start of each run.
	 */
	int						mIndex	= 0;
	/**
	 * Matches are added only while mIndex is at most this value. A checkfree filter that needs a
	 * server check raises it to 5000, and findMatches sets it back to 200 at the start of each run.
	 */
	int						mMaxCount = 200;

	/** Menu Item ID for performing a search.
	 */
	private static final int		MENU_SEARCH			= Menu.FIRST;

	private ProgressBar				mSearchProgressBar;
	private TextView				mSearchProgressText;
	private MenuScreenSearchLocationAdapter	mSearchResultsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which runs later in search
		// via init.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		init(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// These fields are cleared so that init rebuilds the adapter, progress views and thread
		// for the new intent instead of reusing the previous run's.
		mQuery = null;
		mHeaderTemplate = null;
		mSearchResultsAdapter = null;
		cancelSearch();
		mSearchThread = null;
		mSearchProgressBar = null;
		mSearchProgressText = null;

		init(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The worker checks for interruption only after finishing a resource, so a running search
		// stops at the next resource boundary.
		cancelSearch();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSearchResultsAdapter != null) {
			// Posting defers the location toggle until this lifecycle callback has returned, while
			// still running on the main thread.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					mSearchResultsAdapter.enableLocationUpdates();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mSearchResultsAdapter != null) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					mSearchResultsAdapter.disableLocationUpdates();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, 0, R.string.search_menu).setIcon(
			android.R.drawable.ic_search_category_default).setAlphabeticShortcut('s');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Search the user's content.
		case MENU_SEARCH:
			onSearchRequested();
			return true;
		case android.R.id.home:
			
			// Rewrites the start activity's class into this app's package, keeping the leading dot
			// from lastIndexOf. For example, "a.b.Main" becomes getPackageName() + ".Main". If
			// that fails, the unmodified class is tried, then the rewrite again with a log line.
			Intent mainIntent = new Intent(SearchPropertiesActivity.this, MenuHelper.getStartActivity(this));
			String aClassName = mainIntent.getComponent().getClassName();
			aClassName = aClassName.substring(aClassName.lastIndexOf("."));
			mainIntent.setClassName(getPackageName(), getPackageName() + aClassName);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(mainIntent);
			} catch (Exception e) {
				try {
					mainIntent = new Intent(this, MenuHelper.getStartActivity(this));
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);

				} catch (Exception e2) {
					aClassName = mainIntent.getComponent().getClassName();
					aClassName = aClassName.substring(aClassName.lastIndexOf("."));
					Log.e("Package", "classNameFor Intent: " + aClassName);
					mainIntent.setClassName(getPackageName(), getPackageName() + aClassName);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
				}
			}
		}
		// The super result is returned even after the home case has started an activity.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Expects extras holding "tlc.travelitem" and "tlc.displaycontext"; the headline and the
	 * search both depend on them.
	 */
	void init(Intent intent) {

		Bundle bundle = intent.getExtras();
		mTravelItem = (TravelItem) bundle.get("tlc.travelitem");
		mDisplayContext = (DisplayContext) bundle.getSerializable("tlc.displaycontext");

		setTitle(mTravelItem.getHeadline());

		if(getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		search(intent);
	}

	void search (Intent intent){
		mHeaderTemplate = getString(R.string.search_properties_results);

		// The layout must be set before initList and initProgress, which look up views inside it.
		setContentView(R.layout.main);
		HeaderHelper.hideApplicationHeader(this);

		initList();
		initProgress();
		initLocation();

		// Shows a count of 0 with a trailing "..." while the worker runs.
		updateHeader(false);

		executeSearch();
	}
	
	

	/**
	 * Warns when the run counted more matches than the cap. A ViewStub is replaced on inflate, so
	 * this expects to run once per layout.
	 */
	void initFooter() {
		
		if (mIndex > mMaxCount) {
			Toast.makeText(this, getString(R.string.search_toomany), Toast.LENGTH_SHORT).show();
		}
		
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_map);
		
		View footer = stub.inflate();		
        
		TextView headline = (TextView) footer.findViewById(R.id.footer_text);
        headline.setText(mTravelItem.getHeadline());
        
		FooterHelper.adaptMap(this, footer, mSearchResultsAdapter);
	}

	void initList() {
		// Initialise the results adapter.
		mSearchResultsAdapter = new MenuScreenSearchLocationAdapter(this, R.layout.menu_screen_3, new ArrayList<TravelItem>());

		mSearchResultsAdapter.setCallback(SearchPropertiesActivity.this);
		// Distance sorting relies on the LocationManager handed over in initLocation.
		mSearchResultsAdapter.setSortByDistance(true);

		ListView list = getListView();
		list.setAdapter(mSearchResultsAdapter);
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);
	}

	void initProgress() {
		mSearchProgressBar = (ProgressBar) findViewById(android.R.id.progress);
		mSearchProgressText = (TextView) findViewById(R.id.progresstext);

		mSearchProgressText.setText(R.string.p_data_search);
	}

	protected void executeSearch() {
		Log.d("im searchactivity", "searchactivity executeSearch");
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);

		// The worker scans all resources first, then posts a single final UI step that runs even
		// if the scan stopped on an exception.
		mSearchThread = new Thread(new Runnable() {

			@Override
			public void run() {

				final Thread worker = Thread.currentThread();
				findMatches(getResources());
				if (Thread.currentThread().isInterrupted()) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mSearchThread != worker) {
							return;
						}
						// With no results, the progress bar is hidden and the text becomes a
						// tappable "not found" entry that reopens search.
						if (mSearchResultsAdapter.getCount() == 0) {
							mSearchProgressBar.setVisibility(View.GONE);
							mSearchProgressText.setPadding(10, 10, 10, 10);
							mSearchProgressText.setBackgroundResource(R.drawable.view_item_bg);
							mSearchProgressText.setText(R.string.search_notfound);
							mSearchProgressText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.d("im searchactivity", "searchactivity onSearchRequested");
									onSearchRequested();
								}
							});
						}

						// The final header drops the trailing "..." to signal completion.
						updateHeader(true);
						setProgressBarIndeterminateVisibility(false);
						setProgressBarVisibility(false);
					}
				});
			}
		}, "Searching");
		mSearchThread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TravelItem selectedItem = (TravelItem) parent.getItemAtPosition(position);
		showResultItem(selectedItem);
	}

	private void showResultItem(TravelItem aDisplayItem) {
		Intent i = null;
		try {
			i = DisplayController.handle(this, aDisplayItem);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		i.putExtra("tlc.title", getString(R.string.search_label));
		// Tries three launches in turn: the intent as built, then the same simple class name under
		// this package, then under a sibling package whose last segment is replaced by "ttg". For
		// example, package "com.x.guide" yields "com.x.ttg" plus ".Cls".
		try {
			startActivity(i);
		} catch (Exception e) {
			try {
				String aClassName = i.getComponent().getClassName();
				aClassName = aClassName.substring(aClassName.lastIndexOf("."));
				i.setClassName(getPackageName(), this.getPackageName() + aClassName);
				startActivity(i);
			} catch (Exception e2) {
				try {
					String aClassName = i.getComponent().getClassName();
					aClassName = aClassName.substring(aClassName.lastIndexOf("."));
					i.setClassName(getPackageName(), this.getPackageName().substring(0, this.getPackageName().lastIndexOf('.') + 1) + "ttg" + aClassName);
					startActivity(i);
				} catch (Exception e3) {
					Log.e(getClass().getName(), "failed", e3);
				}
			}
		}
	}

	private void findMatches(Resources aResources) {

		mIndex = 0;
		mMaxCount = 200;
		final Thread worker = Thread.currentThread();
		
		try {

			// Uses the item's own resource codes, or falls back to every searchable resource when
			// it has none.
			String[] myResources = mTravelItem.getCodes();
			if (myResources == null || myResources.length == 0){
				myResources = SearchItems.getInstance().checkSearchable(aResources);
			}

			// The bar's max is the number of resources, while window progress is scaled to
			// 0..10000. With 4 resources, step i=2 gives 10000/4*2 = 5000. The division is
			// integer, so 3 resources step by 3333.
			final int progressBarSteps = myResources.length;
			mSearchProgressBar.setMax(progressBarSteps);

			String myCheckFreeInterval = "";
			boolean myDoCheckFree = false;
			
			
			for (int i = 0; i < myResources.length; i++) {
				final List<TravelItem> matchedItems = new ArrayList<TravelItem>();

				String aResourceName = myResources[i];

				
				Log.d("Search", "SearchProps aResourceName "+aResourceName);
				// search in default index
				int aContentFileReference = SearchItems.getResourceIdentifier(aResources, aResourceName, getPackageName());

				// getResourceIdentifier yields 0 when no such resource exists. The resource is
				// then skipped, but its progress step still counts.
				if (aContentFileReference != 0) {

					// get travel content, only items!
					TravelContent myContent = TravelContentRepository.readContent(getApplicationContext(), aResourceName + ".tlc", aResourceName);
					
					if (myContent == null || myContent.getTravelItems() == null || myContent.getTravelItems().size() == 0) {
						myContent = TravelContentRepository.readContent(aResources, aContentFileReference, null);	
					}

					// check item and see if belegungsplan check is required!
					for (TravelItem item : myContent.getTravelItems()) {

						// An item must pass every filter item (AND, with non-short-circuit &).
						// "single" and "text" test one lower-cased query. "multiple" requires
						// every "#"-separated part to match contact data. The shared mQuery field
						// is overwritten on each test.
						boolean isMatch = true;

						for (TravelItem filterItem : mDisplayContext.getAllItems()) {

							if (filterItem.getScreentype() != null && filterItem.getScreentype().equals("single")) {

								mQuery = filterItem.getContactData();

								if (mQuery != null) {
									mQuery = mQuery.toLowerCase();
									isMatch = isMatch & doesMatchInItem(item, mQuery, new String[] { "contactdata" });
								}

							} else if (filterItem.getScreentype() != null && filterItem.getScreentype().equals("multiple")) {

								if (filterItem.getContactData() != null) {
									String[] mQuerys = filterItem.getContactData().split("#");

									for (int j = 0; j < mQuerys.length; j++) {
										mQuery = mQuerys[j];

										if (mQuery != null) {
											mQuery = mQuery.toLowerCase();
											isMatch = isMatch & doesMatchInItem(item, mQuery, new String[] { "contactdata" });
										}
									}
								}

							} else if (filterItem.getScreentype() != null && filterItem.getScreentype().equals("text")) {

								mQuery = filterItem.getContactData();

								if (mQuery != null) {
									mQuery = mQuery.toLowerCase();
									isMatch = isMatch & doesMatchInItem(item, mQuery, new String[] { "headline", "description" });
								}
							} else if (filterItem.getScreentype() != null && filterItem.getScreentype().equals("checkfree")) {

								if (filterItem.getBusinessHours() != null && filterItem.getBusinessHours().equals("true")) {
									
									// Only evaluated if the item still matches at this point, so
									// filter order matters. A booking website flags the whole
									// resource for a server check; without one, the item is
									// rejected.
									if (isMatch) {
										if (item.getBookingWebsite() != null && item.getBookingWebsite().length() > 0) {
											// server contact, items of this resource are checked on the server later on
											myDoCheckFree = true;
											
											if (filterItem.getContactData() != null) {
												myCheckFreeInterval  = filterItem.getContactData();
											}
											
											mMaxCount = 5000;
										} else {
											isMatch = false;
										}
									}
								}
							}
						}

						// Because mIndex is checked before it is incremented, a cap of 200 admits
						// up to 201 items, while later matches are still counted.
						if (isMatch && mIndex <= mMaxCount) {
							
							// Records which resource the item came from.
							item.setFromForPinn(aResourceName);
							matchedItems.add(item);
						}

						if (isMatch) {
							mIndex = mIndex+1;
						}
					}
				}
				
				// Replaces matchedItems in place with the items the server confirmed, or keeps them
				// all when the server cannot be asked. The flag is
				// reset per resource, while the interval is taken from the last checkfree filter
				// seen.
				if (myDoCheckFree) {
					Log.d("aResourceName", "checkFreeOnServer: " +aResourceName);
					checkFreeOnServer(matchedItems, myCheckFreeInterval);
					myDoCheckFree = false;
				}
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				// A fresh list is created per resource, so the list handed to the UI thread is
				// never touched by the worker again.
				if (!matchedItems.isEmpty()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mSearchThread != worker) {
								return;
							}
							mSearchResultsAdapter.addItems(matchedItems);
							updateHeader(false);
						}
					});
				}

				// update progress
				setProgress(10000 / progressBarSteps * i);
				mSearchProgressBar.setProgress(i);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to search in resources", e);
		}
	}

	private boolean doesMatchInItem(TravelItem aItem, String aQuery, String[] aTagsToSearchIn) {

		// ORs the match across the listed fields, so the query only needs to appear in one of
		// them.
		boolean myResult = false;

		List<String> searchFields = Arrays.asList(aTagsToSearchIn);

		if (searchFields.contains("headline")) {
			myResult = myResult | doesMatch(aItem.getHeadline(), aQuery);
		}

		if (searchFields.contains("cat")) {
			myResult = myResult | doesMatch(aItem.getCat(), aQuery);
		}

		if (searchFields.contains("description")) {
			myResult = myResult | doesMatch(aItem.getDescription(), aQuery);
		}

		if (searchFields.contains("contactdata")) {
			myResult = myResult | doesMatch(aItem.getContactData(), aQuery);
		}

		return myResult;
	}

	/**
	 * Returns {@code true} if aAttribute (lower-cased) contains aQuery or {@code false} otherwise.
	 */
	private boolean doesMatch(String aAttribute, String aQuery) {

		// The query is expected to be lower-case already. A null attribute never matches, and an
		// empty query matches any non-null attribute.
		boolean result = false;

		if (aAttribute != null) {
			aAttribute = aAttribute.toLowerCase();
			result = aAttribute.indexOf(aQuery) != -1;
		}

		return result;
	}

	private void cancelSearch() {
		if (mSearchThread != null && mSearchThread.isAlive()) {
			Log.e("thread working", "destroy activity");
			mSearchThread.interrupt();
		}
	}

	protected void updateHeader(boolean isSearchFinished) {
		// Produces " " + template + " " + count, plus "..." while running, e.g. " Results 12...".
		StringBuilder aHeader = new StringBuilder(" " + mHeaderTemplate);
		aHeader.append(" ");
		aHeader.append(mSearchResultsAdapter.getCount());
		if (!isSearchFinished)
			aHeader.append("...");
		setTitle(aHeader);
	}
	
	public void checkFreeOnServer(List<TravelItem> pMatches, String pInterval ) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar myStart = Calendar.getInstance();
		Calendar myEnd = Calendar.getInstance();
		
		
		// The interval is "#"-separated as year, month, day and length in days. The second part
		// goes straight into Calendar's zero-based month field. The end day is start day plus
		// length, and the lenient Calendar rolls it over, e.g. day 30 plus 5 in a 31-day month
		// lands in the next month.
		String[] myIntervals = pInterval.split("#");
		
		myStart.set(Integer.parseInt(myIntervals[0]), Integer.parseInt(myIntervals[1]), Integer.parseInt(myIntervals[2]));
		
		myEnd.set(Integer.parseInt(myIntervals[0]), Integer.parseInt(myIntervals[1]), Integer.parseInt(myIntervals[2])+Integer.parseInt(myIntervals[3]));
		
		
		String myFrom = sdf.format(myStart.getTime());
		String myTo = sdf.format(myEnd.getTime());
		
		List<TravelItem> filteredItems = new ArrayList<TravelItem>(10);
		StringBuilder myLoids = new StringBuilder();

		// get all UDIDs
		for (TravelItem myItem :pMatches) {

			if (myItem.getBookingWebsite() != null && myItem.getBookingWebsite().length() > 0) {

				try {
					// Takes the text between "vID=" and the character before "lang=", e.g.
					// "vID=123&lang=de" gives "123". The ID is stored via setType; a missing
					// marker throws and sets the type to null, so the item cannot pass later.
					String myUDI = myItem.getBookingWebsite().substring(myItem.getBookingWebsite().indexOf("vID=")+4, myItem.getBookingWebsite().indexOf("lang=")-1);
					myItem.setType(myUDI);
					
					// collect loids
					if (myLoids.length() == 0) {
						myLoids.append(myUDI);
					} else {
						myLoids.append(",");
						myLoids.append(myUDI);
					}
				
				} catch (Exception e) {
					myItem.setType(null);
				}
			}
		}
		
		// Check venue, if server reply contains a valid UDI, free entry is found!
		if (myLoids.length() > 0) {
			String aUrl = getString(R.string.url_availability) + "php/belegungsplan2/checkbelegung.php?von="+ myFrom + "&bis="+ myTo + "&LOID=" + myLoids;
			Log.d("checkFreeOnServer", "checkFreeOnServer, call "+ aUrl);
			BufferedReader reader = null;
			String currentLine = "";
			String myContent = "";
			try {
				
				URL myUrl = new URL(aUrl);
				URLConnection conn = myUrl.openConnection();
				conn.setReadTimeout(8000);
				conn.setConnectTimeout(8000);
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	
				while ((currentLine = reader.readLine()) != null) {
					myContent += currentLine;
				}
	
				if (myContent != null) {
					for (TravelItem myItem : pMatches) {
						if (myItem.getType() != null && myItem.getType().length() >0) {
							// An item is kept when the reply contains its ID enclosed as ">ID<",
							// i.e. as element text.
							if (myContent.indexOf(">"+myItem.getType() + "<") != -1) {
								// remember matching ID
								filteredItems.add(myItem);
							}
						}
					}
				}
	
			} catch (Exception e) {
				Log.d("Error", "Internet Connection" + e.getClass().toString()
						+ e.getMessage());
				// Without an answer the matches stay unfiltered, and the user is told why.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SearchPropertiesActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ei) {
						ei.printStackTrace();
					}
				}
			}
		} else{
			Log.d("checkFreeOnServer", "checkFreeOnServer no valid UDIDs !?");
		}
		
		// only add filtered items 
		pMatches.clear();
		pMatches.addAll(filteredItems);
	}
	
	
	/**
	 * Queries one value over a fixed range and returns true if the reply contains it anywhere; it
	 * returns false on any error.
	 */
	public boolean checkFreeOnServer(String pValue) {

		String aUrl = getString(R.string.url_availability) + "php/belegungsplan2/checkbelegung.php?von=2012-07-12&bis=2012-07-14&LOID="+pValue;
		BufferedReader reader = null;
		String currentLine = "";
		String myContent = "";
		try {
			
			URL myUrl = new URL(aUrl);
			URLConnection conn = myUrl.openConnection();
			conn.setReadTimeout(8000);
			conn.setConnectTimeout(8000);
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			while ((currentLine = reader.readLine()) != null) {
				myContent += currentLine;
			}

			if (myContent != null) {
				if (myContent.indexOf(pValue) != -1){
					return true;
				}
			}

		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ei) {
					ei.printStackTrace();
				}
			}
		}
		return false;	
	}

	void initLocation() {
		LocationManager myManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Must follow initList, since the adapter is created there.
		mSearchResultsAdapter.init(myManager);
	}
}
