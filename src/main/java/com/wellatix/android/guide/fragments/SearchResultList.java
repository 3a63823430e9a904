/*
 * Searches the app's travel content for a text query on a background thread and lists the matches,
 * showing the chosen item's detail in the activity's detail pane. init picks a path by intent
 * action: VIEW opens one item in a dialog activity and finishes the host, and SEARCH builds the
 * adapter, progress views and header, then starts the worker. The worker reads one file per
 * searchable, posts its matches to the UI thread file by file, and then posts a final step.
 * mSearchThread works as a token, because posted UI work runs only while it still names the worker
 * that posted it.
 */
package com.wellatix.android.guide.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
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

public class SearchResultList extends ListFragment implements
		AdapterView.OnItemClickListener
{

	private static final int MENU_SEARCH = Menu.FIRST + 0;

	protected String mQuery;

	protected String mHeaderTemplate;

	private MenuScreenSearchAdapter mSearchResultsAdapter;

	private Thread mSearchThread;

	private ProgressBar mSearchProgressBar;

	private TextView mSearchProgressText;

	/**
	 * Holds the first result while it is auto-shown and highlighted. The next click clears both.
	 */
	TravelItem firstListItem;

	/**
	 * When true, clicks on items that have a location go to the map fragment in the detail pane.
	 * Every path that shows a detail fragment resets it to false.
	 */
	public boolean isMapView = false;

	public static SearchResultList newInstance(Intent somethingforfutureuseintent,
			TravelItem somethingforfutureuseolder)
	{
		SearchResultList detailView = new SearchResultList();
		return detailView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.main, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs once the view exists, because initList and initProgress look up views.
		init(getActivity().getIntent());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelSearch();
	}

	void init(Intent intent)
	{
		getActivity().setTitle(R.string.search_label);

		// Any other action leaves the fragment with no adapter and no search.
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action))
		{
			view(intent);
		}
		else if (Intent.ACTION_SEARCH.equals(action))
		{
			search(intent);
		}
	}

	void view(Intent intent)
	{
		// The items must be loaded before getSelection resolves the intent's data string. The host
		// finishes right after starting the dialog, so only the dialog stays open.
		SearchItems.getInstance().ensureLoaded(getResources(),
				intent.getPackage(), getActivity());

		TravelItem ti = SearchItems.getInstance().getSelection(intent.getDataString());
		launchDetail(ti);
		getActivity().finish();
	}

	void search(Intent intent)
	{
		// The worker thread reads mQuery and mHeaderTemplate, so they are set before executeSearch
		// starts it.
		mQuery = intent.getStringExtra(SearchManager.QUERY);

		mHeaderTemplate = getString(R.string.search_results, mQuery);

		// updateHeader reads the adapter count, so initList has to run before it.
		initList();

		initProgress();

		updateHeader(false);

		executeSearch();
	}

	void initFooter()
	{
		ViewStub stub = (ViewStub) getActivity().findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_text);
		View footer = stub.inflate();

		TextView category = (TextView) footer.findViewById(R.id.footer_text);
		category.setText(R.string.search_label);

		FooterHelper.adaptHome(getActivity(), footer);
	}

	void initList()
	{
		mSearchResultsAdapter = new MenuScreenSearchAdapter(getActivity());
		ListView list = getListView();
		setListAdapter(mSearchResultsAdapter);
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);
		// Single choice lets the clicked row stay checked until clearListSelections clears it.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	void initProgress()
	{
		// These views are looked up in the activity's layout, not in this fragment's view.
		mSearchProgressBar = (ProgressBar) getActivity().findViewById(
				android.R.id.progress);

		mSearchProgressText = (TextView) getActivity().findViewById(
				R.id.progresstext);
		mSearchProgressText.setText(R.string.p_data_search);
	}

	protected void executeSearch()
	{

		Log.d("im searchactivity", "searchactivity executeSearch");

		getActivity().setProgressBarVisibility(true);
		getActivity().setProgressBarIndeterminateVisibility(true);

		mSearchThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				findMatches(getResources(), mQuery);

				final Thread worker = Thread.currentThread();
				final android.support.v4.app.FragmentActivity activity = getActivity();
				// Nothing is posted if the fragment has detached or the search was cancelled.
				if (activity == null || worker.isInterrupted())
				{
					return;
				}

				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{ // update ui
						// Checked again on the UI thread, because a detach or a new search can
						// happen between posting and running.
						if (getActivity() == null || worker != mSearchThread)
						{
							return;
						}

						// With no results the spinner is hidden, and the text becomes a tappable
						// not-found message that reopens the search UI.
						if (mSearchResultsAdapter.getCount() == 0)
						{
							mSearchProgressBar.setVisibility(View.GONE);
							mSearchProgressText.setPadding(10, 10, 10, 10);
							mSearchProgressText
									.setBackgroundResource(R.drawable.view_item_bg);
							mSearchProgressText
									.setText(R.string.search_notfound);
							mSearchProgressText
									.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											Log.d("im searchactivity",
													"searchactivity onSearchRequested");
											getActivity().onSearchRequested();
										}
									});
						}

						updateHeader(true);
						getActivity().setProgressBarIndeterminateVisibility(
								false);
						getActivity().setProgressBarVisibility(false);
						// The per-file posts were queued earlier on the same UI thread, so by now
						// the adapter holds every match. The first result is shown and
						// highlighted; with none, an empty fragment fills the detail pane.
						if (mSearchResultsAdapter != null && mSearchResultsAdapter.getTravelItems() != null && mSearchResultsAdapter.getTravelItems().size() > 0)
						{
							showDetail(mSearchResultsAdapter.getTravelItems().get(0));
							mSearchResultsAdapter.highlightFirstItem(true);
							firstListItem = mSearchResultsAdapter.getTravelItems().get(0);
						}
						else
						{
							Fragment empty = Empty_Fragment.newInstance();
							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, empty).commit();
						}
					}
				});
			}
		}, "Searching");

		mSearchThread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id)
	{
		TravelItem item = (TravelItem) list.getItemAtPosition(position);
		// The first click after auto-selection removes that highlight. The row background is reset
		// only when row 0 is on screen, since getChildAt(0) is the top visible row.
		if (firstListItem != null)
		{
			if (getListView().getFirstVisiblePosition() == 0)
				getListView().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg));
			mSearchResultsAdapter.highlightFirstItem(false);
			firstListItem = null;
		}

		// Outside map mode, or for an item without a location, a detail opens. Otherwise the point
		// goes to the online or offline map fragment, matching the offline state, and a detail
		// opens if the pane holds none.
		if (!isMapView || !item.hasLocation())
		{
			isMapView = false;
			launchDetailOnClick(item);
		}
		else if (isMapView && item.hasLocation())
		{
			if (!TabletHelper.isOffline(getActivity()))
			{
				TravelMenuOnlineMap_Fragment theMapFragment = (TravelMenuOnlineMap_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);
				if (theMapFragment != null)
					theMapFragment.showPoint(item);
				else
				{
					isMapView = false;
					launchDetailOnClick(item);
				}
			}
			else
			{
				TravelMenuOfflineMap_Fragment theMapFragment = (TravelMenuOfflineMap_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);
				if (theMapFragment != null)
					theMapFragment.showPoint(item);
				else
				{
					isMapView = false;
					launchDetailOnClick(item);
				}
			}

		}

	}

	private void launchDetailOnClick(TravelItem item)
	{

		Intent i = null;
		try
		{
			// If handle throws, i stays null and the detail fragment is built with a null intent.
			i = DisplayController.handle(getActivity(), item);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		TravelMenuDetailFragment detailitem = TravelMenuDetailFragment
				.newInstance(i, null, false, mSearchResultsAdapter.getGeoTravelItems());
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.detailview, detailitem).commit();
	}

	private void launchDetail(TravelItem item)
	{
		// The dialog gets the item under "tlc.travelitem" and uses its category as the title.
		Intent intent = new Intent(getActivity(), TravelDetail_Dialog.class);
		intent.putExtra("tlc.travelitem", item);
		intent.putExtra("tlc.title", item.getCat());

		getActivity().startActivity(intent);
	}

	private void findMatches(Resources resources, String query)
	{
		// Lowercased once, so doesMatch only lowercases each field, which gives case-insensitive
		// substring matching.
		query = query.toLowerCase();
		try
		{
			String[] searchablescat = SearchItems.getInstance()
					.checkSearchable(resources);

			int numOfSearchables = searchablescat.length;
			// The bar counts files, and each searchable is read from "<name>.tlc".
			mSearchProgressBar.setMax(numOfSearchables);
			for (int indexOfSearchables = 0; indexOfSearchables < searchablescat.length; indexOfSearchables++)
			{
				String searchable = searchablescat[indexOfSearchables];
				final List<TravelItem> aMatchingItems = new ArrayList<TravelItem>();
				Log.d("Search", "GTTG Search" + searchable);

				TravelContent content = TravelContentRepository.readContent(
						getActivity().getApplicationContext(), searchable
								+ ".tlc", searchable);

				if (content != null && content.getTravelItems() != null)
				{
					for (TravelItem ti : content.getTravelItems())
					{
						// The non-short-circuit | tests all three fields, but a matching item is
						// still added only once.
						boolean matches = doesMatch(ti.getHeadline(), query)
								| doesMatch(ti.getCat(), query)
								| doesMatch(ti.getDescription(), query);
						if (matches)
						{
							aMatchingItems.add(ti);
						}
					}
				}

				// Checked once per searchable after it has been read, so a cancel takes effect
				// only between files; results already posted stay in the list unless a newer search
				// has replaced this one.
				if (Thread.currentThread().isInterrupted())
				{
					return;
				}

				if (!aMatchingItems.isEmpty())
				{
					final Thread worker = Thread.currentThread();
					getActivity().runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							// a newer search has replaced this one and its adapter
							if (worker != mSearchThread)
							{
								return;
							}
							mSearchResultsAdapter.addItems(aMatchingItems);
							updateHeader(false);
						}
					});
				}

				// Activity progress runs from 0 to 10000, and the division happens first. With 3
				// searchables the step is 3333, so files 0, 1 and 2 report 0, 3333 and 6666. An
				// empty array skips the loop, so there is no division by zero.
				int progress = (10000 / numOfSearchables) * indexOfSearchables;
				getActivity().setProgress(progress);
				mSearchProgressBar.setProgress(indexOfSearchables);
			}
		} catch (Exception e)
		{
			// Any exception ends the loop early. The worker still posts its completion step
			// afterwards.
			Log.e(getClass().getName(), "failed to search in resources", e);
		}

	}

	private boolean doesMatch(String str, String query)
	{
		// A null field never matches. An empty query matches every non-null field.
		return str != null && str.toLowerCase().indexOf(query) != -1;
	}

	private void cancelSearch()
	{
		if (mSearchThread != null && mSearchThread.isAlive())
		{
			Log.e("thread working", "destroy activity");
			// interrupt only sets a flag. The worker finishes the file it is reading before it
			// checks.
			mSearchThread.interrupt();
		}
	}

	/**
	 * With a template T and 3 items, the title reads " T 3..." while the search runs and " T 3"
	 * once it has finished.
	 */
	protected void updateHeader(boolean finished)
	{
		StringBuilder header = new StringBuilder(" ");

		header.append(mHeaderTemplate);
		header.append(" ");
		header.append(mSearchResultsAdapter.getCount());
		if (!finished)
		{
			header.append("...");
		}

		getActivity().setTitle(header);
	}

	protected void onActivitysNewIntent()
	{
		// Stops the running search; the next init recreates adapter, views and thread.
		cancelSearch();
		mQuery = null;
		mHeaderTemplate = null;
		mSearchResultsAdapter = null;
		// Once the token is null, any runnable still queued by the old worker returns early.
		mSearchThread = null;
		mSearchProgressBar = null;
		mSearchProgressText = null;
	}

	public void showDetail(TravelItem item)
	{
		// lookupContext returns null on failure, and the detail is then built with a null intent.
		Fragment detailfragment = TravelMenuDetailFragment.newInstance(lookupContext(item), null, false, mSearchResultsAdapter.getGeoTravelItems());
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, detailfragment).commit();
		isMapView = false;
	}

	protected synchronized Intent lookupContext(TravelItem item)
	{
		Intent screenContext = null;
		try
		{
			Log.d("package name", getActivity().getPackageName());
			screenContext = DisplayController.handle(getActivity(),
					getActivity().getApplicationContext(), item);

		} catch (Exception e)
		{
			Log.e(StartActivity.class.getName(),
					"failed to show load travelitem context", e);
		}
		return screenContext;
	}

	public void clearListSelections()
	{
		getListView().clearChoices();
		getListView().clearFocus();
	}

}
