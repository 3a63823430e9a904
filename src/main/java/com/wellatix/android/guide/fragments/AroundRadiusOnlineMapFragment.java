/*
 * Shows the located items of a travel item's contents as markers on a Google map and lets the user
 * open their detail views. onCreate reads the travel item, a count and an "all" flag from the
 * intent extras. onViewCreated requests the map, and onMapReady installs the info window and click
 * handlers, groups the items into aPois (one group per content entry), adds one marker per item
 * and fits the camera around them. Markers are matched to items by comparing the marker title with
 * the item headline, and the selection is kept in clickedItem for the detail menu action. The list
 * fragment in R.id.listview is looked up by id and cast whenever the filter, selection or view
 * mode changes.
 */
package com.wellatix.android.guide.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AroundRadiusOnlineMapFragment extends SupportMapFragment implements OnMapReadyCallback {

	/**
	 * Null until onMapReady; the two showPoint methods check it before moving the camera.
	 */
	private GoogleMap mMap;
	/**
	 * Filled from the extras in onCreate when showAll is false, then replaced in initPOIs.
	 */
	private List<TravelItem> mList;
	private TravelItem mPoiContent;
	/**
	 * Read from the "Anzahl" extra; with no such extra, Bundle.getInt gives 0 and no list entries
	 * are read.
	 */
	private int maxToShow;
	Intent intent;
	boolean showAll = true;
	private MenuItem menu_detail;
	private MenuItem menu_filter;
	/**
	 * Item last chosen by a marker tap, showPoint or showBallon; the detail menu action opens it
	 * and does nothing while it is null.
	 */
	TravelItem clickedItem;
	/**
	 * When set, zoomToAll follows the overview animation by zooming to this item and opening its
	 * balloon.
	 */
	TravelItem itemToZoom;
	/**
	 * One list per entry of mPoiContent.getContents(), at the same index; null until initPOIs
	 * runs, which showPOILocation checks for.
	 */
	List<TravelItem>[] aPois;
	View footerView;
	private boolean singleSelect = false;
	boolean[] _selections;
	private Vector<Integer> selectionMapping;
	private Vector<String> sorts;
    
	public void setItemToZoom(TravelItem item) {
		itemToZoom = item;
	}
	
	/**
	 * The intent is kept in a field and also in the arguments Bundle, so a fragment recreated by
	 * the system reads it back in onCreate.
	 */
	public static AroundRadiusOnlineMapFragment newInstance(Intent intent,
			TravelItem clickedItem) {
		AroundRadiusOnlineMapFragment fragment = new AroundRadiusOnlineMapFragment();
		fragment.intent = intent;
		Bundle args = new Bundle();
		args.putParcelable("intent", intent);
		fragment.setArguments(args);
		fragment.clickedItem = clickedItem;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// After the system recreates the fragment only the arguments survive, so the intent is
		// read back from them; it must carry extras, since getExtras is used without a check.
		if (intent == null && getArguments() != null) {
			intent = getArguments().getParcelable("intent");
		}
		Bundle bundle = intent.getExtras();
		mPoiContent = (TravelItem) bundle.get("tlc.travelitem");
		mList = new ArrayList<TravelItem>();
		maxToShow = bundle.getInt("Anzahl");
		showAll = bundle.getBoolean("all");

		if (!showAll) {
			// init the list
			for (int i = 0; i < maxToShow; i++) {
				// Entries are stored under "List" plus their index, e.g. List0, List1 and List2
				// when the count is 3.
				mList.add((TravelItem) bundle.get("List" + i));
			}
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_around, menu);
		MenuItem mapViewItem = menu.findItem(R.id.menu_map_settings);
		mapViewItem.setIcon(getResources().getDrawable(
				R.drawable.map_online));

		// The detail action stays hidden until an item is selected; the selecting methods need
		// this menu to exist first.
		menu_detail = menu.findItem(R.id.menu_detailansicht);
		menu_detail.setVisible(false);
        menu_filter = menu.findItem(R.id.menu_filter);
        
        // let the list fragment update the filter icon
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AroundRadiusList_Fragment frag = (AroundRadiusList_Fragment) fm.findFragmentById(R.id.listview);
        // The fragment in R.id.listview must be an AroundRadiusList_Fragment, or the cast fails.
        frag.changeFilterIcon();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_map_settings) {
			Intent inte = new Intent(getActivity(),
					OfflineVectorMapsforgeSettingsActivity_Dialog.class);
			startActivity(inte);
		} else if (item.getItemId() == R.id.menu_filter) {
			 FragmentManager fm = getActivity().getSupportFragmentManager();
             AroundRadiusList_Fragment frag = (AroundRadiusList_Fragment) fm.findFragmentById(R.id.listview);
			frag.showFilterDialog();

		} else if (item.getItemId() == R.id.menu_detailansicht) {

			if (clickedItem != null) {
				// lookupContext returns null when DisplayController throws, and that null is
				// passed to the detail fragment.
				TravelMenuDetailFragment newFragment = TravelMenuDetailFragment.newInstance(lookupContext(clickedItem), null, true);
				getActivity().getSupportFragmentManager().beginTransaction().
				replace(R.id.detailview, newFragment).commit();
		    	 FragmentManager fm = getActivity().getSupportFragmentManager();
		       	 AroundRadiusList_Fragment frag = (AroundRadiusList_Fragment) fm.findFragmentById(R.id.listview);
		       	 frag.isMapView = false;
			}
		} else if(item.getItemId() == R.id.menu_zoom_to_all){
			showPOILocation();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void init() {
		// onMapReady runs later; the progress indicator turned on here is turned off at its end.
		super.getMapAsync(this);
		getActivity().setProgressBarIndeterminateVisibility(true);

		Log.d("PoiMapActivityOffline", "Offmap activity init-start-thread");
		Log.d("PoiMapActivityOffline", "Offmap activity init-ende");
	}

	private void setBalloon() {

		// getInfoWindow supplies the whole window, so getInfoContents is not used; it shows
		// headline and category of the first item, in group order, whose headline equals the
		// marker title, or the bare layout when none matches.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.balloon_map_overlay, null);
				final TextView title = (TextView) view
						.findViewById(R.id.balloon_item_title);
				final TextView subtitle = (TextView) view
						.findViewById(R.id.balloon_item_snippet);
				final ImageView mImageView = (ImageView) view
						.findViewById(R.id.destImage);

				TravelItem item = null;
				for (int i = 0; i < aPois.length; i++) {
					for (int j = 0; j < aPois[i].size(); j++) {
						if (aPois[i].get(j).getHeadline()
								.equals(marker.getTitle())) {
							item = aPois[i].get(j);
							Log.d("ballon", "Item: " + item.getIcon());
							Log.d("ballon", "Image: " + item.getImage());

							title.setText(aPois[i].get(j).getHeadline());
							subtitle.setText(aPois[i].get(j).getCat());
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
		});

		// set click listener for infowindow
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
			}
		});

	}

	private void initMap() {
		mMap.setMyLocationEnabled(true);

		final UiSettings settings = mMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(false);

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Log.d(getClass().getSimpleName(), "onInfoWindowClick");
				for (int i = 0; i < aPois.length; i++) {
					for (int j = 0; j < aPois[i].size(); j++) {
						// The first matching item opens, so items sharing a headline always open
						// the first of them.
						if (marker.getTitle().equals(aPois[i].get(j).getHeadline())) {
				
								TravelMenuDetailFragment newFragment = TravelMenuDetailFragment.newInstance(lookupContext(aPois[i].get(j)), null,true);
								getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, newFragment).commit();
						    	 FragmentManager fm = getActivity().getSupportFragmentManager();
						       	 AroundRadiusList_Fragment frag = (AroundRadiusList_Fragment) fm.findFragmentById(R.id.listview);
						       	 frag.isMapView = false;

							return;
						}
					}
				}

			}
		});

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				mMap.animateCamera(CameraUpdateFactory.newLatLng(
						marker.getPosition()));
				marker.showInfoWindow();

				menu_detail.setVisible(true);
				// The first item with the marker's title becomes the selection and the list's own
				// selection is cleared; with no match, clickedItem keeps its old value.
				for (int i = 0; i < aPois.length; i++) {
					for (int j = 0; j < aPois[i].size(); j++) {
						if (marker.getTitle().equals(
								aPois[i].get(j).getHeadline())) {
							clickedItem = aPois[i].get(j);
		
							// clear the selection in the list
							 FragmentManager fm = getActivity().getSupportFragmentManager();
				             AroundRadiusList_Fragment frag = (AroundRadiusList_Fragment) fm.findFragmentById(R.id.listview);
			                 frag.clearListSelections();
							return false;
						}
					}
				}

				// Returning false lets the map also run its default marker handling.
				return false;
			}
		});
		
	}

	private void initPOIs() {
		mList = loadAllWithLocation(getActivity().getResources());

		// Sized and indexed like the content entries, so aPois[i] belongs to pCin[i].
		aPois = new List[mPoiContent.getContents().length];

		String[] pCin = mPoiContent.getContents();
		for (int i = 0; i < mPoiContent.getContents().length; i++) {
			// The source name is the text before the first '%': for "abc%def.x" it is "abc"; an
			// entry without '%' makes indexOf return -1 and substring throw.
			String from = pCin[i].substring(0, pCin[i].indexOf("%"));
			aPois[i] = new ArrayList<TravelItem>();
			for (TravelItem item : mList) {
				// Each item joins every group with its source name, so two entries with the same
				// name get the same items twice.
				if (item.getFromForPinn().equals(from))
					aPois[i].add(item);
			}
		}

		for (int i = 0; i < mPoiContent.getContents().length; i++) {
			if (aPois[i].size() > 0) {
				// find the main icon resource id
				Context ctx = getActivity().getApplicationContext();
				// The group pin is looked up only to log its absence; each marker uses its own
				// item icon.
				final int res1 = ctx.getResources().getIdentifier(
						"pinn_" + aPois[i].get(0).getFromForPinn(), "drawable",
						getActivity().getPackageName());
				if (res1 == 0) {
					Log.e("VectorMaps", "pinn not found pinn_off_"
							+ aPois[i].get(0).getFromForPinn());
				}

				// add markers
				for (int j = 0; j < aPois[i].size(); j++) {
					final int id = getActivity().getResources()
							.getIdentifier(
									"pinn_" + aPois[i].get(j).getIcon(),
									"drawable", getActivity().getPackageName());
					BitmapDescriptor icon = BitmapDescriptorFactory
							.fromResource(id);

					Marker marker = mMap.addMarker(new MarkerOptions()
							.position(
									new LatLng(aPois[i].get(j).getLatitude(),
											aPois[i].get(j).getLongitude()))
							.title(aPois[i].get(j).getHeadline()).icon(icon));

					// markers keeps creation order and is searched by title in showPoint and
					// showBallon.
					markers.add(marker);
				}
			}

		}

	}

	/**
	 * For each entry, "<from in lower case>.tlc" is read with the text between the first '%' and
	 * the last '.' (e.g. "def" for "abc%def.x"), but only when SearchItems gives a nonzero
	 * resource id. Only items flagged isAround are kept, each tagged with its source name. Any
	 * exception stops the loop and returns the items gathered so far.
	 */
	private List<TravelItem> loadAllWithLocation(Resources resources) {
		List<TravelItem> items = new ArrayList<TravelItem>();
		try {
			String[] pCin = mPoiContent.getContents();
			for (int i = 0; i < pCin.length; i++) {
				String from = pCin[i].substring(0, pCin[i].indexOf("%"));
				String back = pCin[i].substring(pCin[i].indexOf("%") + 1,
						pCin[i].lastIndexOf("."));

				int tcRes = SearchItems.getResourceIdentifier(resources, from,
						getActivity().getPackageName());
				if (tcRes != 0) {
					for (TravelItem item : TravelContentRepository
							.readContent(
									getActivity().getApplicationContext(),
									from.toLowerCase() + ".tlc", back)
							.getTravelItems()) {
						if (item.isAround()) {
							item.setFromForPinn(from);
							items.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}
		return items;
	}

	/**
	 * Reached from onMapReady and from the zoom-to-all action, which can be tapped before the map
	 * is ready.
	 */
	private void showPOILocation() {
		// check for valid locations.
		if(aPois == null || aPois.length == 0){
			return;
		}
		
		// The sizes of all groups are added up. If they hold 0 or 1 items in total, the camera
		// never moves.
		int count = 0;
		for (List<TravelItem> group : aPois) {
			count += group.size();
		}
		if (count > 1) {
			zoomToAll();

		}
	}

	private void zoomToAll() {
		// get the positions for latitude and longitude.
		Double maxLat = -Double.MAX_VALUE;
		Double minLat = Double.MAX_VALUE;
		Double maxLng = -Double.MAX_VALUE;
		Double minLng = Double.MAX_VALUE;
		for (int i = 0; i < aPois.length; i++) {
			for (int j = 0; j < aPois[i].size(); j++) {
				minLat = Math.min(minLat, (double) aPois[i].get(j)
						.getLatitude());
				minLng = Math.min(minLng, (double) aPois[i].get(j)
						.getLongitude());
				maxLat = Math.max(maxLat, (double) aPois[i].get(j)
						.getLatitude());
				maxLng = Math.max(maxLng, (double) aPois[i].get(j)
						.getLongitude());
			}
		}

		// The bounds are drawn with 50 px of padding. The map view size is used when it is laid out,
		// otherwise the display size.
		View mapView = getView();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = (mapView != null && mapView.getWidth() > 0) ? mapView.getWidth() : metrics.widthPixels;
		int height = (mapView != null && mapView.getHeight() > 0) ? mapView.getHeight() : metrics.heightPixels;
		// This form takes the size explicitly, so it works before the map view has been laid out.
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
				new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat,
						maxLng)), width, height, 50);

		// A camera animation started afterwards cancels this one, so with itemToZoom set the view
		// ends on that item at zoom 14.
		mMap.animateCamera(update, 1500, null);
		if (itemToZoom != null) {
			showPoint(itemToZoom, 14);
			showBallon(itemToZoom);
		}
	}

	// zoom to the given item in the list.
	public void showPoint(TravelItem item, int zoom) {


		// Needs onCreateOptionsMenu to have run so menu_detail exists.
		menu_detail.setVisible(true);
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item
					.getLatitude(), item.getLongitude()), zoom));
		}

	}

	public void setIntent(Intent inte) {
		this.intent = inte;
	}

	/**
	 * Zooms closer than the other overload and opens the info window of each marker with the
	 * item's headline; a map shows one info window at a time, so the last match stays open.
	 */
	public void showPoint(TravelItem item) {
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item
					.getLatitude(), item.getLongitude()), 16));
		}

		for (int i = 0; i < markers.size(); i++) {
			if (markers.get(i).getTitle().equals(item.getHeadline())) {
				markers.get(i).showInfoWindow();
				// set the clickeditem
				clickedItem = item;
				// show the detail
				menu_detail.setVisible(true);
			}
		}

	}

	// show the balloon for a poi and zoom to it
	public void showBallon(TravelItem item) {

		// Only the first marker with the item's headline is used; with no match nothing changes.
		for (int i = 0; i < markers.size(); i++) {
			if (markers.get(i).getTitle().equals(item.getHeadline())) {
				markers.get(i).showInfoWindow();
				// zoom to the point
				showPoint(item, 14);
				clickedItem = item;
				return;
			}
		}

	}
	
	/**
	 * Returns the intent from DisplayController.handle, or null when it throws; the exception is
	 * only logged.
	 */
	protected synchronized Intent lookupContext(TravelItem item) {
		Intent intent = null;
		try {
			Log.d("package name", getActivity().getPackageName());

			intent = DisplayController.handle(getActivity(), getActivity()
					.getApplicationContext(), item);

		} catch (Exception e) {

			Log.e(StartActivity.class.getName(),
					"failed to show load travelitem context", e);
		}

		return intent;
	}

	/**
	 * Uses a drawable named by item.getImage() when one exists. Otherwise it decodes "<content
	 * code>/<image>.jpg" under the files directory; if that throws, including when decodeFile
	 * returns null before setDensity, it decodes the private file "<image>.jpg" at half size, e.g.
	 * 800x600 becomes 400x300.
	 */
	private void setImageforInfoWindow(ImageView mImageView, TravelItem item) {

		int res_ID = getResources().getIdentifier(item.getImage(), "drawable",
				getActivity().getPackageName());
		Log.d("res-Id", " " + res_ID);

		// check if image in res
		if (res_ID == 0) {
			// get the local file
			String contentcode = TTG_App.loadProp(getActivity(),
					TTG_App.PROP_CONTENTCODE);
			String fileName = contentcode + "/" + item.getImage() + ".jpg";

			try {
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;

				Log.e("TOBIAS", getActivity().getFilesDir().getAbsolutePath());
				Bitmap bmp = BitmapFactory
						.decodeFile(new File(getActivity().getFilesDir(),
								fileName).getAbsolutePath(), options);
				bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				mImageView.setImageBitmap(bmp);
			} catch (Exception e) {
				Log.d("Error", e.toString());
				Log.d("File I/O",
						"File " + item.getImage()
								+ ".jpg not found trying to download the file");

				try {
					TravelContentRepository
							.readContent(getResources(), R.raw.main, null)
							.getTravelItems().get(0);
				} catch (Exception e1) {
					Log.d("Read Main Error", "Unable to read main.tlc");
				}

				// try to load a jpg img

				try {
					FileInputStream fis = getActivity().openFileInput(
							item.getImage() + ".jpg");
					BufferedInputStream bis = new BufferedInputStream(fis);
					Bitmap bitmap;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bitmap = BitmapFactory.decodeStream(bis, null, options);
					mImageView.setImageBitmap(bitmap);
				} catch (Exception e1) {
					Log.d("Error", e.toString());
					Log.d("File I/O",
							"File " + item.getImage()
									+ ".jpg not found trying to download the file");

				}

			}
		}

		mImageView.setTag("min");
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}
	
	/**
	 * Both icon setters need menu_filter from onCreateOptionsMenu.
	 */
	void changeActionBarFilterIconON(){
        this.menu_filter.setIcon(getResources().getDrawable(R.drawable.filter_on));
	}
	
	void changeActionBarFilterIconOFF(){
        this.menu_filter.setIcon(getResources().getDrawable(R.drawable.filter_off));
	}
	
	ArrayList<Marker> markers = new ArrayList<Marker>();

	/** {@inheritDoc} */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Markers need the map, the camera fit needs aPois from initPOIs, and initMap must follow
		// setBalloon so its info window click listener is kept.
		this.mMap = googleMap;
		setBalloon();
		initMap();
		initPOIs();
		showPOILocation();

		getActivity().setProgressBarIndeterminateVisibility(false);
	}
}
