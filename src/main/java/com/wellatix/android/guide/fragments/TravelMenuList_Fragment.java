/*
 * Shows a list of travel items for one display context taken from the host activity's intent, and
 * fills a neighbouring detail pane with whatever the intro item or a clicked item resolves to.
 * onCreate reads the title, display context and list flags from the extras. Once the activity
 * exists, a background thread builds the adapter for the screen type, caches an intent for every
 * item and starts location tracking when enabled. It then switches to the UI thread to bind the
 * list and pick the first detail fragment. Item and header clicks reuse the cached intents to
 * replace the pane or start another activity.
 */
package com.wellatix.android.guide.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.SearchActivity;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.TravelMenuActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelperFragment;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.AdAdapterForAbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen1Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen3Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen4Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen5Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreenSimpleRouteAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelMenuList_Fragment extends ListFragment implements OnClickListener, OnQueryTextListener, ImageReceivedCallback, OnItemClickListener {

	/**
	 * Item whose row was highlighted when its detail was shown at start-up; onItemClick compares
	 * headlines against it to decide whether to clear that highlight.
	 */
	TravelItem firstListItem;

	/**
	 * Resolved intents keyed by travel item, filled by lookupContext from both the loader thread
	 * and the UI thread; all access goes through that synchronized method.
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	protected String mTitle;
	/**
	 * Header item of the display context; when non-null it sets up the list header and decides
	 * which fragment fills the detail pane first.
	 */
	protected TravelItem mIntroItem;

	/**
	 * Adapter chosen by screen type in initAdapter on the loader thread, so it is still null until
	 * that thread has run; the lifecycle callbacks check for this.
	 */
	protected AbstractLocationAwareAdapter mListAdapter;
	public DisplayContext mDisplayContext;
	/**
	 * Set to true in initAdapter for screen types 2 and 3.
	 */
	boolean mMapItem = false;
	/**
	 * True while the detail pane holds a map fragment; onItemClick then moves that map to a
	 * located item instead of opening its detail.
	 */
	boolean isMapView = false;

	/**
	 * Wrapper built around mListAdapter for screen types 2, 4 and 5; when set, initList binds it
	 * instead, while counts and refreshes still use the inner adapter.
	 */
	protected AdAdapterForAbstractLocationAwareAdapter mListAdapterAd;
	/**
	 * Starts from the intent extra, default false, and initList forces it on for lists of more
	 * than 100 entries.
	 */
	private boolean mFastScrollEnabled;
	private boolean mLocationEnabled;

	private boolean mSearchEnabled;

	/**
	 * Tab bar items read once from a raw resource and shared by all instances through
	 * getFooterItem.
	 */
	public static List<TravelItem> mFooterItems;

	/**
	 * Creates an instance with no arguments; all configuration comes from the host activity's
	 * intent in onCreate.
	 */
	public static TravelMenuList_Fragment newInstance() {
		TravelMenuList_Fragment detailfragment = new TravelMenuList_Fragment();

		return detailfragment;
	}

	/**
	 * Reads configuration from the host activity's extras, which must be present and hold a
	 * serialized DisplayContext; fast scroll defaults to off and search to on when their keys are
	 * missing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Title hiding is driven by a string resource; only the exact value "yes" enables it.
		if (this.getString(R.string.hide_title).equals("yes")) {
			// hide title bar
			this.getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);

		}

		Bundle extras = getActivity().getIntent().getExtras();

		mTitle = extras.getString("tlc.title");
		mDisplayContext = (DisplayContext) extras.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);
		mSearchEnabled = extras.getBoolean("search.enabled", true);

		getActivity().setTitle(mTitle);

	}

	/**
	 * The main layout must contain a ListView with id android.R.id.list for getListView to work,
	 * plus the detail pane, footer stub and progress views used below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.main, container, false);

		return view;
	}

	/**
	 * Loading starts only once the activity exists, because init and its worker use the activity's
	 * views, resources and services.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		init();

		// Single choice mode keeps the tapped row checked until the header click or
		// clearListSelections clears it.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Updates stop only when location is enabled and an adapter was built; the call is posted
		// to the current looper to run after this callback returns.
		if (mLocationEnabled && mListAdapter != null) {
			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.disableLocationUpdates();
				}
			});
		}
	}

	/**
	 * Submitting opens the search activity; returning false leaves the search view's default
	 * handling in place.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {

		startSearch(query, getActivity());

		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Builds an ACTION_SEARCH intent for the app's search activity with the query under
	 * SearchManager.QUERY; a null query does nothing.
	 */
	static void startSearch(CharSequence query, Activity activity) {
		if (query == null) {
			return;
		}

		Intent intent = new Intent(activity, SearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(Intent.ACTION_SEARCH, true);
		intent.putExtra(SearchManager.QUERY, query.toString());
		activity.startActivity(intent);
	}

	/**
	 * Returns the first tab bar item whose screentype string names the given ScreenType, loading
	 * the list from the raw resource on the first call. The list is kept only when the content has
	 * at least one item, and a read failure is only logged. For example, an item with screentype
	 * "menu_screen_3" matches ScreenType.menu_screen_3, while a name matching no constant makes
	 * valueOf throw.
	 */
	public static TravelItem getFooterItem(Resources resources, ScreenType screenTypes) {
		if (mFooterItems == null) {
			try {
				TravelContent content = TravelContentRepository.readContent(resources, R.raw.tabbar_menu, null);
				
				if (content != null && content.getTravelItems().size() > 0) {
					mFooterItems = content.getTravelItems();
					}

			} catch (Exception ex) {
				Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.tabbar_menu, ex);
			}
		}

		for (TravelItem item : mFooterItems) {
			if (screenTypes == ScreenType.valueOf(item.getScreentype()))
				return item;
		}
		return null;
	}

	/**
	 * Mirrors onPause by restoring the plain title and restarting location updates, again posted
	 * to the current looper; nothing runs while the loader thread has not yet assigned the
	 * adapter.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mLocationEnabled && mListAdapter != null) {
			getActivity().setTitle(mTitle);

			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.enableLocationUpdates();
				}
			});
		}
	}

	/**
	 * Appends the location's accuracy to the title, e.g. title "Museums" with 25 m gives "Museums
	 * / " plus the accuracy label, a space and LocationHelper's formatting of 25; locations
	 * without accuracy leave the title unchanged.
	 */
	public void updateTitle(Location location) {
		Log.i(this.getClass().getName(), "location accuracy: " + (location != null && location.hasAccuracy()));
		if (location != null && location.hasAccuracy()) {
			getActivity().setTitle(
					mTitle + " / " + getString(R.string.location_accuracy) + " "
							+ LocationHelper.formatMeters(location.getAccuracy()));
		}
	}

	/**
	 * Shows the activity's indeterminate progress, then builds the adapter and location tracking
	 * on a worker thread, and binds the list and first detail pane on the UI thread, where the
	 * progress is hidden again.
	 */
	void init() {
		getActivity().setProgressBarIndeterminateVisibility(true);

		// The worker stops without touching the UI when the fragment is no longer attached once
		// loading finishes.
		new Thread(new Runnable() {
			public void run() {
				// Builds the adapter and caches each item's intent before any UI work is done.
				initAdapter();

				if (getActivity() == null)
					return;

				// Location setup hands the service to the adapter built just above.
				if (mLocationEnabled)
					initLocation();

				// The activity is read once into a local so the post to the UI thread cannot use a
				// null returned after a detach in between.
				final Activity activity = getActivity();
				if (activity == null)
					return;

				activity.runOnUiThread(new Runnable() {
					public void run() {

						// Checked again because the fragment may detach between posting and
						// running.
						if (getActivity() == null)
							return;

						initList();

						// An intro with a description and an image shows the description pane; an
						// intro without a description follows the first item's intent; any other
						// intro shows an empty placeholder. Without an intro the pane is left
						// unchanged.
						if (mIntroItem != null) {
							if (mIntroItem.getDescription() != null && mIntroItem.getImage() != null) {
								// Id of a bundled drawable with the image's name, or 0 when none
								// exists.
								int resId = getActivity().getResources().getIdentifier(mIntroItem.getImage(),
										"drawable", getActivity().getPackageName());

								Drawable image = null;

								try {
									// The downloaded image is looked up as content code, slash,
									// image name and ".jpg" under the files directory, e.g. code
									// "x" and image "hall" give files/x/hall.jpg.
									String path = TTG_App.loadProp(getActivity().getApplicationContext(),
											TTG_App.PROP_CONTENTCODE)
											+ "/" + mIntroItem.getImage() + ".jpg";

									File file = new File(getActivity().getApplicationContext().getFilesDir(), path);

									// decodeFile returns null for a missing or unreadable file, so
									// setDensity then throws and the catch falls back to the
									// bundled drawable.
									Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
									// Marking the bitmap as default density makes BitmapDrawable
									// scale it to the screen's density.
									bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
									image = new BitmapDrawable(getResources(), bm);
								} catch (Exception ex) {
									// fall back to the bundled drawable
									if (resId != 0)
										image = getResources().getDrawable(resId);
								}

								Intent intent = lookupContext(mIntroItem);

								// The description pane gets the intro's cached intent and the
								// context's items.
								Fragment detailfragment = TravelMenuFragmentDescription.newInstance(mDisplayContext, null,
										mIntroItem.getDescription(), image, intent, mDisplayContext.getMoreItems());

								FragmentManager fm = getActivity().getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.detailview, detailfragment);
								ft.commit();
							} else if (mIntroItem.getDescription() == null) {

								// The context's first item decides the start pane; this requires
								// getAllItems to be non-empty.
								TravelItem firstItem = mDisplayContext.getAllItems().get(0);

								Intent intent = lookupContext(firstItem);
								if (intent != null) {

									if (intent.getComponent() != null) {

										if (intent.getComponent().getClassName() != null) {

											// Detail targets with a location open a map, online or
											// offline as TabletHelper reports; without a location
											// the item's detail opens and its row is highlighted.
											if (intent.getComponent().getClassName()
													.equals("com.wellatix.android.guide.TravelDetailActivity")) {

												if (firstItem.hasLocation()) {

													if (!TabletHelper.isOffline(getActivity())) {
														// The map shows the context's source item with no
														// point preselected.
														Fragment detailfragment = TravelMenuOnlineMap_Fragment.newInstance(
																mDisplayContext.getmSourceTravelItem(), null, null);

														FragmentManager fm = getActivity().getSupportFragmentManager();
														FragmentTransaction ft = fm.beginTransaction();
														ft.replace(R.id.detailview, detailfragment);
														ft.commit();

														// Marks the pane as a map so later located clicks
														// move this map instead of replacing it.
														isMapView = true;
													} else {
														Fragment detailfragment = TravelMenuOfflineMap_Fragment.newInstance(
																mDisplayContext.getmSourceTravelItem(), null, null);

														FragmentManager fm = getActivity().getSupportFragmentManager();
														FragmentTransaction ft = fm.beginTransaction();
														ft.replace(R.id.detailview, detailfragment);
														ft.commit();

														isMapView = true;
													}

												} else {

													Log.d("TravelMenuFragmentList",
															"Startitem : " + intent.getComponent().getClassName());

													Fragment detailfragment = TravelMenuDetailFragment.newInstance(intent,
															mDisplayContext, false);

													FragmentManager fm = getActivity().getSupportFragmentManager();
													FragmentTransaction ft = fm.beginTransaction();
													ft.replace(R.id.detailview, detailfragment);
													ft.commit();

													// Remembered so onItemClick can clear the highlight
													// when a different item is chosen.
													mListAdapter.highlightFirstItem(true);
													firstListItem = firstItem;

												}
											} else if (intent.getComponent().getClassName()
													.equals("com.wellatix.android.guide.TravelMenuActivity")) {

												Log.d("TravelMenuFragmentList",
														"Startitem : " + intent.getComponent().getClassName());
												// Items that open another menu get an empty
												// placeholder pane.
												Fragment detailfragment = TravelMenuDetailDummy.newInstance();

												FragmentManager fm = getActivity().getSupportFragmentManager();
												FragmentTransaction ft = fm.beginTransaction();
												ft.replace(R.id.detailview, detailfragment);
												ft.commit();

											} else {

												Fragment detailfragment = new TravelMenuDetailDummy();

												FragmentManager fm = getActivity().getSupportFragmentManager();
												FragmentTransaction ft = fm.beginTransaction();
												ft.replace(R.id.detailview, detailfragment);
												ft.commit();
											}
										} else {
											Fragment detailfragment = new TravelMenuDetailDummy();

											FragmentManager fm = getActivity().getSupportFragmentManager();
											FragmentTransaction ft = fm.beginTransaction();
											ft.replace(R.id.detailview, detailfragment);
											ft.commit();
										}
									} else {
										Fragment detailfragment = new TravelMenuDetailDummy();

										FragmentManager fm = getActivity().getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.detailview, detailfragment);
										ft.commit();

									}

								}

							} else {
								Fragment detailfragment = new TravelMenuDetailDummy();

								FragmentManager fm = getActivity().getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.detailview, detailfragment);
								ft.commit();

							}
						}

						// Hides the progress indicator after every intro case, including when
						// there is no intro.
						getActivity().setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		}, "Loading and calculate").start();

	}

	/**
	 * Inflates the map footer into the activity's footer stub, titles it and lets FooterHelper
	 * wire it to the display context. A ViewStub is replaced by its layout when inflated, so this
	 * can run only once per layout.
	 */
	protected void initFooter() {

		ViewStub stub = (ViewStub) getActivity().findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_map);

		View view = stub.inflate();

		TextView tv = (TextView) view.findViewById(R.id.footer_text);
		tv.setText(mTitle);

		FooterHelper.adaptMap(getActivity(), view, mDisplayContext);
	}

	/**
	 * Runs on the loader thread. Caches an intent for every item, then picks the adapter class and
	 * row layout from the screen type. Screen types 2, 4 and 5 also get an ad wrapper, and any
	 * other type gets no adapter. An exception is logged and leaves the adapter fields as they
	 * were.
	 */
	public void initAdapter() {

		try {
			List<TravelItem> items = mDisplayContext.getMoreItems();
			
			// pre-calculate contexts. this gives better performance later when
			// searching the contexts of the given travel items
			for (TravelItem item : items) {
				lookupContext(item);
			}

			switch (mDisplayContext.getScreenType()) {
			case menu_screen_1:
				mListAdapter = new MenuScreen1Adapter(getActivity(), R.layout.menu_screen_1, items);

				break;
			case menu_screen_2:
				mListAdapter = new MenuScreen2Adapter(getActivity(), R.layout.menu_screen_2, items, this, mDisplayContext
						.getmSourceTravelItem().getIcon());
				mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(getActivity(), R.layout.menu_screen_2, items,
						mListAdapter);
				mListAdapterAd.setCallback(getActivity());

				mMapItem = true;

				break;
			case menu_screen_3:
				mListAdapter = new MenuScreen3Adapter(getActivity(), R.layout.menu_screen_3, items);
				// Adapters not wrapped for ads get the activity as their callback directly;
				// wrapped ones pass it to the wrapper instead.
				mListAdapter.setCallback(getActivity());

				mMapItem = true;

				break;
			case menu_screen_4:
				mListAdapter = new MenuScreen4Adapter(getActivity(), R.layout.menu_screen_4, items, this, mDisplayContext
						.getmSourceTravelItem().getIcon());
				mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(getActivity(), R.layout.menu_screen_4, items,
						mListAdapter);
				mListAdapterAd.setCallback(getActivity());

				break;
			case menu_screen_5:
				mListAdapter = new MenuScreen5Adapter(getActivity(), R.layout.menu_screen_5, items, this, mDisplayContext
						.getmSourceTravelItem().getIcon());
				mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(getActivity(), R.layout.menu_screen_4, items,
						mListAdapter);
				mListAdapterAd.setCallback(getActivity());

				break;
			case menu_screen_2_simple_route:
				mListAdapter = new MenuScreenSimpleRouteAdapter(this.getActivity(), R.layout.menu_screen_4, items, this,
						mDisplayContext.getmSourceTravelItem().getIcon());
				mListAdapter.setCallback(getActivity());

				break;
			case menu_screen_tour_list_route_me:
				mListAdapter = new MenuScreen3Adapter(getActivity(), R.layout.menu_screen_3, items);
				mListAdapter.setCallback(getActivity());

				break;
			}

		} catch (Exception ex) {
			Log.e(TravelMenuActivity.class.getName(), "failed to init tlc list adapter", ex);
		}

	}

	// ---------------CREATE LOCATION------------------------------------
	void initLocation() {

		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		mListAdapter.init(locationManager);

	}

	/**
	 * Runs on the UI thread after initAdapter. Sets up the header from the intro item and makes
	 * its text and expand views open the intro description. Binds the ad wrapper when present,
	 * enables fast scroll for long lists and turns the progress row into a "no content" notice
	 * when the list is empty.
	 */
	void initList() {

		if (mIntroItem != null) {
			HeaderHelperFragment headerHelper = new HeaderHelperFragment(this);

			// ------------using HEADERHelper---------------------
			headerHelper.setupHeader(mIntroItem);

			// onClick Event of TopView
			View v1 = getActivity().findViewById(R.id.contentmaintext);
			View v2 = getActivity().findViewById(R.id.contentmainexpand);
			if (v1 != null) {
				v1.setOnClickListener(this);
			}
			if (v2 != null) {
				v2.setOnClickListener(this);
			}

		}

		ListView listView = getListView();

		// The wrapper already holds mListAdapter, so only one of the two is bound.
		if (mListAdapterAd != null) {
			setListAdapter(mListAdapterAd);
		} else {
			setListAdapter(mListAdapter);
		}

		listView.setOnItemClickListener(this);

		// long lists always get fast scrolling
		if (mListAdapter.getCount() > 100) {
			mFastScrollEnabled = true;
		}

		// For example, 101 items enable fast scroll even when the extra said false, while exactly
		// 100 keep the extra's value.
		listView.setFastScrollEnabled(mFastScrollEnabled);

		// An empty list hides the spinner and reuses the progress text as a padded notice; both
		// views must exist in the activity's layout.
		if (mListAdapter.getCount() == 0) {

			ProgressBar progressBar = (ProgressBar) getActivity().findViewById(android.R.id.progress);
			progressBar.setVisibility(View.GONE);

			TextView progressText = (TextView) getActivity().findViewById(R.id.progresstext);

			progressText.setPadding(10, 10, 10, 10);
			progressText.setBackgroundResource(R.drawable.view_item_bg);
			progressText.setText(R.string.content_none);
		}

	}

	/**
	 * Returns the cached intent for an item, asking DisplayController on first use and storing the
	 * result. It is synchronized because the loader thread and the UI thread both call it. If
	 * resolution throws, the error is logged, nothing is cached and null is returned, so the next
	 * call tries again.
	 */
	protected synchronized Intent lookupContext(TravelItem item) {
		Intent context = mContextMap.get(item);

		if (context == null) {
			try {
				Log.d("package name", getActivity().getPackageName());
				context = DisplayController.handle(getActivity(), getActivity().getApplicationContext(), item);
				mContextMap.put(item, context);
			} catch (Exception ex) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", ex);
			}
		}

		return context;
	}

	/**
	 * Opens the item's detail in the pane and clears the map flag, so the next located click
	 * builds a map afresh instead of moving one.
	 */
	public void showDetail(TravelItem item) {

		Intent intent = lookupContext(item);

		Fragment detailfragment = TravelMenuDetailFragment.newInstance(intent, mDisplayContext, false);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.detailview, detailfragment);
		ft.commit();

		isMapView = false;
	}

	/**
	 * Routes a click through the item's cached intent. Search intents open the search dialog,
	 * detail-activity intents fill the pane or move a shown map, and any other intent starts its
	 * activity. An item without a resolved intent does nothing, because the exception this raises
	 * is caught at the end.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

		// Clicking away from the first highlighted item clears its highlight; the row is at list
		// position 2 when ads show and 1 otherwise, reset only while that row is on screen.
		TravelItem item = (TravelItem) listView.getItemAtPosition(position);

		if (firstListItem != null) {

			// Headlines, not object identity, decide whether the clicked item is the highlighted
			// one.
			if (item == null || !firstListItem.getHeadline().equals(item.getHeadline())) {

				if (AdHelper.isShowAds(getActivity())) {
					resetRowBackground(2);
				} else {
					resetRowBackground(1);
				}
				mListAdapter.notifyDataSetChanged();
			}
		}

		try {

			Intent detailintent = lookupContext(item);

			if (Intent.ACTION_SEARCH.equals(detailintent.getAction())) {
				((Activity) getActivity()).onSearchRequested();
				return;
			}

			// The title extra is the list title when the intent already carries a travel item, and
			// the clicked headline otherwise; e.g. list "Sights" and item "Tower" pass "Sights" in
			// the first case and "Tower" in the second.
			if (detailintent.getExtras() != null) {
				if (detailintent.getExtras().getSerializable("tlc.travelitem") != null) {
					detailintent.putExtra("tlc.title", mTitle);
				} else {
					detailintent.putExtra("tlc.title", item.getHeadline());
				}

			} else
				detailintent.putExtra("tlc.title", item.getHeadline());

			if (detailintent.getComponent().getClassName().equals(TravelDetailActivity.class.getName())) {

				// While a map is shown, a located item only moves it: the pane's fragment is cast
				// to the map type and asked to show the point. If the cast or call fails, a new
				// map centred on that item replaces the pane.
				if (isMapView && item.hasLocation()) {

					if (!TabletHelper.isOffline(getActivity())) {

						try {

							TravelMenuOnlineMap_Fragment mAdMapFragment = (TravelMenuOnlineMap_Fragment) getActivity()
									.getSupportFragmentManager().findFragmentById(R.id.detailview);

							mAdMapFragment.showPoint(item);
						} catch (Exception ex) {
							Fragment detailfragment = TravelMenuOnlineMap_Fragment.newInstance(
									mDisplayContext.getmSourceTravelItem(), null, item);

							FragmentManager fm = getActivity().getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.detailview, detailfragment);
							ft.commit();
						}
					} else {
						try {

							TravelMenuOfflineMap_Fragment mMapFragment = (TravelMenuOfflineMap_Fragment) getActivity()
									.getSupportFragmentManager().findFragmentById(R.id.detailview);

							mMapFragment.showPoint(item);
						} catch (Exception ex) {
							Fragment detailfragment = TravelMenuOfflineMap_Fragment.newInstance(
									mDisplayContext.getmSourceTravelItem(), null, item);

							FragmentManager fm = getActivity().getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.detailview, detailfragment);
							ft.commit();
						}

					}

				} else {

					Fragment detailfragment = TravelMenuDetailFragment.newInstance(detailintent, mDisplayContext, false);

					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.detailview, detailfragment);
					ft.commit();

				}

			} else {

				// Other intents start their activity directly; on failure the same simple class
				// name is retried under this app's package, then under a sibling "ttg" package.
				try {
					startActivity(detailintent);
				} catch (Exception ex) {
					// retry with the activity class in this app's package
					try {

						// The substring keeps the last dot, e.g. "a.b.Foo" gives ".Foo", so with
						// package "com.x.app" the target becomes "com.x.app.Foo".
						String name = detailintent.getComponent().getClassName()
								.substring(detailintent.getComponent().getClassName().lastIndexOf("."));

						detailintent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + name);

						startActivity(detailintent);
					} catch (Exception ex2) {
						try {

							String name = detailintent.getComponent().getClassName()
									.substring(detailintent.getComponent().getClassName().lastIndexOf("."));

							// Drops the last package segment and adds "ttg", e.g. package
							// "com.x.app" and ".Foo" give "com.x.ttg.Foo".
							detailintent.setClassName(getActivity().getPackageName(),
									getActivity().getPackageName().substring(0,
											getActivity().getPackageName().lastIndexOf('.') + 1)
											+ "ttg" + name);

							startActivity(detailintent);
						} catch (Exception ex3) {
							try {
								Log.e(TravelMenuList_Fragment.this.getClass().getName(), "failed", ex3);
							} catch (Exception ex4) {
							}

						}

					}

				}
			}
		} catch (Exception ex) {
			// the item's context could not be resolved; ignore the click
		}

	}

	/**
	 * Turns an adapter position into a child index by subtracting the first visible position, e.g.
	 * position 2 with first visible 1 resets child 1; rows scrolled off screen have no child and
	 * are skipped. Uses setBackground from API 16 and setBackgroundDrawable below it.
	 */
	private void resetRowBackground(int position) {
		View row = getListView().getChildAt(position - getListView().getFirstVisiblePosition());
		if (row == null)
			return;
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			row.setBackground(getResources().getDrawable(R.drawable.list_bg));
		} else {
			row.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg));
		}
	}

	/**
	 * Header views open the intro's description pane with its headline and only the bundled
	 * drawable, unlike start-up, which first tries the downloaded image and passes the context's
	 * items. The list selection is cleared so no row stays checked, and nothing happens when the
	 * intro lacks a description or image.
	 */
	@Override
	public void onClick(View arg0) {
		Intent intent = lookupContext(mIntroItem);

		if (mIntroItem.getDescription() != null && mIntroItem.getImage() != null) {
			int resId = getActivity().getResources().getIdentifier(mIntroItem.getImage(), "drawable",
					getActivity().getPackageName());

			Drawable image = null;

			if (resId != 0)
				image = getResources().getDrawable(resId);

			Fragment detailfragment = TravelMenuFragmentDescription.newInstance(mDisplayContext, mIntroItem.getHeadline(), mIntroItem
					.getDescription(), image, intent, null);

			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.detailview, detailfragment);
			ft.commit();

			getListView().clearChoices();
			getListView().clearFocus();
		}

	}

	/**
	 * Unchecks any row and drops focus, as the header click does.
	 */
	public void clearListSelections() {

		getListView().clearChoices();
		getListView().clearFocus();

	}

	/**
	 * Both ImageReceivedCallback methods are required by the interface and do nothing here.
	 */
	@Override
	public void onConnectionError(Exception ex) {

	}

	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer) {

	}

}
