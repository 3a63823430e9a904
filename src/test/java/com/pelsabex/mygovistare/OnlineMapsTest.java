/*
 * Robolectric tests that drive the guide app through its map screens and check what ends up on the
 * GoogleMap that each screen's fragment hands out. They check marker titles, positions and icons,
 * the camera target and zoom, polylines, and what the listeners do. Each test starts from the
 * launched grid through openCell, may pick a list row with openRow, and reaches the map through
 * mapOf, which waits for the asynchronous map callback. Tests that depend on location first plant
 * a GPS position with at() before the screen opens, and can then move the device through the
 * shadow LocationManager. The two picker tests read the chosen point back from the finished
 * activity's result intent.
 */
package com.pelsabex.mygovistare;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.NearMeMapActivity;
import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SetLocationActivity;
import com.wellatix.android.guide.TourActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.dialogs.SetLocationDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The online (Google) maps: POI map, around me with its map, tour, location picker. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMapsTest {

	/**
	 * Created in setUp after the location permissions are granted, so the app it starts already
	 * holds them.
	 */
	private AppDriver app;

	@Before
	public void setUp() {
		// The user has allowed the location earlier, so no permission dialog comes up.
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app = new AppDriver();
	}

	@Test
	public void karteCellPutsAPinPerGuidePoiAndItsBalloonOpensTheDetail() {
		// Cell 3 opens the POI map; openCell resolves it through the view id named "start3".
		Activity map = openCell(3);

		assertEquals(PoiMapActivity.class, map.getClass());
		GoogleMap gm = mapOf(map);
		// All markers, hidden ones too, in the order the map holds them; index 2 below is
		// therefore the third title, Konzil.
		assertEquals(asList("Konstanzer Münster", "Imperia", "Konzil", "Seerestaurant", "Café am Markt"), titles(gm, false));
		Marker konzil = gm.getMarkers().get(2);
		assertEquals(new LatLng(47.6610, 9.1784), konzil.getPosition());
		// Sights and food POIs get different pin drawables: index 2 is a sight, index 3 the
		// restaurant.
		assertEquals(R.drawable.pinn_sights, konzil.getIcon().getResourceId());
		assertEquals(R.drawable.pinn_food, gm.getMarkers().get(3).getIcon().getResourceId());
		// The map's info window adapter builds the balloon view, whose title field must show the
		// marker's title.
		View balloon = gm.getInfoWindowAdapter().getInfoWindow(konzil);
		assertEquals("Konzil", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());

		// Calling the listener directly acts as a tap on the balloon; it must open the detail
		// screen of that POI.
		gm.getOnInfoWindowClickListener().onInfoWindowClick(konzil);
		Activity detail = app.follow();

		assertEquals(TravelDetailActivity.class, detail.getClass());
		assertTrue(AppDriver.texts(detail).contains("Das Konzilgebäude am Hafen war 1417 Ort der Papstwahl."));
	}

	@Test
	public void mapFilterDropsTheUncheckedCategory() {
		Activity map = openCell(3);
		GoogleMap gm = mapOf(map);

		// The filter menu item shows an AlertDialog that lists the categories; the short idle lets
		// its list lay out, so getChildAt(1) returns a row.
		shadowOf(map).clickMenuItem(R.id.menu_filter);
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		AppDriver.idle(Duration.ofMillis(100));
		ListView choices = filter.getListView();
		assertEquals("Restaurants", choices.getItemAtPosition(1));
		// Tapping row 1 toggles Restaurants off, and the positive button applies the filter.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the map holds markers before comparing titles; Seerestaurant and Café am
		// Markt must be gone.
		AppDriver.await(() -> !gm.getMarkers().isEmpty());

		assertEquals(asList("Konstanzer Münster", "Imperia", "Konzil"), titles(gm, false));
	}

	@Test
	public void detailMapButtonShowsThatPoiAlone() {
		// Opens cell 1's list and then the Imperia row's detail screen.
		Activity detail = openRow(openCell(1), "Imperia");

		// The footer map button opens PoiMapActivity with only that POI's marker, centred on it at
		// zoom 14.
		detail.findViewById(R.id.contentdetailfootermap).performClick();
		Activity map = app.follow();

		assertEquals(PoiMapActivity.class, map.getClass());
		GoogleMap gm = mapOf(map);
		assertEquals(asList("Imperia"), titles(gm, false));
		assertEquals(new LatLng(47.6596, 9.18), gm.getCameraPosition().target);
		assertEquals(14f, gm.getCameraPosition().zoom, 0f);
	}

	@Test
	public void inDerNaeheListsThePoisNearestFirstAndResortsWhenTheDeviceMoves() {
		// GPS position at the harbour, stamped with the current time, planted before the around-me
		// screen reads it.
		Location harbour = at(47.6592, 9.1795, 0);
		Activity around = openCell(4);

		assertEquals(AroundRadiusActivity.class, around.getClass());
		// The list is sorted by distance from the harbour; a row's distance text sits two texts
		// after its headline.
		assertEquals(asList("Seerestaurant", "Imperia", "Konzil", "Café am Markt", "Konstanzer Münster"), listed(around));
		List<String> texts = AppDriver.texts(around);
		assertEquals("44 m", texts.get(texts.indexOf("Seerestaurant") + 2));

		// The second position is stamped 60000 ms, one minute, after the first one.
		// simulateLocation pushes it to the registered listeners, and the one-second idle lets the
		// list re-sort.
		Location muensterplatz = at(47.6631, 9.1757, harbour.getTime() + 60000);
		shadowOf(locationManager()).simulateLocation(muensterplatz);
		AppDriver.idle(Duration.ofSeconds(1));

		assertEquals(asList("Konstanzer Münster", "Café am Markt", "Konzil", "Imperia", "Seerestaurant"), listed(around));
		GuideUser.inOrder(around, "Konstanzer Münster", "Café am Markt", "Konzil", "Imperia"); // the rows shown, too
	}

	@Test
	public void radiusFilterKeepsThePoisWithinItAndTheNearbyMapShowsThem() {
		// Only planting the position matters here, so the returned Location is dropped.
		at(47.6592, 9.1795, 0);
		Activity around = radius500m(openCell(4));
		// Radius filtering finishes asynchronously, so the test waits until exactly three rows are
		// listed.
		AppDriver.await(() -> listed(around).size() == 3);

		assertEquals(asList("Seerestaurant", "Imperia", "Konzil"), listed(around));

		// The action bar map item opens NearMeMapActivity. Its markers are the three filtered
		// POIs, in a different order from the list, and the third carries the food pin.
		shadowOf(around).clickMenuItem(R.id.action_bar_map);
		Activity nearby = app.follow();

		assertEquals(NearMeMapActivity.class, nearby.getClass());
		GoogleMap gm = mapOf(nearby);
		assertEquals(asList("Imperia", "Konzil", "Seerestaurant"), titles(gm, false));
		assertEquals(R.drawable.pinn_food, gm.getMarkers().get(2).getIcon().getResourceId());
	}

	@Test
	public void aRadiusWithNothingInItSaysSoInsteadOfABannerRow() {
		// Position from which the 500 m filter leaves no row.
		at(47.6440, 9.1700, 0);
		Activity around = radius500m(openCell(4));
		View empty = around.findViewById(android.R.id.empty);
		// The empty view becomes visible once filtering is done and must carry the no-result
		// string.
		AppDriver.await(() -> empty.getVisibility() == View.VISIBLE);

		assertTrue(AppDriver.texts(empty).contains(around.getString(R.string.dialog_filter_radius_none)));
	}

	/**
	 * Opens an around-me screen's filter dialog, picks the second spinner entry (which must read
	 * "500 m") and confirms. It returns the same screen so calls can be chained.
	 */
	private static Activity radius500m(Activity around) {
		shadowOf(around).clickMenuItem(R.id.menu_filter);
		Dialog filter = ShadowDialog.getLatestDialog();
		Spinner radius = (Spinner) filter.findViewById(R.id.dialog_radius_options);
		assertEquals("500 m", radius.getItemAtPosition(1));
		radius.setSelection(1);
		// The idle lets the spinner's selection reach its listener before the button is tapped.
		AppDriver.idle(Duration.ofMillis(100));
		filter.findViewById(R.id.dialog_button).performClick();
		return around;
	}

	@Test
	public void withoutALocationFixAroundMeWarns() {
		// No position was planted, so the screen has no last known location and shows the error
		// toast.
		openCell(4);

		assertEquals(AppDriver.application().getString(R.string.error_location_occurred), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tourShowsItsStopsTheirPinsAndTheRouteAndATappedPinFocusesItsStop() {
		// Cell 6 lists the tours; opening Altstadt-Rundgang gives TourActivity.
		Activity tour = openRow(openCell(6), "Altstadt-Rundgang");

		assertEquals(TourActivity.class, tour.getClass());
		ListView stops = (ListView) tour.findViewById(android.R.id.list);
		// Six rows for three stops; the headlines at positions 0, 2 and 4 are the stops in tour
		// order.
		assertEquals(6, stops.getCount());
		List<String> headlines = AppDriver.headlines(stops);
		assertEquals(asList("Konstanzer Münster", "Konzil", "Imperia"), asList(headlines.get(0), headlines.get(2), headlines.get(4)));
		GoogleMap gm = mapOf(tour);
		// The first polyline is the route. It has six points and ends at the point the detail test
		// shows for Imperia.
		List<LatLng> route = gm.getPolylines().get(0).getPoints();
		assertEquals(6, route.size());
		assertEquals(new LatLng(47.6634, 9.1760), route.get(0));
		assertEquals(new LatLng(47.6596, 9.1800), route.get(5));
		// two pins per stop, plain and focused; the first stop is focused
		assertEquals(asList("Konstanzer Münster", "Konzil", "Imperia"), titles(gm, true));
		// Markers come in pairs per stop, plain then focused, so index 1 is stop 1's focused pin
		// and index 2 is stop 2's plain pin.
		assertEquals(R.drawable.f_pinn_tour_step_1, gm.getMarkers().get(1).getIcon().getResourceId());
		assertEquals(R.drawable.pinn_tour_step_2, gm.getMarkers().get(2).getIcon().getResourceId());

		// Tapping stop 2's plain pin must move the camera to Konzil and show its focused pin
		// (index 3). It must also hide stop 1's focused pin and put Konzil first among the
		// screen's texts.
		gm.getOnMarkerClickListener().onMarkerClick(gm.getMarkers().get(2));
		AppDriver.idle(Duration.ofSeconds(1));

		assertEquals(new LatLng(47.6610, 9.1784), gm.getCameraPosition().target);
		assertTrue(gm.getMarkers().get(3).isVisible());
		assertFalse(gm.getMarkers().get(1).isVisible());
		assertEquals("Konzil", AppDriver.texts(tour).get(0));
	}

	@Test
	public void locationPickerStartsAtTheGuideAndReturnsTheTappedPoint() {
		// Launches the grid first, then starts the picker directly; its single marker must sit at
		// the guide's point.
		app.launch();
		Activity picker = app.start(new Intent(AppDriver.application(), SetLocationActivity.class));
		GoogleMap gm = mapOf(picker);
		assertEquals(new LatLng(47.6603, 9.1758), gm.getMarkers().get(0).getPosition());

		// A map click replaces the marker rather than adding one, so the count stays at 1.
		gm.getOnMapClickListener().onMapClick(new LatLng(47.665, 9.17));
		assertEquals(1, gm.getMarkers().size());
		// OK finishes with RESULT_OK and returns the point as the string extras "lat" and "lon",
		// here "47.665" and "9.17".
		clickText(picker, picker.getString(R.string.label_ok));

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("47.665", shadowOf(picker).getResultIntent().getStringExtra("lat"));
		assertEquals("9.17", shadowOf(picker).getResultIntent().getStringExtra("lon"));
	}

	@Test
	public void locationPickerDialogStartsAtTheGivenPointAndReturnsWhereTheMarkerWasMoved() {
		// The dialog activity takes its starting point as string extras.
		Intent pick = new Intent(AppDriver.application(), SetLocationDialog.class).putExtra("lat", "47.66").putExtra("lon", "9.17");
		FragmentActivity dialog = (FragmentActivity) app.start(pick);
		// Unlike the screens that mapOf reads, this one holds a SupportMapFragment under maplayout
		// in the support fragment manager, so its map is fetched by hand.
		SupportMapFragment fragment = (SupportMapFragment) dialog.getSupportFragmentManager().findFragmentById(R.id.maplayout);
		// A one-element array, because the lambda can only write into an effectively final local;
		// the idle lets the callback fill it.
		final GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(m -> map[0] = m);
		AppDriver.idle(Duration.ofMillis(100));
		assertEquals(new LatLng(47.66, 9.17), map[0].getMarkers().get(0).getPosition());

		map[0].getOnMapClickListener().onMapClick(new LatLng(47.67, 9.18));
		clickText(dialog, dialog.getString(R.string.label_ok));

		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals("47.67", shadowOf(dialog).getResultIntent().getStringExtra("lat"));
		assertEquals("9.18", shadowOf(dialog).getResultIntent().getStringExtra("lon"));
	}

	@Test
	public void anOkTappedBeforeThePickersMapIsReadyIsIgnored() {
		Intent pick = new Intent(AppDriver.application(), SetLocationDialog.class).putExtra("lat", "47.66").putExtra("lon", "9.17");
		// Built by hand rather than through the driver, so a callback can be registered before
		// setup() runs the lifecycle.
		ActivityController<SetLocationDialog> picker = Robolectric.buildActivity(SetLocationDialog.class, pick);
		final SetLocationDialog dialog = picker.get();
		// the user taps OK once the map's view is there, before the map has loaded
		dialog.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
				clickText(dialog, dialog.getString(R.string.label_ok));
			}
		}, false);
		// setup() creates, starts and resumes the activity, firing the early OK tap on the way;
		// that tap must not finish the dialog.
		picker.setup();
		assertFalse(dialog.isFinishing());

		// Once the map is ready, OK returns the starting point unchanged.
		clickText(dialog, dialog.getString(R.string.label_ok));
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals("47.66", shadowOf(dialog).getResultIntent().getStringExtra("lat"));
	}

	/** Starts the app and taps grid cell n (1-6), following to the screen it opens. */
	private Activity openCell(int n) {
		Activity grid = app.launch();
		// Resolves the id named "start" + n at run time and clicks it; for example, n=4 looks up
		// start4.
		grid.findViewById(grid.getResources().getIdentifier("start" + n, "id", grid.getPackageName())).performClick();
		return app.follow();
	}

	/**
	 * Clicks the row whose headline matches, failing with a message that names the headline if
	 * there is none, and follows to the next screen.
	 */
	private Activity openRow(Activity list, String headline) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		int i = AppDriver.headlines(rows).indexOf(headline);
		assertTrue("no row " + headline, i >= 0);
		// No row view is passed; the position indexes the adapter and also serves as the id.
		rows.performItemClick(null, i, i);
		return app.follow();
	}

	/**
	 * The items of the screen's list, as AppDriver reads them.
	 */
	private static List<String> listed(Activity list) {
		return AppDriver.listed((ListView) list.findViewById(android.R.id.list));
	}

	/** The map the screen's map fragment hands out (the stand-in gives each fragment one map). */
	private static GoogleMap mapOf(Activity activity) {
		// The callback writes the map into the array; if it has not run by the end of the idle,
		// null is returned.
		final GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> map[0] = m);
		AppDriver.idle(Duration.ofMillis(100));
		return map[0];
	}

	/**
	 * Collects marker titles in map order. With visibleOnly set, hidden markers such as the tour's
	 * unshown focused pins are skipped.
	 */
	private static List<String> titles(GoogleMap map, boolean visibleOnly) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			if (marker.isVisible() || !visibleOnly) {
				titles.add(marker.getTitle());
			}
		}
		return titles;
	}

	private static LocationManager locationManager() {
		return (LocationManager) AppDriver.application().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Gives the device's GPS a fix at the point. */
	private static Location at(double latitude, double longitude, long time) {
		// Builds a GPS position; a time of 0 means now.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(time == 0 ? System.currentTimeMillis() : time);
		// Enables the provider and sets the last known location, which a screen reads when it
		// starts; later moves go through simulateLocation.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		return fix;
	}

	/**
	 * Breadth-first walk of the view tree from the decor view, with the list growing while it is
	 * iterated. The first TextView whose text equals the string is clicked, and contentEquals lets
	 * styled text match too. Throws AssertionError naming the text if nothing matches.
	 */
	private static void clickText(Activity activity, String text) {
		List<View> views = new ArrayList<>();
		views.add(activity.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				view.performClick();
				return;
			}
			if (view instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
					views.add(((ViewGroup) view).getChildAt(c));
				}
			}
		}
		throw new AssertionError("no " + text);
	}
}
