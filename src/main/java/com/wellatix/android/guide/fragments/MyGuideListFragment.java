package com.wellatix.android.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wellatix.android.guide.MyGuideListActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.dialogs.MyGuideNewActivity_Dialog;
import com.wellatix.android.guide.helper.HeaderHelperFragment;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreenMyGuideAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List fragment for the "myguide" content, the tablet port of MyGuideListActivity; a click shows the
 * item in the detail pane (R.id.detailview), or on the map when the pane shows one. The list is
 * rebuilt on every resume, so entries saved in MyGuideNewActivity_Dialog show up on return.
 */
public class MyGuideListFragment extends ListFragment implements View.OnClickListener, ImageReceivedCallback,
		AdapterView.OnItemClickListener {

	/**
	 * Cache of resolved intents per item, filled by lookupContext from the loader thread.
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	protected String mTitle;
	protected TravelItem mIntroItem;
	protected AbstractLocationAwareAdapter mListAdapter;
	protected DisplayContext mDisplayContext;
	/**
	 * True while the detail pane shows a map fragment, so clicks on located items move the map.
	 */
	boolean isMapView = false;
	private boolean mFastScrollEnabled;
	private boolean mLocationEnabled;
	/**
	 * The intent whose extras configure this list; the hosting activity's intent when not set.
	 */
	private Intent mIntent;

	public void setIntent(Intent intent) {
		mIntent = intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mIntent == null) {
			mIntent = getActivity().getIntent();
		}
		// Requires extras with a DisplayContext under "tlc.displaycontext".
		Bundle extras = mIntent.getExtras();
		mTitle = extras.getString("tlc.title");
		mDisplayContext = (DisplayContext) extras.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);

		getActivity().setTitle(mTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The whole list is rebuilt on every resume, so the stored myguide content is re-read.
		init();
		if (mLocationEnabled && mListAdapter != null) {
			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.enableLocationUpdates();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationEnabled && mListAdapter != null) {
			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.disableLocationUpdates();
				}
			});
		}
	}

	/**
	 * Builds the adapter on a background thread and binds it on the UI thread.
	 */
	void init() {
		final Activity activity = getActivity();
		final AbstractLocationAwareAdapter previousAdapter = mListAdapter;
		activity.setProgressBarIndeterminateVisibility(true);
		new Thread(new Runnable() {
			public void run() {
				initAdapter();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (mLocationEnabled && previousAdapter != null && previousAdapter != mListAdapter) {
							previousAdapter.disableLocationUpdates();
						}
						// The fragment may have been detached while loading.
						if (getActivity() == null) {
							return;
						}
						initList();
						activity.setProgressBarIndeterminateVisibility(false);
					}
				});
				if (mLocationEnabled) {
					initLocation();
				}
			}
		}, "Loading and calculate").start();
	}

	public void initAdapter() {
		try {
			// Stored "myguide" content comes first; the display context's items are used when that
			// content has no item list.
			List<TravelItem> tlcList = TravelContentRepository.readContent(getActivity(), "myguide").getTravelItems();
			if (tlcList == null) {
				tlcList = mDisplayContext.getAllItems();
			}
			// A filler item with "-" texts is appended; the adapter draws the "new entry" button in
			// the last row.
			TravelItem travelItem = new TravelItem();
			travelItem.setDescription("-");
			travelItem.setCat("-");
			travelItem.setHeadline("-");
			tlcList.add(travelItem);
			for (TravelItem item : tlcList) {
				lookupContext(item);
			}

			mListAdapter = new MenuScreenMyGuideAdapter(getActivity(), R.layout.menu_screen_2, tlcList, this,
					mDisplayContext.getmSourceTravelItem().getIcon(), tlcList.size(), this);
			mListAdapter.setCallback(getActivity());
		} catch (Exception e) {
			Log.e(MyGuideListActivity.class.getName(), "failed to init tlc list adapter", e);
		}
	}

	void initLocation() {
		Activity activity = getActivity();
		if (mListAdapter != null && activity != null) {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			mListAdapter.init(lm);
		}
	}

	void initList() {
		ListView lv = getListView();
		// The header is added once, before the first adapter is set.
		if (mIntroItem != null && lv.getHeaderViewsCount() == 0) {
			HeaderHelperFragment headerHelper = new HeaderHelperFragment(this);
			headerHelper.setupHeader(mIntroItem);

			View v1 = getActivity().findViewById(R.id.contentmaintext);
			View v2 = getActivity().findViewById(R.id.contentmainexpand);
			if (v1 != null) {
				v1.setOnClickListener(this);
			}
			if (v2 != null) {
				v2.setOnClickListener(this);
			}
		}
		setListAdapter(mListAdapter);
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(mFastScrollEnabled);
	}

	/**
	 * Returns the cached Intent or asks DisplayController for one; null when that fails.
	 */
	protected synchronized Intent lookupContext(TravelItem item) {
		Intent result = mContextMap.get(item);
		if (result == null) {
			try {
				result = DisplayController.handle(getActivity().getApplicationContext(), item);
				mContextMap.put(item, result);
			} catch (Exception e) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
			}
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TravelItem item = (TravelItem) parent.getItemAtPosition(position);
		Intent intent;
		try {
			intent = lookupContext(item);
			// A null intent throws here and the click is ignored.
			if (intent.getExtras() == null || intent.getExtras().getSerializable("tlc.travelitem") == null) {
				intent.putExtra("tlc.title", item.getHeadline());
			} else {
				intent.putExtra("tlc.title", mTitle);
				if (item.getRefId() != null && item.getRefFile() != null) {
					// The referenced item replaces both the travel item extra and the title.
					TravelItem poiItem = TravelContentRepository.readContentItem(getActivity(),
							item.getRefFile() + ".tlc", item.getRefId());
					intent.putExtra("tlc.travelitem", poiItem);
					intent.putExtra("tlc.title", poiItem.getHeadline());
				}
			}
		} catch (Exception e) {
			return;
		}

		if (intent.getComponent() != null
				&& TravelDetailActivity.class.getName().equals(intent.getComponent().getClassName())) {
			// Located items on an open map only move the map; otherwise the detail pane is
			// replaced.
			if (isMapView && item.hasLocation()) {
				Fragment detail = getActivity().getSupportFragmentManager().findFragmentById(R.id.detailview);
				if (TabletHelper.isOffline(getActivity()) && detail instanceof TravelMenuOfflineMap_Fragment) {
					((TravelMenuOfflineMap_Fragment) detail).showPoint(item);
					return;
				} else if (!TabletHelper.isOffline(getActivity()) && detail instanceof TravelMenuOnlineMap_Fragment) {
					((TravelMenuOnlineMap_Fragment) detail).showPoint(item);
					return;
				}
			}
			showDetailIntent(intent);
			return;
		}

		// Launch retries: the class as given, then the same simple name in this app's package, then
		// in the sibling "ttg" package.
		try {
			startActivity(intent);
		} catch (Exception e1) {
			try {
				String part = intent.getComponent().getClassName()
						.substring(intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName() + part);
				startActivity(intent);
			} catch (Exception e2) {
				try {
					String part = intent.getComponent().getClassName()
							.substring(intent.getComponent().getClassName().lastIndexOf("."));
					intent.setClassName(getActivity().getPackageName(), getActivity().getPackageName().substring(0,
							getActivity().getPackageName().lastIndexOf('.') + 1)
							+ "ttg" + part);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed", e);
				}
			}
		}
	}

	private void showDetailIntent(Intent intent) {
		TravelMenuDetailFragment detailfragment = TravelMenuDetailFragment.newInstance(intent, mDisplayContext, false);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.detailview, detailfragment);
		ft.commit();
		isMapView = false;
	}

	public void showDetail(TravelItem item) {
		showDetailIntent(lookupContext(item));
	}

	public void clearListSelections() {
		getListView().clearChoices();
		getListView().clearFocus();
	}

	/**
	 * Header text or expander: the intro description goes into the detail pane. Any other view
	 * (the "new entry" button of the last row) opens the entry editor.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contentmaintext || v.getId() == R.id.contentmainexpand) {
			if (mIntroItem.getDescription() != null && mIntroItem.getImage() != null) {
				Drawable headerImage = null;
				int resID = getActivity().getResources().getIdentifier(mIntroItem.getImage(), "drawable",
						getActivity().getPackageName());
				if (resID != 0)
					headerImage = getResources().getDrawable(resID);
				List<TravelItem> items = new ArrayList<TravelItem>();
				for (TravelItem item : mListAdapter.getmTravelItems()) {
					if (item.hasLocation())
						items.add(item);
				}
				TravelMenuFragmentDescription fragment = TravelMenuFragmentDescription.newInstance(mDisplayContext, null,
						mIntroItem.getDescription(), headerImage, lookupContext(mIntroItem), items);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, fragment).commit();

				clearListSelections();
			}
			return;
		}
		try {
			startActivity(new Intent(getActivity(), MyGuideNewActivity_Dialog.class));
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to show new My Guide Activity", e);
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer) {
		// The callback arrives on the ImageReceiver thread.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(imageDisplayer);
		}
	}

	@Override
	public void onConnectionError(Exception e) {
	}

}
