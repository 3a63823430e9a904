/*
 * Shows the points of interest of one or more travel-content resources as markers on a Google map,
 * with a footer filter dialog that limits which categories are drawn. onCreate reads the
 * TravelItem from the intent and builds the footer and the map. Once the map is ready, initPois
 * loads the categories through loadAllWithLocation, places one marker per located item with a
 * per-category icon, and frames the camera with zoomToAll. The loader also builds sorts,
 * selectionMapping and _selections, which the filter dialog edits; its OK button calls
 * initRefresh, which clears the map and redraws through initPoisRefresh. mPoiContentList is shared
 * by marker placement, camera framing and info-window clicks.
 */
package com.wellatix.android.guide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.RoutePathRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class PoiMapActivity_ems extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, OnMapReadyCallback{

	/**
	 * Item passed in the launching intent; its contents array names the category resources, and
	 * its first type switches the filter to single choice.
	 */
	private TravelItem mPoiContent;
	/**
	 * One list per category, indexed like the contents array; replaced on each load and read by
	 * zoomToAll, showPointLocation and the info-window click handler.
	 */
	private List<TravelItem>[] mPoiContentList;
	private GoogleMap aMapView;
	/**
	 * Filter labels, one per category whose content has an intro item with a type or headline;
	 * built only in loadAllWithLocation.
	 */
	private Vector<String> sorts;
	/**
	 * Filter state, sized from sorts; entry k is on when the category at selectionMapping.get(k)
	 * should be drawn.
	 */
	boolean[] _selections;
	View footerView;
	/**
	 * Maps a filter index to a category index in mPoiContentList; a category missing from it has
	 * no filter entry and is always drawn.
	 */
	private Vector<Integer> selectionMapping;
	/**
	 * When true the dialog offers a single choice and only the first filter starts selected.
	 */
	private boolean singleSelect = false;

	private int singleChoiceChoosed;
	
	/**
	 * Lock held while mPoiContentList is rebuilt and markers are added.
	 */
	private Object Monitor = new Object();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras with a TravelItem under this key; getExtras
		// returns null without extras, and this line then throws.
		mPoiContent = (TravelItem) getIntent().getExtras().get("tlc.travelitem");

		// Must run before setContentView, which init calls; the indeterminate spinner is shown
		// while markers load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.m_desc_maps);

		// Only the first type is checked; a null types array or null first element keeps
		// multi-choice filtering.
		if (mPoiContent.getTypes()!=null && mPoiContent.getTypes().length>0 && mPoiContent.getTypes()[0] != null && mPoiContent.getTypes()[0].equals("single"))
			singleSelect = true;

		init();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Only the POI-location entry is added, and selecting it returns true with no further
		// action.
		menu.add(0, MENU_POILOCATION, 1, R.string.m_desc_poilocation).setIcon(
				android.R.drawable.ic_menu_myplaces);
		return super.onCreateOptionsMenu(menu);
	}

	private static final int MENU_MYLOCATION = 1;
	private static final int MENU_POILOCATION = 2;

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case MENU_MYLOCATION:
			showMyLocation();
			return true;
		case MENU_POILOCATION:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Order matters: the footer stub and the map fragment both live in the layout set here.
	 */
	void init() {
		setContentView(R.layout.map_main);
		initFooter();
		initMap();
	}

	void initRefresh() {
		// Clearing first removes the markers of categories that were just deselected before
		// anything is redrawn.
		aMapView.clear();
		changeFilterIcon(this, footerView);
		setProgressBarIndeterminateVisibility(true);

		// The worker thread only posts the work back to the UI thread, so loading and marker
		// placement run on the main thread after this method has returned.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initPoisRefresh();
						if (_selections[0]) {
							zoomToAll();
						} else {
							zoomToAll();
						}
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		}, "Loading and calculate").start();
	}

	/**
	 * Uses the filter footer only when the first content name resolves to a resource and there are
	 * more than two contents; for example, two resolvable contents still get the plain text
	 * footer.
	 */
	void initFooter() {
		int identifier = -1;
		final ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
		View view;
		if (mPoiContent.getContents() != null) {
			identifier = SearchItems.getResourceIdentifier(getResources(),
					mPoiContent.getContents()[0], getPackageName());
			Log.d("dsf", "fsda" + mPoiContent.getContents().length);
			if (identifier != 0 && mPoiContent.getContents().length > 2) {
				footerStub.setLayoutResource(R.layout.footer_map_filter);
				view = footerStub.inflate();
				initFilter(this, view);
			} else {
				footerStub.setLayoutResource(R.layout.footer_text);
				view = footerStub.inflate();
			}
		} else {
			footerStub.setLayoutResource(R.layout.footer_text);
			view = footerStub.inflate();
		}
		((TextView) view.findViewById(R.id.footer_text))
				.setText(getTitle());
		FooterHelper.adaptHome(this, view);
		// Kept so changeFilterIcon can later swap the filter button image.
		footerView = view;
	}

	void initMap() {
		final MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.mapview);
		// onMapReady is called later and assigns aMapView, so nothing here may touch the map.
		mapFragment.getMapAsync(this);

		// The offline-map button is hidden when the map_type_offline string is "no".
		if (getString(R.string.map_type_offline).equals("no")) {
			((ImageView) findViewById(R.id.btn_offline_map))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the markers after the first load; the loader call below also resets sorts,
	 * selectionMapping and _selections when several categories are loaded.
	 */
	synchronized void initPois() {

		synchronized (Monitor) {
			final Drawable marker = getResources().getDrawable(
					R.drawable.marker);
			marker.setDither(true);
			marker.setAlpha(200);

			mPoiContentList = loadAllWithLocation(getResources());

			for (int i=0; i<mPoiContentList.length;i++) {

				// A category is drawn when the whole result is a single item, when no filters
				// were built, when it has no filter entry, or when its filter is on.
				if (mPoiContentList.length == 1 && mPoiContentList[0].size()==1 || _selections == null ||
					selectionMapping.indexOf(new Integer(i)) == -1 || _selections[selectionMapping.indexOf(new Integer(i))]) {
				
					int identifier = 0;
		
					// Only the first item of a category is consulted, so all its markers share one
					// icon. Lookup tries the icon name, then that name without "_" plus the device
					// language, "pinn_" plus the file, "pinn_" plus the filename without the
					// language suffix, the icon without "menu_", and finally pinn_default.
					// Example: with language "de", an icon "pinn_hotels_de" that has no drawable
					// is retried as "pinn_hotels".
					if(mPoiContentList[i].size() > 0 &&  mPoiContentList[i].get(0).getIcon() != null) {
						identifier = getApplicationContext().getResources().getIdentifier(mPoiContentList[i].get(0).getIcon(), 
								"drawable", getPackageName());
		
						if(identifier == 0) {
						    Locale locale = Locale.getDefault();
						    String lang = locale.getLanguage();
		
							identifier = getApplicationContext().getResources().getIdentifier(
									mPoiContentList[i].get(0).getIcon().replace("_" + lang, ""), "drawable", getPackageName());
						}
		
						if(identifier == 0 && mPoiContentList[i] != null  &&
								mPoiContentList[i].get(0) != null  &&
								mPoiContentList[i].get(0).getFilename() != null) {
		
							identifier = getApplicationContext().getResources().getIdentifier(
									"pinn_" + mPoiContentList[i].get(0).getFile(), "drawable", getPackageName());
						}
		
						if(identifier == 0) {
		
						    Locale locale = Locale.getDefault();
						    String lang = locale.getLanguage();
		
						    identifier = getApplicationContext().getResources().getIdentifier(
									"pinn_" + mPoiContentList[i].get(0).getFilename().replace("_" + lang, ""), "drawable", getPackageName());
						}
		
						if(identifier == 0) {
		
						    Locale locale = Locale.getDefault();
						    String lang = locale.getLanguage();
		
						    identifier = getApplicationContext().getResources().getIdentifier(
									mPoiContentList[i].get(0).getIcon().replace("menu_", ""), "drawable", getPackageName());
		
						}
		
		
					}
							
					if(identifier == 0) {
					    identifier = getApplicationContext().getResources().getIdentifier(
								"pinn_default", "drawable", getPackageName());
					}
		
					// One descriptor is built per category and reused for each of its markers.
					BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(identifier);
		
					for(int ii=0; ii<mPoiContentList[i].size(); ii++) {
					// Add points
		
						MarkerOptions marker1 = new MarkerOptions().anchor(0.5f, 1f)
								.position(new LatLng(mPoiContentList[i].get(ii).getLatitude(),
										mPoiContentList[i].get(ii).getLongitude()))
										.title(mPoiContentList[i].get(ii).getHeadline())
										.icon(bd).snippet(mPoiContentList[i].get(ii).getCat());
									
						aMapView.addMarker(marker1);
		
					}
				}
			}
		} // synchronized

		// Runs after the lock is released and frames whatever is now loaded.
		zoomToAll();
	}

	synchronized void initPoisRefresh() {

		synchronized (Monitor) {
			final Drawable marker = getResources().getDrawable(R.drawable.marker);
			marker.setDither(true);
			marker.setAlpha(200);

			// The refresh loader leaves sorts, selectionMapping and _selections untouched, so the
			// user's filter choices survive the reload.
			mPoiContentList = loadAllWithLocationRefresh(getResources());

			for (int i=0; i<mPoiContentList.length;i++) {
				
				if (selectionMapping.indexOf(new Integer(i)) == -1 || _selections[selectionMapping.indexOf(new Integer(i))]) {
				
				int identifier = 0;
				// Lookup order here differs from initPois: icon name, icon without the language
				// suffix, "marker" plus the content, "marker" plus the content without the
				// language suffix, then pinn_default.
				if(mPoiContentList[i].size() > 0) {
					identifier = getApplicationContext().getResources().getIdentifier(mPoiContentList[i].get(0).getIcon(), 
							"drawable", getPackageName());
					if(identifier == 0) {
					    Locale locale = Locale.getDefault();
					    String lang = locale.getLanguage();
	
						identifier = getApplicationContext().getResources().getIdentifier(
								mPoiContentList[i].get(0).getIcon().replace("_" + lang, ""), "drawable", getPackageName());
					}
	
					if(identifier == 0 && mPoiContentList[i] != null  &&
							mPoiContentList[i].get(0) != null  &&
							mPoiContentList[i].get(0).getContent() != null) {
	
						identifier = getApplicationContext().getResources().getIdentifier(
								"marker" + mPoiContentList[i].get(0).getContent(), "drawable", getPackageName());
					}
	
					if(identifier == 0) {
					    Locale locale = Locale.getDefault();
					    String lang = locale.getLanguage();
	
					    identifier = getApplicationContext().getResources().getIdentifier(
								"marker" + mPoiContentList[i].get(0).getContent().replace("_" + lang, ""), "drawable", getPackageName());
					}
	
				}
						
				if(identifier == 0) {
				    identifier = getApplicationContext().getResources().getIdentifier(
							"pinn_default", "drawable", getPackageName());
				}
	
				BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(identifier);
	
				for(int ii=0; ii<mPoiContentList[i].size(); ii++) {
				// Add points
	
					MarkerOptions marker1 = new MarkerOptions().anchor(0.5f, 1f)
							.position(new LatLng(mPoiContentList[i].get(ii).getLatitude(),
									mPoiContentList[i].get(ii).getLongitude()))
									.title(mPoiContentList[i].get(ii).getHeadline())
									.icon(bd).snippet(mPoiContentList[i].get(ii).getCat());
								
					aMapView.addMarker(marker1);
	
				}
			}
			}
			Log.d("Wellatix", "For durch");
		} // synchronized
	}

	void showMyLocation() {

		// Zooms to level 13 on the device position only when the location layer is on and a fix
		// exists; otherwise it frames all drawn points.
		if(aMapView.isMyLocationEnabled() && aMapView.getMyLocation()!=null) {

			aMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapView.getMyLocation()
					.getLatitude(), aMapView.getMyLocation().getLongitude()), 13));
		}else {
			zoomToAll();
		}
	}

	synchronized void showPoiLocation() {
		zoomToAll();
	}

	/**
	 * Centres at zoom 12 on the first item of category index 5 when that category exists and is
	 * non-empty; otherwise frames all points.
	 */
	synchronized void showPointLocation() {

		if (mPoiContentList!=null
				&& mPoiContentList.length>5 && mPoiContentList[5]!=null
				&& mPoiContentList[5].size()>=1) {

			final TravelItem item = mPoiContentList[5].get(0);
			aMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					item.getLatitude(), item.getLongitude()), 12));
		}else {
			zoomToAll();
		}

	}

	private void DEL_zoomToPath() {

		// Runs only when aPaths was already filled, for example by readPolyLine; each entry is
		// parsed as "latitude,longitude" into a bounding box animated with 300 px padding.
		if (((aMapView!= null) & (aPaths!=null))) {
			
			aPaths = RoutePathRepository.getFullRoute(getResources());
			
			Double aMinLatitude=Double.MAX_VALUE;
			Double aMaxLatitude=-Double.MAX_VALUE;
	
			Double aMinLongitude=Double.MAX_VALUE;
			Double aMaxLongitude=-Double.MAX_VALUE;
	
			for (int i=0;i<aPaths.length;i++) {
				aPathArray = aPaths[i].split(",");
				aMinLatitude = Math.min(aMinLatitude, Double.valueOf(aPathArray[0]));
				aMinLongitude = Math.min(aMinLongitude, Double.valueOf(aPathArray[1]));
				aMaxLatitude = Math.max(aMaxLatitude, Double.valueOf(aPathArray[0]));
				aMaxLongitude = Math.max(aMaxLongitude, Double.valueOf(aPathArray[1]));
			}
			final LatLngBounds vilageBounds = new LatLngBounds(
					new LatLng(aMinLatitude, aMinLongitude),
					new LatLng(aMaxLatitude, aMaxLongitude));
			
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(vilageBounds, 300);
			aMapView.animateCamera(cu, 1500, null);
		}
	}

	private void zoomToAll() {

		// With nothing loaded, the camera centres at zoom 10 on the first item of lage.tlc.
		if(mPoiContentList == null) {

			TravelItem ti;
			try {
				ti = TravelContentRepository
						.readContent(this, "lage.tlc")
						.getTravelItems().get(0);

			} catch (final Exception e) {
				e.printStackTrace();
				ti = null;
			}
			
			final LatLng center = new LatLng(ti.getLatitude(),ti.getLongitude());
			
			aMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.latitude,center.longitude), 10));
			return;
		}

		Double aMinLatitude=Double.MAX_VALUE;
		Double aMaxLatitude=-Double.MAX_VALUE;

		Double aMinLongitude=Double.MAX_VALUE;
		Double aMaxLongitude=-Double.MAX_VALUE;

		// A single category is taken whole; with several, only categories passing the same filter
		// rule as initPois count. Items with a null or zero latitude or longitude are skipped, so
		// a point lying exactly on the equator or prime meridian does not affect the frame.
		if(mPoiContentList.length == 1) {

			for (int j=0;j<mPoiContentList[0].size();j++) {
				if(mPoiContentList[0].get(j).getLatitude() == null || mPoiContentList[0].get(j).getLongitude() == null)
					continue;

				if(mPoiContentList[0].get(j).getLatitude() != 0 &&
						mPoiContentList[0].get(j).getLongitude() != 0) {

					aMinLatitude = Math.min(aMinLatitude, mPoiContentList[0].get(j).getLatitude());
					aMinLongitude = Math.min(aMinLongitude, mPoiContentList[0].get(j).getLongitude());
					aMaxLatitude = Math.max(aMaxLatitude, mPoiContentList[0].get(j).getLatitude());
					aMaxLongitude = Math.max(aMaxLongitude, mPoiContentList[0].get(j).getLongitude());
				}
			}

		}else {

			for (int i=0;i<mPoiContentList.length;i++) {
				if (selectionMapping.indexOf(new Integer(i)) == -1 || _selections[selectionMapping.indexOf(new Integer(i))]) {
					for (int j=0;j<mPoiContentList[i].size();j++) {
	
						if(mPoiContentList[i].get(j).getLatitude() == null || mPoiContentList[i].get(j).getLongitude()==null)
							continue;
	
						if(mPoiContentList[i].get(j).getLatitude() != 0 &&
								mPoiContentList[i].get(j).getLongitude() != 0) {
	
							aMinLatitude = Math.min(aMinLatitude, mPoiContentList[i].get(j).getLatitude());
							aMinLongitude = Math.min(aMinLongitude, mPoiContentList[i].get(j).getLongitude());
							aMaxLatitude = Math.max(aMaxLatitude, mPoiContentList[i].get(j).getLatitude());
							aMaxLongitude = Math.max(aMaxLongitude, mPoiContentList[i].get(j).getLongitude());
						}
					}
				}
			}
		}


		// No usable coordinate was found, so the lage.tlc centre is used instead.
		if(aMinLatitude == Double.MAX_VALUE) {
			TravelItem ti;
			try {
				ti = TravelContentRepository
						.readContent(this, "lage.tlc")
						.getTravelItems().get(0);

			} catch (final Exception e) {
				e.printStackTrace();
				ti = null;
			}

			final LatLng center = new LatLng(ti.getLatitude(),ti.getLongitude());

			aMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.latitude,center.longitude), 10));

			return;
		}

		if(aMinLatitude == Double.MAX_VALUE ||
				aMinLongitude == Double.MAX_VALUE ||
				aMaxLatitude == -Double.MAX_VALUE ||
				aMaxLongitude == -Double.MAX_VALUE)
			return;

		CameraUpdate cu;
		// A single list with exactly one item gets zoom 14 on that point, because min and max are
		// the same point. Otherwise the box is fitted with 50 px padding; for points (48.1, 11.5)
		// and (48.3, 11.7), the bounds run from (48.1, 11.5) to (48.3, 11.7).
		if(mPoiContentList.length == 1 && mPoiContentList[0].size()==1) {
			cu = CameraUpdateFactory.newLatLngZoom(
					new LatLng(aMinLatitude, aMinLongitude),
					14);
		}else {
			final LatLngBounds vilageBounds = new LatLngBounds(
					new LatLng(aMinLatitude, aMinLongitude),
					new LatLng(aMaxLatitude, aMaxLongitude));

			cu = CameraUpdateFactory.newLatLngBounds(vilageBounds, 50);
		}

		// Every framing path here animates over 1500 ms.
		aMapView.animateCamera(cu, 1500, null);
	}

	private synchronized List<TravelItem>[] loadAllWithLocation(
			final Resources res) {

		try {
			// Single-item mode applies when there are no contents or the first content name does
			// not resolve. The passed item is returned alone with "pinn_" prefixed to its icon;
			// because that prefix changes mPoiContent itself, each load adds it again, so "museum"
			// becomes "pinn_museum" and then "pinn_pinn_museum". An item without a location falls
			// through to the empty result.
			if (mPoiContent.getContents()==null 
					|| SearchItems.getResourceIdentifier(getResources(),
							mPoiContent.getContents()[0], getPackageName())==0) {

				List<TravelItem>[] aPOIContentList = new ArrayList[1];
				aPOIContentList[0] = new ArrayList<TravelItem>();

				if (mPoiContent.hasLocation()) {
					mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
					aPOIContentList[0].add(mPoiContent);
					return aPOIContentList;
				}

			}else {

				final String[] tlcResources = mPoiContent.getContents();
				// One slot per content name; names that do not resolve keep an empty list, so
				// indices stay aligned with the contents array.
				final List<TravelItem>[] pois = new List[tlcResources.length];

				sorts = new Vector<String>();
				selectionMapping = new Vector<Integer>();
				for(int i = 0; i < tlcResources.length; i++) {
					final String tlcResource = tlcResources[i];

					pois[i] = Collections
							.synchronizedList(new ArrayList<TravelItem>());
					final int aResource = SearchItems.getResourceIdentifier(res, tlcResource, getPackageName());
					if (aResource!=0) {
						final TravelContent travelContent = TravelContentRepository
								.readContent(getApplicationContext(), tlcResource.toLowerCase()+".tlc", null);
						final List<TravelItem> items = Collections
								.synchronizedList(travelContent.getTravelItems());

						final TravelItem intro = travelContent.getIntroItem();
						// Only categories with an intro item get a filter label, taken from the
						// first type or else the headline; the category index is recorded whenever
						// a label is added.
						if(intro != null) {
							if (intro.getTypes() != null && intro.getTypes().length > 0)
								sorts.add(intro.getTypes()[0]);
							else 	if (intro.getHeadline()!= null)
								sorts.add(intro.getHeadline());
							if (selectionMapping.size() < sorts.size()) selectionMapping.add(i);
						}

						for (final TravelItem mItem : items) {
							if(mItem.hasLocation()) {
								// The icon of every located item is replaced by "pinn_" plus the
								// resource name, so the icon lookup in initPois keys on the
								// category name.
								mItem.setIcon("pinn_" + tlcResource);
								pois[i].add(mItem);
							}

						}
					}
				}

				// All filters start on; in single-select mode only the first does.
				_selections = new boolean[sorts.size()];
				for (int i = 0; i < _selections.length; i++) {
					if (!singleSelect)
						_selections[i] = true;
					else if (i==0) {						
						_selections[i] = true;}
					else {
						_selections[i] = false;
					}
				}

				return pois;
			}
		} catch (final Exception e) {
			// Any failure is logged and results in a single empty category.
			Log.e(getClass().getName(), "failed to load around resources", e);
		}

		// fall back to a single empty category
		List<TravelItem>[] emptyContentList = new ArrayList[1];
		emptyContentList[0] = new ArrayList<TravelItem>();
		return emptyContentList;
	}

	private synchronized List<TravelItem>[] loadAllWithLocationRefresh(
			final Resources res) {

		try {
			// Unlike the first loader, this one takes the multi-category path whenever contents
			// exist, whether or not the first name resolves.
			if (mPoiContent.getContents() != null) {

				final String[] tlcResources = mPoiContent.getContents();
				final List<TravelItem>[] pois = new List[tlcResources.length];

				for(int i = 0; i < tlcResources.length; i++) {
					final String tlcResource = tlcResources[i];

					pois[i] = Collections
							.synchronizedList(new ArrayList<TravelItem>());
					final int aResource = SearchItems.getResourceIdentifier(res, tlcResource, getPackageName());
					if (aResource!=0) {
						final TravelContent travelContent = TravelContentRepository
								.readContent(getApplicationContext(), tlcResource.toLowerCase()+".tlc", null);
						final List<TravelItem> items = Collections
								.synchronizedList(travelContent.getTravelItems());

						for (final TravelItem mItem : items) {
							if(mItem.hasLocation()) {
								mItem.setIcon("pinn_" + tlcResource);
								pois[i].add(mItem);
							}
						}
					}
				}
				return pois;
			}

			List<TravelItem>[] aPOIContentList = new ArrayList[1];
			aPOIContentList[0] = new ArrayList<TravelItem>();

			if (mPoiContent.hasLocation()) {
				mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
				aPOIContentList[0].add(mPoiContent);
				return aPOIContentList;
			}

		} catch (final Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}

		// fall back to a single empty category
		List<TravelItem>[] emptyContentList = new ArrayList[1];
		emptyContentList[0] = new ArrayList<TravelItem>();
		return emptyContentList;
	}

	// Filter Dialog
	@Override
	public void onClick(final View arg0) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.filter));
		// toArray fills an array sized to the labels, so it holds one entry per filter.
		final String[] params = sorts.toArray(new String[sorts.size()]);

		if (singleSelect) {
			// Preselects the first filter that is on, or index 0 when none is.
			int defChoosed=0;
			for (int i=0;i<_selections.length;i++)
				if (_selections[i]) {
					defChoosed = i;
					break;}
			alertDialog.setSingleChoiceItems(params, defChoosed, this);
		}else
			alertDialog.setMultiChoiceItems(params, _selections, this);

		// OK reaches onClick(dialog, which) with DialogInterface.BUTTON_POSITIVE, which is -1, and
		// that triggers the redraw.
		alertDialog.setPositiveButton("OK", this);
		alertDialog.create().show();
	}

	private void initFilter(final Activity activity, final View view) {
		int identifier;
		view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
		final ImageButton pump = ((ImageButton) view
				.findViewById(R.id.button_filter));
		// Single-choice mode starts with filter_on because only one category is shown;
		// multi-choice starts with everything shown and filter_off.
		if (singleSelect) {
			identifier = getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
		} else {
			identifier = getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
		}
		Log.d("Identifier", " " + identifier);
		pump.setImageDrawable(getApplicationContext().getResources().getDrawable(
				identifier));

		pump.setOnClickListener(this);
		view.findViewById(R.id.button_filter).setOnClickListener(this);

	}

	private void changeFilterIcon(final Activity activity, final View view) {
		int identifier;
		boolean nichtFilter = false;
		// Any deselected filter switches the button to filter_on; all selected gives filter_off.
		for (int i = 0; i < _selections.length; i++) 
			if (!_selections[i]) nichtFilter = true;

		if (nichtFilter) {
			view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
			final ImageButton pump = ((ImageButton) view
					.findViewById(R.id.button_filter));
			identifier = getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
			Log.d("Identifier", " " + identifier);
			pump.setImageDrawable(getApplicationContext().getResources().getDrawable(
					identifier));
		} else {
			view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
			final ImageButton pump = ((ImageButton) view
					.findViewById(R.id.button_filter));
			identifier = getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
			Log.d("Identifier", " " + identifier);
			pump.setImageDrawable(getApplicationContext().getResources().getDrawable(
					identifier));
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		Log.d("which", " " + which);
		// Any value other than -1 is a row index from the single-choice list and makes that filter
		// the only one on; for example, picking row 2 of four gives [false, false, true, false].
		// The map is redrawn only when OK is pressed.
		if (which!=-1) {
			singleChoiceChoosed=which;
			for (int i=0;i<_selections.length;i++) _selections[i]=false;
			_selections[singleChoiceChoosed]=true;
		}else
			initRefresh();

	}

	public void onOfflineClick(final View view) {
		startActivity(new Intent(this, OfflineSettingsActivity.class));
	}

	public void onCenterClick(final View view) {

		// Both branches end in zoomToAll, because showPoiLocation only delegates to it.
		if (_selections[0])
			zoomToAll();
		else 
			showPoiLocation();
	}

	public void onLocationCenterClick(final View view) {
		showMyLocation();
	}

	/**
	 * Multi-choice toggles take no action here; the redraw waits for OK.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which,
			final boolean isChecked) {

		// do nothing
	}

	private void forwardToDetail(final TravelItem tlcEntry) {

		Intent intent = null;

		try {
			// DisplayController builds the intent for the entry; the headline is then added as the
			// title extra.
			intent = DisplayController.handle(this, tlcEntry);

		} catch (final Exception e) {
			Log.e("Wellatix", "Failed to build Detail intent", e);
			return;
		}

		intent.putExtra("tlc.title", tlcEntry.getHeadline());

		try {
			startActivity(intent);
		} catch (final Exception _e) {

			// A failure to start the detail screen is logged and the map stays open.
			Log.e("Wellatix", "Failed to shoe Detail", _e);
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		aMapView = googleMap;

		// The location layer is enabled at once when either fine or coarse location is granted;
		// otherwise fine location is requested with the code that onRequestPermissionsResult
		// checks.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					46545);
		} else {
			aMapView.setMyLocationEnabled(true);
		}

		// The built-in location button and toolbar are hidden; the activity's own buttons handle
		// centring.
		aMapView.getUiSettings().setMyLocationButtonEnabled(false);
		aMapView.getUiSettings().setMapToolbarEnabled(false);
		aMapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoContents(final Marker marker) {
				return null;
			}

			@Override
			public View getInfoWindow(final Marker marker) {

				View v;

				// Returning null for an untitled marker lets the map fall back to getInfoContents,
				// which also returns null, so the default window is used.
				if (marker.getTitle() == null)
					return null;

				v = getLayoutInflater().inflate(R.layout.balloon_map_overlay, null);
				((TextView)v.findViewById(R.id.balloon_item_title)).setText(marker.getTitle());
				((TextView)v.findViewById(R.id.balloon_item_snippet)).setText(marker.getSnippet());

				return v;
			}
		});

		aMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(final Marker marker) {
				// Markers are matched to items by headline, and every item with that headline is
				// forwarded, so items sharing a headline open one detail screen each.
				for(int i=0;i<mPoiContentList.length;i++)
					for(int j=0;j<mPoiContentList[i].size();j++)
						if (mPoiContentList[i].get(j).getHeadline().equals(marker.getTitle()))
							forwardToDetail(mPoiContentList[i].get(j));
			}
		});

		// As in initRefresh, posting from a thread only delays initPois until onMapReady has
		// returned; loading still happens on the UI thread.
		setProgressBarIndeterminateVisibility(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initPois();
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		}, "Loading and calculate").start();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The layer is enabled only when fine location ends up granted; a grant of coarse location
		// alone leaves it off.
		if (requestCode == 46545
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			aMapView.setMyLocationEnabled(true);
		}
	}

	void DEL_polyLineDraw() {

		PolylineOptions polyOpt = readPolyLine();
		// Draws the route in a fixed green with z-index 500, above overlays that have a lower
		// z-index.
		polyOpt.color(Color.parseColor("#005522"));
		Polyline polyline = aMapView.addPolyline(polyOpt);
		polyline.setZIndex(500);
	}

	/**
	 * Route strings from the last readPolyLine call, reused by DEL_zoomToPath.
	 */
	String[] aPaths;
	String[] aPathArray;

	public PolylineOptions readPolyLine() {

		PolylineOptions polyOpt = new PolylineOptions();

		//---- Polyroute ---- 
		aPaths = RoutePathRepository.getFullRoute(getResources());

		// With no route data the options come back empty, so a polyline drawn from them has no
		// points.
		if (aPaths==null) return polyOpt;

		for (int i=0;i<aPaths.length;i++) {

			// Each entry is "latitude,longitude"; for example "48.1,11.5" becomes LatLng(48.1,
			// 11.5). A malformed entry throws NumberFormatException from the Double constructor.
			aPathArray = aPaths[i].split(",");
			Double aLatitude, aLongitude;
			aLatitude = new Double(aPathArray[0]); 
			aLongitude = new Double(aPathArray[1]);
			polyOpt.add(new LatLng(aLatitude,aLongitude));
		}

		return polyOpt;
	}
}
