/*
 * Handles view and search intents for the guide on phones; on tablets it forwards the same intent
 * to SearchFragmentActivity and closes. A view intent looks up one item by its data string and
 * opens its detail screen. A search intent starts a worker thread that reads each searchable
 * content set and matches the query, case-insensitively, against each item's headline, category
 * and description. Matches are added to the list adapter on the UI thread, one batch per content
 * set, while the title shows the running count. The query, adapter, progress views and thread are
 * shared between the UI thread and the worker.
 */
package com.wellatix.android.guide;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.fragments.SearchFragmentActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.MenuScreenSearchAdapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends ListActivity implements OnItemClickListener {

    /**
     * Result text built from the query; updateHeader puts a space before it and the current result
     * count after it.
     */
    protected String mHeaderTemplate;

    protected String mQuery;

    private MenuScreenSearchAdapter mSearchResultsAdapter;

    /**
     * Worker thread running findMatches; findMatches checks its interrupt flag and cancelSearch
     * sets it.
     */
    private Thread mSearchThread;

    /**
     * Its maximum is the number of searchable content sets and its progress is the index of the
     * set being scanned.
     */
    private ProgressBar mSearchProgressBar;

    private TextView mSearchProgressText;

    private static final int MENU_SEARCH = Menu.FIRST;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
  	  super.onCreate(savedInstanceState);
  	  // The tablet branch keeps the intent's action, data and extras and only changes its target
  	  // class, so the fragment activity gets the same request and none of the phone setup runs.
  	  if(TabletHelper.isTablet(this.getApplicationContext())){
  		  final Intent intent = getIntent();
  		  intent.setClass(this.getApplicationContext(), SearchFragmentActivity.class);
  		  startActivity(intent);
  		  finish();
  	  }else{	
  		  Log.d("im searchactivity", "searchactivity ja");
  		  // Window features have to be requested before setContentView, which search() calls
  		  // through init, so these two lines must come before init.
  		  requestWindowFeature(Window.FEATURE_PROGRESS);
  		  requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
  		  init(getIntent());
  		  getActionBar().setHomeButtonEnabled(true);
  		  getActionBar().setDisplayHomeAsUpEnabled(true);
  	  }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        cancelSearch();
        // Clearing the fields lets init build a new adapter and fresh view references for the new
        // intent.
        mQuery = null;
        mHeaderTemplate = null;
        mSearchResultsAdapter = null;
        mSearchThread = null;
        mSearchProgressBar = null;
        mSearchProgressText = null;
        init(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting does not stop the scan at once; findMatches only stops after it finishes
        // the content set it is reading.
        cancelSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SEARCH, 0, R.string.search_menu).setIcon(android.R.drawable.ic_search_category_default)
                .setAlphabeticShortcut('s');
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case MENU_SEARCH:
            onSearchRequested();
            return true;
        // This case has no return, so after finish() control falls through to the super call
        // below.
        case android.R.id.home:
        	finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any action other than view or search leaves only the title set.
     */
    void init(Intent intent) {
        setTitle(R.string.search_label);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            view(intent);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent);
        }
    }

    /**
     * The data string is the key for the selection in SearchItems; finishing afterwards removes
     * this screen from the back stack.
     */
    void view(Intent intent) {
        String uri = intent.getDataString();
        TravelItem item = SearchItems.getInstance().getSelection(uri);
        launchDetail(item);
        finish();
    }

    void search(Intent intent) {
        mQuery = intent.getStringExtra(SearchManager.QUERY);
        mHeaderTemplate = getString(R.string.search_results, mQuery);
        // The layout must be set before initList and initProgress look up their views, and the
        // first header shows a count of zero with "..." before the thread starts.
        setContentView(R.layout.main);
        initList();
        initProgress();
        updateHeader(false);

        executeSearch();
    }

    void initFooter() {
        // A ViewStub can be inflated only once, so calling this a second time would find no stub.
        ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
        stub.setLayoutResource(R.layout.footer_text);
        View footerView = stub.inflate();
        TextView footerText = (TextView) footerView.findViewById(R.id.footer_text);
        footerText.setText(R.string.search_label);
        FooterHelper.adaptHome(this, footerView);
    }

    void initList() {
        mSearchResultsAdapter = new MenuScreenSearchAdapter(this);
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

    @Override
    public void onStart() {
        super.onStart();
        getTitle();
    }

    protected void executeSearch() {
    	Log.d("im searchactivity", "searchactivity executeSearch");
        setProgressBarVisibility(true);
        setProgressBarIndeterminateVisibility(true);

        // Runs on the worker: it scans everything, then posts the completion step to the UI
        // thread, where the final adapter count is read.
        final String query = mQuery;
        mSearchThread = new Thread(new Runnable() {
            public void run() {

                final Thread worker = Thread.currentThread();
                findMatches(getResources(), query);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSearchThread != worker) {
                            return;
                        }
                        // With no results, the progress text turns into a tappable "not found" box
                        // that reopens the search UI.
                        if (mSearchResultsAdapter.getCount() == 0) {
                            mSearchProgressBar.setVisibility(View.GONE);
                            mSearchProgressText.setPadding(10, 10, 10, 10);
                            mSearchProgressText.setBackgroundResource(R.drawable.view_item_bg);
                            mSearchProgressText.setText(R.string.search_notfound);
                            mSearchProgressText.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                	Log.d("im searchactivity", "searchactivity onSearchRequested");
                                    onSearchRequested();
                                }

                            });
                        }
                        // Passing true drops the trailing "..." to show that the count is final.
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
        TravelItem item = (TravelItem) parent.getItemAtPosition(position);
        launchDetail(item);
    }

    /**
     * Builds the detail intent with DisplayController and starts it. If that fails, it keeps the
     * last segment of the target class name and tries again in other packages. For example, with
     * target a.b.Detail and package com.x.app, the first retry starts com.x.app.Detail and the
     * second starts com.x.ttg.Detail.
     */
    private void launchDetail(TravelItem item) {
        Intent intent = null;
        try {
            intent = DisplayController.handle(this, item);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The detail screen receives the search label under this key.
        intent.putExtra("tlc.title", getString(R.string.search_label));
        try {
            startActivity(intent);
        } catch (Exception etl) {
            // Versuchen alternative intentId
            try {
                String activclass = intent.getComponent().getClassName();
                activclass = activclass.substring(activclass.lastIndexOf("."));
                intent.setClassName(getPackageName(), getPackageName() + activclass);
                startActivity(intent);

            } catch (Exception e) {
                // Ermöglicht PackagenamePlusextention
                try {
                    String activclass = intent.getComponent().getClassName();
                    activclass = activclass.substring(activclass.lastIndexOf("."));
                    intent.setClassName(getPackageName(), getPackageName().substring(0, getPackageName().lastIndexOf(".") + 1)
                            + "ttg" + activclass);
                    startActivity(intent);

                } catch (Exception e2) {
                    Log.e(getClass().getName(), "failed", e2);
                }

            }
        }
    }

    private void findMatches(Resources res, String query) {
        // The query is lowercased once here, and doesMatch lowercases each field, so matching
        // ignores case.
        query = query.toLowerCase();
        final Thread worker = Thread.currentThread();
        String[] searchables;
        try {
            // Suchbare
            searchables = SearchItems.getInstance().checkSearchable(res);
            TravelContent content;
            int i;
            int max = searchables.length;
            mSearchProgressBar.setMax(max);
            for (i = 0; i < searchables.length; i++) {
                final String searchable = searchables[i];
                // A new list for each content set; it is final so the posted runnable can capture
                // it and hand it to the adapter in one call.
                final List aMatchingItems = new ArrayList();
                Log.d("Search", "GTTG Search" + searchable);
                Log.i("Wellatix", "Lade Travelcontent für " + searchable + ".tlc Suche");

                content=null;
                // If a content set fails to read, the error is logged and that set is skipped
                // while the loop goes on.
                try{
                content = TravelContentRepository.readContent(getApplicationContext(),
                        searchable + ".tlc", searchable);
                }catch (Exception e) {
					Log.e("Wellatix", "Recource "+ searchable + ".tlc"+ "nicht für Suche geladen",
							e);
				}
                if (content != null && content.getTravelItems() != null) {
                    for (TravelItem candidate : content.getTravelItems()) {
                        // The non-short-circuit | always tests all three fields, but the result is
                        // the same as with ||.
                        if (doesMatch(candidate.getHeadline(), query) | doesMatch(candidate.getCat(), query)
                                | doesMatch(candidate.getDescription(), query)) {
                            aMatchingItems.add(candidate);
                        }
                    }
                }
                // The interrupt is checked only after a whole set is scanned; breaking here also
                // drops that set's matches.
                if (worker.isInterrupted()) {
                    break;
                }
                // add on ui thread
                if (!aMatchingItems.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mSearchThread != worker) {
                                return;
                            }
                            mSearchResultsAdapter.addItems(aMatchingItems);
                            updateHeader(false);
                        }
                    });
                }
                // Window progress runs from 0 to 10000, and 10000 / max uses integer division.
                // With max 3 the steps are 0, 3333 and 6666, so the loop never reports 100%;
                // completion hides the bar instead. When max is 0 the loop body never runs, so
                // there is no division by zero.
                setProgress(10000 / max * i);
                mSearchProgressBar.setProgress(i);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to search in resources", e);
        }
    }

    private boolean doesMatch(String candidate, String query) {
        boolean matched = false;
        // A null field never matches; otherwise the field matches when it contains the lowercased
        // query anywhere.
        if (candidate != null) {
            candidate = candidate.toLowerCase();
            if (candidate.indexOf(query) != -1) {
                matched = true;
            }
        }
        return matched;
    }

    private void cancelSearch() {
        // Only a thread that is still running is interrupted, so calling this before a search
        // starts or after it ends does nothing.
        if (mSearchThread != null && mSearchThread.isAlive()) {
            Log.e("thread working", "destroy activity");
            mSearchThread.interrupt();

        }
    }

    protected void updateHeader(boolean finished) {
        // For example, with template T and 4 results while still searching, the title becomes " T
        // 4...".
        StringBuilder header = new StringBuilder(" " + mHeaderTemplate);
        header.append(" ");
        header.append(mSearchResultsAdapter.getCount());
        if (!finished) {
            header.append("...");

        }
        setTitle(header);
    }
}
