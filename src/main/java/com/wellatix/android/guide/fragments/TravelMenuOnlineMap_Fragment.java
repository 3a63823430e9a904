/*
 * Shows travel items as markers on a Google map and sends marker taps to the detail view of
 * whichever list fragment fills the listview container. Items come from newInstance, from the host
 * intent's "tlc.travelitem" extra, or from content resources named by that item, and are held as
 * an array of lists in aPois. onViewCreated requests the map asynchronously. onMapReady then
 * stores it and only afterwards sets listeners, adds markers and moves the camera. Marker clicks,
 * info-window clicks and the detail menu entry share selectedItem, and every lookup maps a marker
 * to its item by comparing the marker title with the item headline.
 */
package com.wellatix.android.guide.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class TravelMenuOnlineMap_Fragment extends SupportMapFragment implements OnMapReadyCallback {

	private TravelItem item;
	private TravelItem itemToZoom;
	private List<TravelItem> travelItemList;
	/** mehrere TravelItem-Listen **/
	private List<TravelItem>[] aPois;

	/**
	 * The item the detail menu entry opens; it is set from itemToZoom in onCreate, by a marker
	 * click or by showPoint, and stays null until one of these runs.
	 */
	private TravelItem selectedItem;
	private GoogleMap map;
	private MenuItem menu_detail;
	/**
	 * Every marker that initPOIs adds, kept so showPoint can find a marker by comparing its title
	 * with an item headline.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private Marker marker;
	private View mapView;
	/**
	 * True when the content item's first type is "single"; loadAllWithLocation then switches on
	 * only the first filter entry instead of all of them.
	 */
	private boolean singleSelect = false;

	private TravelItem mPoiContent;
	
	/**
	 * For each filter entry, the index in aPois of the list it controls; it is built alongside
	 * sorts in loadAllWithLocation and stays null when no content resource was found.
	 */
	private Vector<Integer> selectionMapping;

	private Vector<String> sorts;

	/**
	 * Visibility flag per entry of sorts, with the same length; initPOIs reaches it through
	 * selectionMapping to decide whether a list gets markers.
	 */
	boolean[] _selections;
	
	/**
	 * Values go straight into fields. A null poiContent is later taken from the host intent, and a
	 * null items list makes the map use the lists loaded from content resources instead.
	 */
	public static TravelMenuOnlineMap_Fragment newInstance(TravelItem poiContent,
			List<TravelItem> items, TravelItem setItem) {
		TravelMenuOnlineMap_Fragment mf = new TravelMenuOnlineMap_Fragment();
		mf.mPoiContent = poiContent;
		mf.travelItemList = items;
		mf.itemToZoom = setItem;
		return mf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (itemToZoom != null)
			selectedItem = itemToZoom;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle bundle = getActivity().getIntent().getExtras();

		// Falls back to the "tlc.travelitem" extra of the host activity's intent when newInstance
		// gave no content item; the second check reads the same extra again.
		if (mPoiContent == null)
			mPoiContent = (TravelItem) bundle.get("tlc.travelitem");
					
			if (mPoiContent == null)
				mPoiContent = (TravelItem) getActivity().getIntent().getExtras().get("tlc.travelitem");

		if (mPoiContent != null)
			if (mPoiContent.getTypes() != null && mPoiContent.getTypes().length > 0 && mPoiContent.getTypes()[0] != null)
				if (mPoiContent.getTypes()[0].equals("single")){
					singleSelect = true;
			}
			
		
		SupportMapFragment.newInstance();

		// The map's own view is kept in mapView so zoomToAll can wait for its layout; it is
		// returned wrapped in a full-size RelativeLayout.
		mapView = super.onCreateView(inflater, container, savedInstanceState);

		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		return layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_mapfragment, menu);
		menu.findItem(R.id.menu_map_settings).setIcon(getResources().getDrawable(R.drawable.map_online));
		menu_detail = menu.findItem(R.id.menu_detailansicht);
		// The detail entry starts hidden unless an item to zoom to was given; a marker click or
		// showPoint makes it visible.
		if(itemToZoom==null)
			menu_detail.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The detail entry returns true only when an item is selected; with none it reports the
		// event as unhandled.
		if (menuItem.getItemId() == R.id.menu_detailansicht) {
			if(selectedItem!=null){
				try{
					// The fragment in the listview container may be one of four list types; each
					// failed cast falls through to the next type, and the first that casts
					// receives showDetail.
					TravelMenuList_Fragment listFragment = (TravelMenuList_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
					listFragment.showDetail(selectedItem);
				}catch(ClassCastException e){
					try{
						Watchlist_Fragment listFragment = (Watchlist_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
						listFragment.showDetail(selectedItem);
					}catch(Exception e1){
						try{
							SearchResultList listFragment = (SearchResultList) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
							listFragment.showDetail(selectedItem);
						}catch (ClassCastException e2) {
							MyGuideListFragment listFragment = (MyGuideListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
							listFragment.showDetail(selectedItem);
						}
					}
				}
				return true;
			}else{

				return false;
			}
		} else if (menuItem.getItemId() == R.id.menu_map_settings) {
			Intent myIntent = new Intent(getActivity(), OfflineVectorMapsforgeSettingsActivity_Dialog.class);
			getActivity().startActivity(myIntent);
		} else if (menuItem.getItemId() == R.id.menu_zoom_to_all) {
			zoomToAll();
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getMapAsync delivers the map later to onMapReady, so init only turns on the progress
		// indicator that onMapReady turns off again.
		super.getMapAsync(this);
		init();
	}

	private void init() {
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	private void initMap() {

		map.setMyLocationEnabled(true);

		UiSettings settings = map.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(false);
		// The adapter builds the whole window from the balloon layout, so getInfoContents is not
		// consulted while getInfoWindow returns a view.
		GoogleMap.InfoWindowAdapter iwa = new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.balloon_map_overlay, null, false);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(50, 50);
				view.setLayoutParams(params);
				TextView title = (TextView) view.findViewById(R.id.balloon_item_title);
				TextView description = (TextView) view.findViewById(R.id.balloon_item_snippet);
				ImageView destImage = (ImageView) view.findViewById(R.id.destImage);
				// Finds the item behind the marker by matching its title to a headline, searching
				// the caller's list when one was given and otherwise every list in aPois; the
				// first match fills the headline and getCat text, and with no match the layout
				// keeps its default text.
				if(travelItemList==null){
					for (int i = 0; i < aPois.length; i++) {
						for (int j = 0; j < aPois[i].size(); j++) {
							if (aPois[i].get(j).getHeadline()
									.equals(marker.getTitle())) {
								TravelItem myItem = aPois[i].get(j);
								Log.d("ballon", "Item: " + myItem.getIcon());
								Log.d("ballon", "Image: " + myItem.getImage());
								title.setText(aPois[i].get(j).getHeadline());
								description.setText(aPois[i].get(j).getCat());
								return view;
							}
						}
					}
				}else{
					for (int j = 0; j < travelItemList.size(); j++) {
						if (travelItemList.get(j).getHeadline()
								.equals(marker.getTitle())) {
							TravelItem myItem = travelItemList.get(j);
							Log.d("ballon", "Item: " + myItem.getIcon());
							Log.d("ballon", "Image: " + myItem.getImage());
							title.setText(travelItemList.get(j).getHeadline());
							description.setText(travelItemList.get(j).getCat());
							return view;
						}
					}
				}
				return view;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}

		};
		map.setInfoWindowAdapter(iwa);

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Log.d("mf_TravleMenuOnlineMap","## OnInfoWindowClick");
				// Uses the same title-to-headline lookup as the info window; the matched item is
				// handed to the list fragment's showDetail through the same cast chain as the
				// detail menu entry.
				if(travelItemList!=null){
					for(int j=0; j<travelItemList.size();j++){
						if (travelItemList.get(j).getHeadline()
								.equals(marker.getTitle())){
							try{
								TravelMenuList_Fragment listFragment = (TravelMenuList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
								listFragment.showDetail(travelItemList.get(j));
							}catch(ClassCastException e){
								try{
									Watchlist_Fragment listFragment = (Watchlist_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
									listFragment.showDetail(travelItemList.get(j));
								}catch (Exception e1){
									try{
										SearchResultList listFragment = (SearchResultList)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
										listFragment.showDetail(travelItemList.get(j));
									}catch (Exception e2) {
										MyGuideListFragment listFragment = (MyGuideListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
										listFragment.showDetail(travelItemList.get(j));
									}
								}
							}
							return;
						}
					}
				}else{
					// This branch tries only three fragment types, with no Watchlist_Fragment
					// step. The first match returns, so later lists are not scanned.
					for(int i=0; i<aPois.length;i++){
						for(int j=0; j<aPois[i].size();j++){
							if (aPois[i].get(j).getHeadline()
									.equals(marker.getTitle())){
								try{
									TravelMenuList_Fragment listFragment = (TravelMenuList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
									listFragment.showDetail(aPois[i].get(j));
								}catch(ClassCastException e){
									try{
										SearchResultList listFragment = (SearchResultList)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
										listFragment.showDetail(aPois[i].get(j));
									}catch (ClassCastException e2) {
										MyGuideListFragment listFragment = (MyGuideListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
										listFragment.showDetail(aPois[i].get(j));
									}
								}
								return;
							}
						}
					}
				}
			}
		});
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker m) {
				// Centres the camera on the tapped marker, opens its window and shows the detail
				// entry; this relies on onCreateOptionsMenu having set menu_detail first.
				map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
				m.showInfoWindow();
				menu_detail.setVisible(true);
				// Clearing list selections only applies when the container holds a
				// TravelMenuList_Fragment; any other type throws ClassCastException, which is
				// ignored.
				try{
					TravelMenuList_Fragment list = (TravelMenuList_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
					list.clearListSelections();
				}catch (ClassCastException e) {
				}
				// The loops do not stop at a match, so with duplicate headlines the last matching
				// item becomes selectedItem. Returning false below lets the map also run its
				// default marker-click behaviour.
				if(travelItemList==null){
					for (int i = 0; i < aPois.length; i++) {
						for (int j = 0; j < aPois[i].size(); j++) {
							if (aPois[i].get(j).getHeadline()
									.equals(m.getTitle())) {
								selectedItem = aPois[i].get(j);
							}
						}
					}
				}else{
					for (int j = 0; j < travelItemList.size(); j++) {
						if (travelItemList.get(j).getHeadline()
								.equals(m.getTitle())) {
							selectedItem = travelItemList.get(j);
						}
					}
				}
				return false;
			}
		});
	}

	private void initPOIs() {

		// aPois is loaded only on the first call, so later passes reuse the same lists.
		if (aPois == null)
			aPois = loadAllWithLocation(getResources());

		// In this host activity the first list is replaced by all items of the "myguide" content;
		// a read failure is printed and leaves the loaded list in place.
		if(getActivity() instanceof MyGuideListFragmentActivity){
			try {
				TravelContent tlc1 = TravelContentRepository.readContent(
						getActivity(), "myguide");

				aPois[0] = tlc1.getTravelItems();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When no first list exists but a caller list does, that list is copied into a
		// single-entry array so later code can index aPois[0].
		if ((aPois == null || aPois[0] == null) && travelItemList != null) {
			aPois = new ArrayList[1];
			aPois[0] = new ArrayList<TravelItem>();
			for (TravelItem item : travelItemList) {
				aPois[0].add(item);
			}
		}

		Drawable draw;

		// A non-null caller list takes precedence: its items are used for markers and the filter
		// flags are not checked.
		for (int i = 0; i < aPois.length; i++) {
			if (travelItemList != null) {
				for (int j = 0; j < travelItemList.size(); j++) {

					try {
						int resId = 0;
						BitmapDescriptor bd = null;
						// Icon lookup for an item with a filename tries "pinn_off_" plus the
						// filename, then "pinn_" plus the filename; getIdentifier returns 0 for a
						// name it cannot find.
						if (travelItemList.get(j).getFilename() != null) {
							resId = getActivity()
									.getResources()
									.getIdentifier(
											"pinn_off_"
													+ travelItemList.get(j)
															.getFilename(),
											"drawable",
											getActivity().getPackageName());
							if (resId == 0)
								resId = getActivity()
										.getResources()
										.getIdentifier(
												"pinn_"
														+ travelItemList.get(j)
																.getFilename(),
												"drawable",
												getActivity()
														.getPackageName());
							bd = BitmapDescriptorFactory.fromResource(resId);

						} else if (travelItemList.get(j).getIcon() != null) {

							// This rewrites the item's icon in place, so the new name also shows
							// up wherever the item is used later.
							if (travelItemList.get(j).getIcon().equals("pinn_11")){
								travelItemList.get(j).setIcon("pinn_hotel");
							}

							resId = getActivity()
									.getResources()
									.getIdentifier(
											"pinn_"
													+ travelItemList.get(j)
															.getIcon(),
											"drawable",
											getActivity().getPackageName());
							if (resId == 0)
								resId = getActivity()
										.getResources()
										.getIdentifier(
												travelItemList.get(j)
														.getIcon(),
												"drawable",
												getActivity()
														.getPackageName());
							Log.d("mf_icon", "icon :"
									+ travelItemList.get(j).getIcon()
									+ " int: "
									+ getActivity()
											.getResources()
											.getIdentifier(
													travelItemList.get(j)
															.getIcon(),
													"drawable",
													getActivity()
															.getPackageName()));

						} else {
							Log.d("overlayitem", "kein Marker gefunden!");
						}
						// Any item still without a drawable gets "pinn_default"; an exception for
						// one item is swallowed, so only that marker is missing.
						if (resId == 0)

							resId = getActivity()
									.getResources()
									.getIdentifier("pinn_default", "drawable",
											getActivity().getPackageName());
						if (resId != 0)

							bd = BitmapDescriptorFactory.fromResource(resId);

						MarkerOptions markerOptions = new MarkerOptions();
						double lat = travelItemList.get(j)
								.getLatitude();
						Double lng = travelItemList.get(j)
								.getLongitude();
						markerOptions = markerOptions
								.position(new LatLng(lat, lng))
								.title(travelItemList.get(j).getHeadline())
								.icon(bd);
						Marker marker = map.addMarker(markerOptions);
						markers.add(marker);

					} catch (Exception e) {
					}
				}
			} else if ((aPois.length == 1 && aPois[0].size() == 1)
					|| selectionMapping == null
					|| selectionMapping.indexOf(new Integer(i))==-1
					|| _selections[selectionMapping.indexOf(new Integer(i))]) {
				// A list gets markers when it is the only list and has one item, when no filter
				// mapping exists, when its index has no filter entry, or when that entry is
				// switched on. For example, with selectionMapping [0, 2] and _selections [true,
				// false], list 2 is skipped while list 1, having no entry, is shown.
				int resId = 0;
				if (aPois[i].size() > 0
						&& aPois[i].get(0).getIcon() != null) {
					resId = getActivity()
							.getApplicationContext()
							.getResources()
							.getIdentifier(
									aPois[i].get(0).getIcon(),
									"drawable",
									getActivity().getPackageName());}
				// The retry removes "_" plus the device language from the icon name, so with
				// language "de" an icon "pinn_x_de" is looked up as "pinn_x".
				if (resId == 0 && aPois[i].size() > 0
						&& aPois[i].get(0).getIcon() != null){
					String language = java.util.Locale.getDefault().getLanguage();
					resId = getActivity()
							.getApplicationContext()
							.getResources()
							.getIdentifier(
									aPois[i].get(0).getIcon().replace("_"+language, ""),
									"drawable",
									getActivity().getPackageName());
				}
				if (resId == 0)
					resId = getActivity().getApplicationContext()
							.getResources()
							.getIdentifier("marker", "drawable",
									getActivity().getPackageName());
				if (resId != 0) {
					draw = getActivity().getApplicationContext()
							.getResources().getDrawable(resId);
					draw.setDither(true);
					draw.setAlpha(200);
				}

				// Per item, a filename gives "pinn_off_" or "pinn_" names; otherwise the icon name
				// is tried as is, then with the language suffix stripped, and finally
				// "pinn_default".
				for (int j = 0; j < aPois[i].size(); j++) {
					try {
						int resId1 = 0;
						BitmapDescriptor bd = null;
						if (aPois[i].get(j).getFilename() != null) {
							resId1 = getActivity()
									.getResources()
									.getIdentifier(
											"pinn_off_"
													+ aPois[i].get(j)
															.getFilename(),
											"drawable",
											getActivity().getPackageName());
							if (resId1 == 0)
								resId1 = getActivity()
										.getResources()
										.getIdentifier(
												"pinn_"
														+ aPois[i].get(j)
																.getFilename(),
												"drawable",
												getActivity()
														.getPackageName());
							bd = BitmapDescriptorFactory.fromResource(resId1);

						} else if (aPois[i].get(j).getIcon() != null) {

							resId1 = getActivity()
									.getResources()
									.getIdentifier(
											aPois[i].get(j)
															.getIcon(),
											"drawable",
											getActivity().getPackageName());
							if (resId1 == 0){
								String language = java.util.Locale.getDefault().getLanguage();
								resId1 = getActivity()
										.getApplicationContext()
										.getResources()
										.getIdentifier(
												aPois[i].get(j).getIcon().replace("_"+language, ""),
												"drawable",
												getActivity().getPackageName());
							}
							Log.d("mf_icon", "icon :"
									+ aPois[i].get(j).getIcon()
									+ " int: "
									+ getActivity()
											.getResources()
											.getIdentifier(aPois[i].get(j)
															.getIcon(),
													"drawable",
													getActivity()
															.getPackageName()));

						} else {
							Log.d("overlayitem", "kein Marker gefunden!");
						}
						if (resId1 == 0)

							resId1 = getActivity()
									.getResources()
									.getIdentifier("pinn_default", "drawable",
											getActivity().getPackageName());
						if (resId1 != 0)

							bd = BitmapDescriptorFactory.fromResource(resId1);

						MarkerOptions markerOptions = new MarkerOptions();
						double lat = aPois[i].get(j)
								.getLatitude();
						Double lng = aPois[i].get(j)
								.getLongitude();
						markerOptions = markerOptions
								.position(new LatLng(lat, lng))
								.title(aPois[i].get(j).getHeadline())
								.icon(bd);
						Marker marker = map.addMarker(markerOptions);
						markers.add(marker);

					} catch (Exception e) {
					}
				}
			}
		}
	}

	private List<TravelItem>[] loadAllWithLocation(Resources assetManager) {

		// Returns one list per content name of mPoiContent, holding only items with a location;
		// otherwise a one-entry array with mPoiContent itself, or an empty list. Fills sorts,
		// selectionMapping and _selections as a side effect.
		List<TravelItem> aPoisTmp[] = null;
		try {

			if (mPoiContent != null && mPoiContent.getContents() != null) {

				int contentid = SearchItems.getResourceIdentifier(getResources(),
						mPoiContent.getContents()[0], getActivity()
								.getPackageName());

				// If the first content name has no resource, it tries the name with "_" plus the
				// language, using "de" or else "en", then the same with ".tlc" appended. For
				// example, on a French device "x" is tried as "x_en" and then "x_en.tlc". A form
				// that is found is written back into the contents array.
				if (contentid == 0) {
					String language = java.util.Locale.getDefault().getLanguage();
					if (!(language.equals("de"))) {
						language = "en";
					}
					contentid = SearchItems.getResourceIdentifier(getResources(),
							mPoiContent.getContents()[0]+"_"+language, getActivity().getPackageName());
					if(contentid !=0){
						mPoiContent.getContents()[0] = mPoiContent.getContents()[0]+"_"+language;
					}else{
					contentid = SearchItems.getResourceIdentifier(getResources(),
							mPoiContent.getContents()[0]+"_"+language+".tlc", getActivity().getPackageName());
					if(contentid !=0){
						mPoiContent.getContents()[0] = mPoiContent.getContents()[0]+"_"+language+".tlc";
					}
					}
				}

				if (contentid != 0) {
					String[] filenames = mPoiContent.getContents();
					aPoisTmp = new List[filenames.length];
					int count = 0;
					sorts = new Vector<String>();
					selectionMapping = new Vector<Integer>();
					for (String filename : filenames) {
						aPoisTmp[count] = Collections
								.synchronizedList(new ArrayList<TravelItem>());

						// A name without a resource keeps an empty list in its slot because count
						// still advances, so aPois indices follow the order of the contents array.
						int id = SearchItems.getResourceIdentifier(assetManager,
								filename, getActivity().getPackageName());
						if (id != 0) {
							TravelContent tlc1 = TravelContentRepository.readContent( getActivity().getApplicationContext(), filename.toLowerCase() + ".tlc", null);
							if (tlc1.getTravelItems() != null) {
								List<TravelItem> items = Collections.synchronizedList(tlc1
										.getTravelItems());
								
								// IntroObjekt als Menueintrag darstellen
								TravelItem introItem = tlc1.getIntroItem();
								if (introItem != null) {
									if (introItem.getTypes() != null && introItem.getTypes().length > 0) {
										// The label comes from the intro item's first type, else
										// its headline. An intro without either gets no mapping
										// entry, so sorts and selectionMapping stay the same
										// length.
										sorts.add(introItem.getTypes()[0]);
									} else if (introItem.getHeadline() != null) {
										sorts.add(introItem.getHeadline());
									}
									if (sorts.size() > selectionMapping.size())
										selectionMapping.add(Integer.valueOf(count));
								}
								
								
								// Items without a location are dropped, and each kept item's icon
								// is overwritten with "pinn_" plus the content name, so all items
								// of one file share one icon.
								Iterator<TravelItem> iter = items.iterator();
								while (iter.hasNext()) {
									TravelItem oItem = iter.next();
									if (oItem.hasLocation()) {
										// Dateiname direkt (unveraendert) übernehmen:
										oItem.setIcon("pinn_"+filename);
										aPoisTmp[count].add(oItem);
									}
								}

							}
						}
						count++;

					}
					
					// Example: three labels give three flags, all true normally, or true, false,
					// false when singleSelect is set.
					_selections = new boolean[sorts.size()];
					
					for(int i=0; i<_selections.length ; i++){
						if(!singleSelect){
							_selections[i] = true;
						}else{
							if(i==0){
								_selections[i] = true;
							} else {
								_selections[i] = false;
							}
						}
					}
					
					return aPoisTmp;
				}
			}
			// Reached when there are no content names or the first one has no resource: the
			// content item itself becomes the only marker if it has a location, with "pinn_"
			// prefixed to its icon.
			aPoisTmp = new List[1];
			aPoisTmp[0] = new ArrayList<TravelItem>();

			if (mPoiContent != null && mPoiContent.hasLocation()) {
				mPoiContent.setIcon("pinn_"+mPoiContent.getIcon());
				aPoisTmp[0].add(mPoiContent);
				return aPoisTmp;
			}

		} catch (Exception e) {
			Log.e(this.getClass().getName(),
					"failed to load around resources", e);
		}

		// After an exception, or a content item without a location, an empty single-entry array is
		// returned so callers can still read aPois[0].
		try {
			aPoisTmp = new List[1];
			aPoisTmp[0] = new ArrayList<TravelItem>();
		} catch (Exception e) {
		}
		return aPoisTmp;
	}

	private void showPOILocation() {
		// Only a first list with more than one item triggers zoomToAll; with a single item the
		// camera is left unchanged here.
		if (aPois.length == 0)
			return;
		
		if (aPois[0].size()>1) {
			// alle auf einen Blick anzeigen
			zoomToAll();
		}
	}

	private void zoomToAll() {
		// Rebuilds aPois from the caller's list when nothing is loaded; this reads travelItemList,
		// so it expects one to be present in that case.
		if ((aPois == null) || (aPois[0] == null)) {
			aPois = new ArrayList[1];
			aPois[0] = new ArrayList<TravelItem>();
			for (TravelItem item : travelItemList) {
				aPois[0].add(item);
			}
		}
		// Counting stops after the list in which the total passes one, since only 0, 1 or more
		// matters. For example, sizes [1, 4, 2] stop after the second list with a count of 5.
		int number = 0;
		for (int i = 0; i < aPois.length; i++) {
			for (int j = 0; j < aPois[i].size(); j++) {
				number++;
			}
			if (number > 1)
				break;
		}
		if (number == 0)
			return;

		// One item: the camera pans to the first item of the first list over 2000 ms, keeping the
		// current zoom.
		if (number == 1) {
			CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(
					aPois[0].get(0).getLatitude(), aPois[0].get(0)
							.getLongitude()));
			map.animateCamera(center, 2000, null);
		} else {

			// Despite the names, north collects the smallest latitude and south the largest, so
			// LatLng(north, west) is the south-west corner and LatLng(south, east) the north-east
			// one. The bounds use the located items of the first list only.
			Double north = Double.MAX_VALUE;
			Double east = -Double.MAX_VALUE;
			Double west = Double.MAX_VALUE;
			Double south = -Double.MAX_VALUE;
			for (int j = 0; j < aPois[0].size(); j++) {
				if (aPois[0].get(j).hasLocation()) {
					north = Math.min(north, aPois[0].get(j).getLatitude());
					east = Math.max(east, aPois[0].get(j).getLongitude());
					south = Math.max(south, aPois[0].get(j).getLatitude());
					west = Math.min(west, aPois[0].get(j).getLongitude());
				}
			}
			Log.d("mf_TravelmenuOnlineMap", "Bounds: " + north + " " + west
					+ " " + south + " " + east + " ... ");
			CameraUpdate cu = CameraUpdateFactory
					.newLatLngBounds(new LatLngBounds(new LatLng(north,
							west), new LatLng(south, east)), 100);
			if (map!=null){
				// Animating to bounds fails while the map view has no size yet; the camera is then
				// set once the next layout pass finishes.
				try{
					map.animateCamera(cu);
				} catch (Exception e){
					Log.d("mf_TravelMenuOnlineMap","Exception map size is 0");
					if(mapView.getViewTreeObserver().isAlive()){
						// Kamera erst nach dem Layout der Karte setzen
						mapView.getViewTreeObserver().addOnGlobalLayoutListener((new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								// This fallback covers items of every list, not only the first,
								// and uses 50 pixels of padding instead of 100.
								LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();  
								for (int i = 0; i < aPois.length; i++) {
									for (int j = 0; j < aPois[i].size(); j++) {
										boundsBuilder.include(new LatLng(aPois[i].get(j).getLatitude(), aPois[i].get(j).getLongitude()));
									}
								}
								LatLngBounds bounds = boundsBuilder.build();
								if (Build.VERSION.SDK_INT < 16) {
									mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								} else {
									mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
							}
						}));
					}
				}
			}else{
				Log.d("mf_travelMenuOnlineMap","map is null");
			}
		}

		if (itemToZoom != null)
			showPoint(itemToZoom, 14);

	}

	private void showPoint(TravelItem singleItem, int zoom) {
	}

	/**
	 * Asks DisplayController for an intent for the item; any exception is logged and null is
	 * returned. The method is synchronized on this fragment.
	 */
	protected synchronized Intent lookupContext(TravelItem item) {
		Intent ret = null;
		try {
			ret = DisplayController.handle(getActivity(), getActivity()
					.getApplicationContext(), item);
		} catch (Exception e) {
			Log.e(StartActivity.class.getName(),
					"failed to show load travelitem context", e);
		}
		return ret;
	}

	public void showPoint(TravelItem travelitem) {
		
		if(map!=null)
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(travelitem.getLatitude(), travelitem
							.getLongitude()), 16));
		// Each marker whose title equals the headline opens its window and selects the item;
		// menu_detail must already exist. The zoom above runs only when the map is ready, but this
		// scan runs either way.
		for(int i=0;i<markers.size();i++){
			if(markers.get(i).getTitle().equals(travelitem.getHeadline())){
				markers.get(i).showInfoWindow();
				selectedItem = travelitem;
				menu_detail.setVisible(true);
			}
		}
	}

	private void setImageforInfoWindow(ImageView destImage, TravelItem item) {

		// First tries a drawable named after the item image. If none exists, it decodes the image
		// name plus ".jpg" inside a folder named by the stored content code property; decodeFile
		// returns null when that fails, so setDensity throws and the catch tries the image
		// directly from the files directory, decoded at half width and height.
		int resId = getResources().getIdentifier(item.getImage(), "drawable",
				this.getActivity().getPackageName());
		Log.d("res-Id", " " + resId);
		if (resId == 0) // Image nicht gefunden
		{
			String filename = TTG_App.loadProp(getActivity(), TTG_App.PROP_CONTENTCODE) + "/" + item.getImage() + ".jpg"; 
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				Log.e("TESTER", this.getActivity().getFilesDir()
						.getAbsolutePath());
				File dir = new File(this.getActivity().getFilesDir(),filename);
				Bitmap bm = BitmapFactory.decodeFile(dir.getAbsolutePath(),
						options);
				bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				destImage.setImageBitmap(bm);
			} catch (Exception e) {
				Log.d("Error", e.toString());
				Log.d("File I/O", "File " + item.getImage() + ".jpg not found trying to download the file");
				try {
					TravelItem mainItem = TravelContentRepository.readContent(
							this.getResources(), R.raw.main, null).getTravelItems().get(0);
				} catch (Exception e1) {
					Log.d("Read Main Error", "Unable to read main.tlc");
				}
				try {
					FileInputStream fn = this.getActivity().openFileInput(
							item.getImage() + ".jpg");
					BufferedInputStream buf = new BufferedInputStream(fn);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					Bitmap myBitmap = BitmapFactory.decodeStream(buf, null,
							options);
					destImage.setImageBitmap(myBitmap);
				} catch (Exception e1) {
					Log.d("Error", e.toString());
					Log.d("File I/O", "File " + item.getImage() + ".jpg not found trying to download the file");
				}
			}
		} 
		destImage.setTag("min");
		destImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

	}

	@Override
	public void onMapReady(GoogleMap arg0) {
		// The map must be stored before initMap and initPOIs use it, and markers must exist before
		// showPoint scans them; without a zoom target the view fits all items instead.
		map = arg0;
		initMap();
		initPOIs();
		if (itemToZoom != null)
			showPoint(itemToZoom);
		else
			showPOILocation();
		getActivity().setProgressBarIndeterminateVisibility(false);
	}
}
