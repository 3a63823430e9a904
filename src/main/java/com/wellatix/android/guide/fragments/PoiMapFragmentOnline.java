/*
 * Shows an item's located points of interest as markers on a Google map, grouped by content
 * target, with an options-menu filter that hides or shows whole groups. The launching intent
 * supplies the item; onViewCreated requests the map, and onMapReady then installs the info-window
 * balloon and listeners, loads the groups into aPois, adds markers and zooms to fit them. The
 * filter dialog edits _selections, whose entries point to groups through selectionMapping.
 * Confirming the dialog clears the map and rebuilds the markers from freshly read content. aPois,
 * sorts, selectionMapping and _selections are shared by the loading, marker, balloon, zoom and
 * filter code, and hold data only after the first load.
 */
package com.wellatix.android.guide.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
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
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as its own map-ready callback and as the listener for both the single-choice and the
 * multi-choice filter dialog, so dialog events arrive in the two onClick overloads below.
 */
public class PoiMapFragmentOnline extends SupportMapFragment implements
		DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnClickListener,
        OnMapReadyCallback {

	Bundle aBundle;

	/**
	 * True when the filter lets only one group be shown at a time.
	 */
	boolean singleSelect = false;

	/**
	 * One list of located items per content target, indexed like mPoiContent's contents; the
	 * filter hides whole lists, never single items. Null until onMapReady has loaded it.
	 */
	List<TravelItem>[] aPois;

	private TravelItem mPoiContent;

	private MenuItem menu_filter;

	Intent intent;

	/**
	 * Collects each marker added by either marker-building pass.
	 */
	ArrayList<Marker> markers = new ArrayList<Marker>();

	/**
	 * One checked flag per filter label in sorts, at the same index; it is handed to the
	 * multi-choice dialog so the user's toggles land here directly.
	 */
	boolean[] _selections;
	/**
	 * Filter labels, one for each group whose intro item has a type or a headline.
	 */
	Vector<String> sorts;
	/**
	 * Maps a filter index to its group index in aPois; groups missing here have no filter entry
	 * and are always drawn.
	 */
	private Vector<Integer> selectionMapping;

	/**
	 * Last index picked in the single-choice dialog.
	 */
	private int singleChoiceChoosed;


    private GoogleMap mMap;

	@Override
	public void onCreate(Bundle aSavedInstance) {
		super.onCreate(aSavedInstance);
		setHasOptionsMenu(true);

		// hide title bar on this POI map if the app has defined this
		if (getString(R.string.hide_title).equals("yes")) {
			getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// An intent already stored in the field takes precedence over the activity's own.
		if (intent == null)
			intent = getActivity().getIntent();
		aBundle = intent.getExtras();

		// The intent must carry a TravelItem under this key; without extras aBundle is null and
		// this line throws.
		mPoiContent = (TravelItem) aBundle.get("tlc.travelitem");

		getActivity().setTitle(R.string.m_desc_maps);

		if (mPoiContent.getTypes() != null && mPoiContent.getTypes().length > 0) {

			if (mPoiContent.getTypes()[0] != null) {

				// A first type of "single" makes the filter dialog single-choice, and the first
				// load then checks only the first filter entry.
				if (mPoiContent.getTypes()[0].equals("single")) {
					singleSelect = true;
				}
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_poi_map, menu);
		menu.findItem(R.id.menu_map_settings).setIcon(
				getResources().getDrawable(R.drawable.map_online));
		// Kept so changeFilterIcon can swap this item's icon later.
		menu_filter = menu.findItem(R.id.menu_filter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_map_settings) {
			startActivity(new Intent(getActivity(),
					OfflineVectorMapsforgeSettingsActivity_Dialog.class));

		} else if (item.getItemId() == R.id.menu_filter) {
			AlertDialog.Builder build = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.filter));

			// There is no filter data when the item has no content targets or loading failed, so
			// no dialog is shown.
			if (sorts == null || _selections == null)
				return super.onOptionsItemSelected(item);
			String[] sortsStr = sorts.toArray(new String[0]);

			if (singleSelect) {

				// Preselects the first checked entry; with none checked it falls back to entry 0.
				int selectionMark = 0;

				for (int i = 0; i < _selections.length; i++) {
					if (_selections[i]) {
						selectionMark = i;
						break;
					}

				}
				build.setSingleChoiceItems(sortsStr, selectionMark,
						this);

			} else {

				// The multi-choice dialog writes each toggle straight into _selections, which is
				// why the multi-choice onClick can stay empty.
				build.setMultiChoiceItems(sortsStr, _selections, this);
			}

			// Only OK triggers a marker rebuild, see onClick.
			build.setPositiveButton("OK", this);
			AlertDialog create = build.create();
			create.show();

		} else if (item.getItemId() == R.id.menu_zoom_to_all) {
			zoomToAll();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();

	}

	private void init() {

		SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview);
		// Map setup continues in onMapReady; the spinner switched on below stays visible until
		// that finishes.
		super.getMapAsync(this);

		getActivity().setProgressBarIndeterminateVisibility(true);
		Log.d("PoiMapActivityOffline", "Offmap activity init-start-thread");
		Log.d("PoiMapActivityOffline", "Offmap activity init-ende");
	}

	private void initMap() {
        // Needs location permission granted; the Maps API throws a SecurityException otherwise.
        mMap.setMyLocationEnabled(true);

		// Map settings
		UiSettings settings = mMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(false);


		// set the listener for when the user taps on the balloon
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {

				// Markers carry only the headline as their title, so the item is found by matching
				// headlines across all groups, and the first match wins when headlines repeat.
				// This listener replaces the empty one from setBalloon, which onMapReady calls
				// first.
				for (int i = 0; i < aPois.length; i++) {
					for (int j = 0; j < aPois[i].size(); j++) {
						if (aPois[i].get(j).getHeadline()
								.equals(marker.getTitle())) {

							TravelItem item = aPois[i].get(j);
							Intent intent = new Intent(getActivity(),
									TravelDetail_Dialog.class);
							intent.putExtra("tlc.travelitem", item);
							intent.putExtra("tlc.title", item.getCat());
							getActivity().startActivity(intent);
							return;
						}
					}
				}

			}
		});

		// Returning false lets the map's default handling run as well, which also centres the
		// marker and opens its info window.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				mMap.animateCamera(CameraUpdateFactory
						.newLatLng(marker.getPosition()));

				marker.showInfoWindow();
				return false;
			}
		});

	}

	/**
	 * Draws the first marker set: loads all groups, then for each shown group adds one marker per
	 * item at its coordinates, titled with its headline.
	 */
	private void initPOIs()
	{

		this.aPois = loadAllWithLocation(getResources());

		for (int i = 0; i < aPois.length; i++) {

			// A group is drawn when the content holds exactly one item, when no filter data
			// exists, when the group has no filter entry, or when its entry is checked. Example:
			// selectionMapping [0, 2] with _selections [true, false] draws groups 0 and 1 and
			// hides group 2.
			if (aPois.length == 1 && aPois[0].size() == 1 ||

			(selectionMapping == null || _selections == null
					|| selectionMapping.indexOf(new Integer(i)) == -1 || _selections[selectionMapping
					.indexOf(i)])) {
				int iconResID = 0;

				if (aPois[i].size() > 0 && aPois[i].get(0).getIcon() != null)
					iconResID = getActivity().getApplicationContext()
							.getResources().getIdentifier(
									aPois[i].get(0).getIcon(), "drawable",
									getActivity().getPackageName());

				// Default icon
				if (iconResID == 0)
					iconResID = (R.drawable.marker);

				Drawable mMarker;
				if (iconResID != 0) {
					mMarker = getActivity().getApplicationContext()
							.getResources().getDrawable(iconResID);
					mMarker.setDither(true);
					mMarker.setAlpha(200);
				}




				for (int j = 0; j < aPois[i].size(); j++) {

					// getIdentifier returns a mapped identifier for the given
					// resource name. Hence it returns an identifier which can
					// be later used with the resources object to load anything
					// associated with that identifier, such as a drawable or
					// layout reference
                    int drawableId = 0;
                    // Items read from a content target carry the icon name "pinn_<target>", set
                    // during loading.
                    drawableId = getActivity().getResources()
							.getIdentifier(aPois[i].get(j).getIcon(),
									"drawable", getActivity().getPackageName());

					// if device reading default get language code
					if (drawableId == 0) {
						// Retries with the group's first item's icon, with every "_<language>"
						// removed: with language "de", "pinn_museum_de" becomes "pinn_museum".
						String languageCode = Locale.getDefault().getLanguage();
						drawableId = getActivity()
								.getApplicationContext()
								.getResources()
								.getIdentifier(
										aPois[i].get(0).getIcon()
												.replace("_" + languageCode, ""),
										"drawable",
										getActivity().getPackageName());
					}

                    // if all this didnt work fall back to the default marker drawable
                    if(drawableId == 0)
                    {
                        drawableId = getActivity().getResources().getIdentifier("marker",
                                "drawable", getActivity().getPackageName());
                    }


					if (drawableId != 0) {

						BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(drawableId);

						markers.add(mMap.addMarker(new MarkerOptions()
								.position(
										new LatLng(aPois[i].get(j)
												.getLatitude(), aPois[i].get(j)
												.getLongitude()))
								.title(aPois[i].get(j).getHeadline())
								.icon(descriptor)));

					}
				}
			}
		}
	}

	/**
	 * Reads every content target named by mPoiContent and returns one list of located items per
	 * target, building the filter data on the way. When contents are null or the first target
	 * names no resource, it returns one list holding mPoiContent if it has a location. Any
	 * exception is logged and yields one empty list.
	 */
	private synchronized List<TravelItem>[] loadAllWithLocation(Resources aResources) {

		try {
			String query = null;

			if (mPoiContent.getContents() != null) {
				// Only the first target decides the branch; an empty contents array throws here
				// and ends in the catch.
				query = mPoiContent.getContents()[0];
			}

			if (mPoiContent.getContents() != null
					&& SearchItems.getResourceIdentifier(getResources(),
							query, getActivity().getPackageName()) != 0) {

				String[] targets = mPoiContent.getContents();
				List<TravelItem>[] pois = new List[targets.length];
				// The filter data is rebuilt from scratch on each load.
				sorts = new Vector<String>();
				selectionMapping = new Vector<Integer>();

				for (int i = 0; i < targets.length; i++) {
					int componentId;
					String target = targets[i];
					pois[i] = Collections
							.synchronizedList(new ArrayList<TravelItem>());

					// A target that resolves to no resource keeps an empty list, so group indices
					// stay equal to contents indices.
					componentId = SearchItems.getResourceIdentifier(
							aResources, target, getActivity().getPackageName());

					if (componentId != 0) {
						TravelContent tlContent = TravelContentRepository
								.readContent(getActivity()
										.getApplicationContext(), target
										.toLowerCase() + ".tlc", null);

						if (tlContent.getTravelItems() != null) {

							List<TravelItem> itemsSyncro = Collections
									.synchronizedList(tlContent
											.getTravelItems());

							// add show/hide filter...
							// -> head hasLocation
							// and store target to show/hide...
							TravelItem filterItem = tlContent.getIntroItem();
							if (filterItem != null) {
								if (filterItem.getTypes() != null
										&& filterItem.getTypes().length > 0) {
									// The intro item's first type is preferred as the filter
									// label, its headline otherwise.
									sorts.add(filterItem.getTypes()[0]);
								} else if (filterItem.getHeadline() != null) {
									sorts.add(filterItem.getHeadline());
								}
								// Records which group this filter entry belongs to. Groups without
								// an intro item or a label have no entry and are always shown.
								if (sorts.size() > selectionMapping.size())
									selectionMapping.add(new Integer(i));

							}

							for (TravelItem item : itemsSyncro) {
								if (item.hasLocation()) {
                                    // Every located item gets the icon name "pinn_" plus its
                                    // target, which the marker code resolves to a drawable.
                                    item.setIcon("pinn_" + target);
									pois[i].add(item);
								}
							}
						}
					}
				}
                // Multi-choice starts with every entry checked, single-choice with only entry 0
                // checked. Example: three labels give [true, true, true] or [true, false, false].
                _selections = new boolean[sorts.size()];
				for (int i = 0; i < _selections.length; i++) {

                    if (!singleSelect) {
                        _selections[i] = true;
                    } else if (i == 0) {
                        _selections[i] = true;
                    } else
                        _selections[i] = false;
                }

                return pois;
            } else {
                List<TravelItem>[] pois = new ArrayList[1];
                pois[0] = new ArrayList<TravelItem>();
                if (mPoiContent.hasLocation()) {
                    // Prefixes the item's own icon name, so "hotel" becomes "pinn_hotel".
                    mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
                    pois[0].add(mPoiContent);
                }
				return pois;
			}

		} catch (Exception ex) {
			Log.e(getClass().getName(), "failed to load around resources", ex);
			List<TravelItem>[] pois = new ArrayList[1];
            pois[0] = new ArrayList<TravelItem>();
			return pois;
		}

	}

	/**
	 * Zooms to fit only when there are two or more points; with one point or none the camera is
	 * left as it is.
	 */
	private void showPOILocation() {

		if (aPois.length == 0)
			return;

		int pointCount = 0;
		for (int i = 0; i < aPois.length; i++)
			pointCount += aPois[i].size();
		if (pointCount > 1) {
			zoomToAll();

		}
	}

	private void zoomToAll() {
		// aPois is null until onMapReady ran.
		if (aPois == null)
			return;
		// The starting bounds are inverted so the first point sets both corners; with no points
		// south stays above north and the method returns below.
		Double southLat = Double.MAX_VALUE;
		Double southLon = Double.MAX_VALUE;
		Double northLat = -Double.MAX_VALUE;
		Double northLon = -Double.MAX_VALUE;
		// Covers every item in aPois, including groups the filter currently hides.
		for (int i = 0; i < aPois.length; i++) {
			for (int j = 0; j < aPois[i].size(); j++) {
				southLat = Math.min(southLat, aPois[i].get(j).getLatitude());
				southLon = Math.min(southLon, aPois[i].get(j).getLongitude());
				northLat = Math.max(northLat, aPois[i].get(j).getLatitude());
				northLon = Math.max(northLon, aPois[i].get(j).getLongitude());
			}
		}

        if (southLat > northLat)
            return;

        // 50 is the padding in pixels kept around the bounds.
        final CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(new LatLng(southLat, southLon), new LatLng(northLat, northLon)),
                50);
		// Bounds-based camera updates throw IllegalStateException while the map view has no size
		// yet.
		try {
			mMap.animateCamera(camUpdate, 2000, null);


		} catch (IllegalStateException e) {

				// map has no layout yet, animate once the layout is done
				final View mapView = getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
				if (mapView.getViewTreeObserver().isAlive()) {
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@SuppressWarnings("deprecation")
								@SuppressLint("NewApi")
								// We check which build version we are using.
								@Override
								public void onGlobalLayout() {
									// The listener removes itself on the first layout pass, so the
									// animation runs once; API levels below 16 only offer the
									// older method name for removal.
									if (Build.VERSION.SDK_INT < 16) {
										mapView.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                    } else {
										mapView.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    }

									mMap.animateCamera(camUpdate, 2000, null);
								}
							});
				}
		}
	}

	/**
	 * The balloon view replaces the whole info window: getInfoWindow always returns a view, so
	 * getInfoContents is not consulted.
	 */
	private void setBalloon() {
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// Getting view from the layout file balloon_map_overlay
				View v = getActivity().getLayoutInflater().inflate(
						R.layout.balloon_map_overlay, null);

                TextView title = (TextView) v.findViewById(R.id.balloon_item_title);
                TextView snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
                ImageView image = (ImageView) v.findViewById(R.id.destImage);

                for (int i = 0; i < aPois.length; i++) {
                    for (int j = 0; j < aPois[i].size(); j++) {
                        // Looks up the item by headline as the click listener does; the first
                        // match fills the title, with the category as snippet. With no match the
                        // layout comes back unfilled.
                        if (aPois[i].get(j).getHeadline().equals(marker.getTitle())) {

                            TravelItem item = aPois[i].get(j);
                            Log.d("ballon", "Item: " + item.getIcon());
                            Log.d("ballon", "Image: " + item.getImage());

                            title.setText(aPois[i].get(j).getHeadline());
                            snippet.setText(aPois[i].get(j).getCat());
                            return v;
                        }
                    }
                }




				return v;
			}

			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});

        // This empty listener is replaced by the one in initMap, which onMapReady runs afterwards.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });
	}

    @Override
	public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The order matters: setBalloon must come before initMap so the detail-opening click
        // listener is the one kept, and initPOIs must fill aPois before showPOILocation reads it.
        setBalloon();
        initMap();
        initPOIs();
        showPOILocation();
        getActivity().setProgressBarIndeterminateVisibility(false);
	}


	/**
	 * Left empty because the multi-choice dialog updates _selections itself; the new filter
	 * applies only when OK is pressed.
	 */
	public void onClick(DialogInterface aDialog, int aSelection, boolean aIsOn) {

	}

	/**
	 * Handles single-choice picks and the OK button: a pick arrives as the item index, OK as
	 * BUTTON_POSITIVE.
	 */
	public void onClick(DialogInterface aDialog, int aSelection) {

		if (aSelection != DialogInterface.BUTTON_POSITIVE) {

			// A pick makes that entry the only checked one; picking 2 of three entries gives
			// [false, false, true]. Markers change only after OK.
			this.singleChoiceChoosed = aSelection;

			for (int i = 0; i < _selections.length; i++) {

				_selections[i] = false;

			}
			_selections[singleChoiceChoosed] = true;

		} else {
			initRefresh();
		}
		// Runs after every click, so the camera refits to all loaded items even before OK.
		zoomToAll();
		changeFilterIcon();
	}

	/**
	 * Removes every marker from the map and rebuilds the markers for the current filter.
	 */
	void initRefresh() {

		mMap.clear();
		changeFilterIcon();


		getActivity().setProgressBarIndeterminateVisibility(true);
		// The worker thread only posts back: loading and marker creation run on the UI thread,
		// where GoogleMap calls must be made. Nothing runs if the fragment is no longer attached.
		new Thread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {

				Activity activity = getActivity();
				if (activity == null)
					return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						initPoisRefresh();
						getActivity().setProgressBarIndeterminateVisibility(
								false);
					}
				});
			}
		}, "Loading and calculate").start();

	}

	/**
	 * Works like initPOIs but relies on selectionMapping and _selections from the first load; they
	 * are set together with sorts, so they exist whenever the filter dialog could be confirmed.
	 */
	synchronized void initPoisRefresh() {

		Drawable mMarker = getResources().getDrawable(R.drawable.marker);
		mMarker.setDither(true);
		mMarker.setAlpha(200);

        BitmapDescriptorFactory.fromResource(R.drawable.marker);

		// The refresh loader leaves sorts, selectionMapping and _selections untouched, so the
		// user's filter survives the reload.
		aPois = loadAllWithLocationRefresh(getResources());

		for (int i = 0; i < aPois.length; i++) {

			// Unlike initPOIs, there is no single-item case: an unchecked group stays hidden even
			// if it holds the only point.
			if ((selectionMapping.indexOf(new Integer(i)) == -1)
					|| _selections[selectionMapping.indexOf(i)]) {
				int iconResID = 0;

				if (aPois[i].size() > 0)
					iconResID = getActivity().getApplicationContext()
							.getResources().getIdentifier(
									aPois[i].get(0).getIcon(), "drawable",
									getActivity().getPackageName());

                // Default icon
                if (iconResID == 0)
                    iconResID = getActivity().getApplicationContext().getResources()
                            .getIdentifier(
                                    "marker", "drawable", getActivity().getPackageName());


				if (iconResID != 0) {
					mMarker = getActivity().getApplicationContext()
							.getResources().getDrawable(iconResID);
					mMarker.setDither(true);
					mMarker.setAlpha(200);
				}

				for (int j = 0; j < aPois[i].size(); j++) {

                    int drawableId = 0;

                    drawableId = getActivity().getResources()
                            .getIdentifier(aPois[i].get(j).getIcon(),
                                    "drawable", getActivity().getPackageName());


					// if device reading default get language code
					if (drawableId == 0) {
						// Same language-suffix fallback as in initPOIs.
						String languageCode = Locale.getDefault().getLanguage();
						drawableId = getActivity()
								.getApplicationContext()
								.getResources()
								.getIdentifier(
										aPois[i].get(0).getIcon()
												.replace("_" + languageCode, ""),
										"drawable",
										getActivity().getPackageName());
					}

                    // if all this didnt work fall back to the default marker drawable
                    if(drawableId == 0)
                    {
                        drawableId = getActivity().getResources().getIdentifier("marker",
                                "drawable", getActivity().getPackageName());
                    }


					if (drawableId != 0) {


                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(drawableId);

						markers.add(mMap.addMarker(new MarkerOptions()
								.position(
										new LatLng(aPois[i].get(j)
												.getLatitude(), aPois[i].get(j)
												.getLongitude()))
								.title(aPois[i].get(j).getHeadline())
								.icon(descriptor)));

					}
				}
			}
		}
	}

	/**
	 * Reads the targets as loadAllWithLocation does, but builds no filter data and skips the check
	 * on the first target: a target with no resource just yields an empty list.
	 */
	private synchronized List<TravelItem>[] loadAllWithLocationRefresh(
			Resources aResources) {

		try {
			if (mPoiContent.getContents() != null) {
				String[] targets = mPoiContent.getContents();

				List<TravelItem> poisPaket[] = new List[targets.length];

				for (int i = 0; i < targets.length; i++) {

					int componentId;
					String target = targets[i];
					poisPaket[i] = Collections
							.synchronizedList(new ArrayList<TravelItem>());

					componentId = SearchItems.getResourceIdentifier(
							aResources, target, getActivity().getPackageName());

					if (componentId != 0) {
						TravelContent tlContent = TravelContentRepository
								.readContent(getActivity()
										.getApplicationContext(), target
										.toLowerCase() + ".tlc", null);

						if (tlContent.getTravelItems() != null) {

							List<TravelItem> itemsSyncro = Collections
									.synchronizedList(tlContent
											.getTravelItems());

							for (TravelItem item : itemsSyncro) {

								if (item.hasLocation()) {
                                    item.setIcon("pinn_" + target);
									poisPaket[i].add(item);

								}
							}
						}
					}
				}
				return poisPaket;
			} else {
				List<TravelItem>[] poisPaket = new ArrayList[1];
				poisPaket[0] = new ArrayList<TravelItem>();
				if (mPoiContent.hasLocation()) {
                    mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
                    poisPaket[0].add(mPoiContent);
				}
				return poisPaket;
			}

		} catch (Exception ex) {
			Log.e(getClass().getName(), "failed to load around resources", ex);
			List<TravelItem>[] poisPaket = new ArrayList[1];
            poisPaket[0] = new ArrayList<TravelItem>();
			return poisPaket;
		}

	}

	/**
	 * Shows the active-filter icon when any entry is unchecked and the inactive one when all are
	 * checked; needs the options menu created and _selections loaded.
	 */
	public void changeFilterIcon() {
		boolean change = false;

		for (int i = 0; i < _selections.length; i++) {
			if (!_selections[i])
				change = true;
		}

		if (change)

			menu_filter.setIcon(R.drawable.filter_on);
		else
			menu_filter.setIcon(R.drawable.filter_off);

	}


    /**
     * Loads the item's image into thumb, first as a drawable resource named like the image,
     * otherwise from "<content code>/<image>.jpg" under the app's files directory, and as a last
     * attempt from the private file "<image>.jpg".
     */
    private void setImageforInfoWindow(ImageView thumb, TravelItem item)
	{

		int drawableId;

        // This is to get the drawable for a resource identifyer. First line tries to get the resource ID
        drawableId = getResources().getIdentifier(item.getImage(), "drawable",
                getActivity().getPackageName());

        Log.d("res-Id", " " + drawableId);

        // second try would be to check for the file inside the app file directory
        if (drawableId == 0) {

            // The content code prefix comes from the app's stored properties.
            String imgpath = TTG_App.loadProp(getActivity(),
                    TTG_App.PROP_CONTENTCODE)
                    + "/" + item.getImage() + ".jpg";

            try {
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                // These options let the system reclaim the bitmap's pixels under memory pressure.
                bfo.inPurgeable = true;
                bfo.inInputShareable = true;

                Log.e("ALEX", getActivity().getFilesDir().getAbsolutePath());
                File imgFile = new File(getActivity().getFilesDir(), imgpath);
                Bitmap image = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
                        bfo);
                // For a missing or unreadable file decodeFile returns null, so this line throws
                // and control moves to the fallbacks.
                image.setDensity(160);
                thumb.setImageBitmap(image);

            } catch (Exception ex) {
                Log.d("Error", ex.toString());
                Log.d("File I/O", "File " + item.getImage()
                        + ".jpg not found trying to download the file");

                try {
                    TravelContent tcMain = TravelContentRepository
                            .readContent(getResources(), R.raw.main, null);
                    TravelItem mainItem = tcMain.getTravelItems().get(0);

                } catch (Exception ex2) {
                    Log.d("Read Main Error", "Unable to read main.tlc");
                }


                try {
                    FileInputStream fis = getActivity()
                            .openFileInput(item.getImage() + ".jpg");
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Decodes at half width and half height, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap destImage = BitmapFactory.decodeStream(bis, null,
                            options);
                    thumb.setImageBitmap(destImage);
                } catch (Exception ex1) {
                    Log.d("Error", ex.toString());
                    Log.d("File I/O", "File " + item.getImage()
                            + ".jpg not found trying to download the file");

                }

            }
        }

        thumb.setTag("min");
        thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


            }
        });
    }
}
