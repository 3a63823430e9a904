/*
 * Runs the osmdroid offline map screens under Robolectric with native graphics. It covers
 * downloading a Mapsforge vector map or a tile archive from the settings screen, the map, near-me,
 * tour, location picker and distance screens the app opens once a map is present, and deleting the
 * map again. Before each test, device() wipes a folder set as external storage, grants
 * permissions, starts the backend and launches the start grid into grid. Downloads and list
 * loading run on other threads, so answer(), service() and tile() poll with pause() and fail with
 * an AssertionError after a fixed number of tries. The isOffmap file in the guide folder is the
 * flag the tests check to tell whether the map is offline.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ListView;

import com.wellatix.android.guide.MessungActivityOffline;
import com.wellatix.android.guide.OfflineTileSettingsActivity;
import com.wellatix.android.guide.OfflineVectorMapsforgeSettingsActivity;
import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SetLocationActivityOffline;
import com.wellatix.android.guide.TravelDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The offline maps on osmdroid: map screens, Mapsforge rendering, distance, map download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {

	/** One external storage for every test, as on a device: osmdroid keeps its tile folder. */
	static final File SDCARD = new File("target/robolectric-sdcard").getAbsoluteFile();
	/**
	 * Where the unpacked vector map is expected; the download test also checks that the zip next
	 * to it is gone.
	 */
	static final File MAP = new File(SDCARD, "mygovistare_maps/android_map_mygovistare.map");

	final AppDriver driver = new AppDriver();
	/**
	 * Replaced by followAll() after each download or delete, as those flows end on a new start
	 * grid that later helpers click on.
	 */
	Activity grid;

	@Before
	public void device() throws Exception {
		// Wiped first so no map or tile from an earlier test is still there.
		delete(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted up front because no permission dialog is answered in these tests.
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		backend.BackendServer.start();
		grid = driver.launch();
	}

	@Test
	public void vectorMapDownloadUnpacksSwitchesTheMapOfflineAndIsDeleted() throws Exception {
		// Without a downloaded map, the map cell opens the online map.
		assertEquals(PoiMapActivity.class, openMap().getClass());
		downloadVectorMap();

		// More than 1000 bytes shows a real map was unpacked, and the archive it came in is
		// removed afterwards.
		assertTrue(MAP.length() > 1000);
		assertFalse(new File(MAP.getParentFile(), "android_map_mygovistare.zip").exists());
		assertTrue(guideFile("isOffmap").exists());
		assertEquals(PoiMapActivityOffline.class, openMap().getClass());

		Activity settings = service("Offline-Karte");
		clickText(settings, settings.getString(R.string.label_delete));
		answer(settings.getString(R.string.offlinemaps_delete_map_confirm), AlertDialog.BUTTON_POSITIVE);
		// Confirming the delete ends on a new start grid, kept for openMap below.
		grid = followAll();
		assertFalse(MAP.exists());
		assertFalse(guideFile("isOffmap").exists());
		assertEquals(PoiMapActivity.class, openMap().getClass());
	}

	@Test
	public void aDownloadThatFailsOrFindsNoNetworkLeavesTheMapOnline() throws Exception {
		// a destination the map server has no map for
		java.nio.file.Files.write(guideFile("main.tlc").toPath(), "headline=Elsewhere\ncode=elsewhere\nNEXT=NEXT\n".getBytes());
		Activity settings = service("Offline-Karte");
		settings.findViewById(R.id.offlinemap_download_1).performClick();
		// The download ends in this error dialog and leaves no offline flag.
		answer("Technischer Fehler F6", AlertDialog.BUTTON_POSITIVE);
		assertFalse(guideFile("isOffmap").exists());

		// With no active network info, the second click ends in the toast instead.
		shadowOf((android.net.ConnectivityManager) settings.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.offlinemap_download_1).performClick();
		assertEquals("Internet Problem", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(guideFile("isOffmap").exists());
		assertEquals(PoiMapActivity.class, openMap().getClass());
	}

	@Test
	public void offlineMapShowsTheGuidesPoisAndTheirBalloonOpensTheDetail() throws Exception {
		downloadVectorMap();
		Activity map = openMap();

		List<String> titles = titles(mapView(map));
		assertTrue(titles.toString(), titles.containsAll(List.of("Konstanzer Münster", "Imperia", "Konzil")));
		// Five pins in all: the three named ones and two others not checked by name.
		assertEquals(titles.toString(), 5, titles.size());

		// the user zooms in and taps the Imperia's pin, then its balloon
		MapView view = mapView(map);
		view.getController().setZoom(17);
		// The tap lands ten pixels above the Imperia's position on screen.
		tapAt(view, new GeoPoint(47.6596, 9.1800), -10);
		android.view.View balloon = view.findViewById(R.id.balloon_inner_layout);
		assertEquals("Imperia", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		// Touching the middle of the balloon starts the detail, reached through followAll.
		touch(balloon, balloon.getWidth() / 2f, balloon.getHeight() / 2f);
		Activity detail = followAll();
		assertEquals(TravelDetailActivity.class, detail.getClass());
		assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).contains("Imperia"));
	}

	@Test
	public void nearMeMapShowsTheNearbyPoisOffline() throws Exception {
		downloadVectorMap();
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(47.6603);
		here.setLongitude(9.1758);
		here.setTime(System.currentTimeMillis());
		// The fix is given to the location manager before the near-me cell is tapped, so that
		// screen starts with this position.
		shadowOf((android.location.LocationManager) grid.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
		grid.findViewById(R.id.start4).performClick();
		Activity around = followAll();
		shadowOf(around).clickMenuItem(R.id.action_bar_map);
		Activity map = followAll();
		assertEquals(com.wellatix.android.guide.NearMeMapActivityOffline.class, map.getClass());
		List<String> titles = titles(mapView(map));
		// Each pin title carries its distance in metres from the simulated position.
		assertTrue(titles.toString(), titles.containsAll(List.of("Konzil 210 m", "Café am Markt 232 m", "Konstanzer Münster 345 m")));
		assertEquals(titles.toString(), 5, titles.size());
	}

	@Test
	public void tourShowsItsStopsAndRouteOnTheOfflineMap() throws Exception {
		downloadVectorMap();
		Activity tour = service("Altstadt-Rundgang");
		assertEquals(com.wellatix.android.guide.TourActivityOffline.class, tour.getClass());
		assertTrue(AppDriver.texts(tour).toString(), AppDriver.texts(tour).contains("Start am Münsterplatz mit Blick auf den Turm."));
		MapView view = mapView(tour);
		// Exactly the three stops, in tour order.
		assertEquals(List.of("Konstanzer Münster", "Konzil", "Imperia"), titles(view));
		// Points of every PathOverlay are summed, so the check holds whether the route is drawn as
		// one path or several.
		int routePoints = 0;
		for (Overlay overlay : view.getOverlays()) {
			if (overlay instanceof org.osmdroid.views.overlay.PathOverlay) {
				routePoints += ((org.osmdroid.views.overlay.PathOverlay) overlay).getNumberOfPoints();
			}
		}
		assertEquals(6, routePoints);
	}

	@Test
	public void aTourStopWithoutPinsOrPlaceIsScrolledPastAndItsMissingThumbnailIsDownloaded() throws Exception {
		downloadVectorMap();
		// the guide's pins go up to step 3, and the Stadtgarten stop has no place
		java.nio.file.Files.write(guideFile("tour_altstadt.tlc").toPath(), ("headline=Altstadt-Rundgang\ncat=intro\nfilename=47.6634,9.1760#47.6610,9.1784\nNEXT=NEXT\n"
				+ "headline=Konstanzer Münster\nfilename=tour_step_1\nlatitude=47.6634\nlongitude=9.1760\nNEXT=NEXT\n"
				+ "headline=Konzil\nfilename=tour_step_4\nicon=sights\nimage=konzil\nlatitude=47.6610\nlongitude=9.1784\nNEXT=NEXT\n"
				+ "headline=Stadtgarten\nfilename=tour_step_5\nbeschreibung=Am Ufer.\nNEXT=NEXT\n").getBytes("UTF-8"));
		// The thumbnail is missing before the tour opens. Opening it has to fetch the file, which
		// is awaited before the map checks.
		assertFalse(guideFile("tn_konzil.jpg").exists());
		Activity tour = service("Altstadt-Rundgang");
		AppDriver.await(() -> guideFile("tn_konzil.jpg").length() > 0);
		assertTrue(guideFile("tn_konzil.jpg").length() > 0);

		ListView list = tour.findViewById(android.R.id.list);
		MapView view = mapView(tour);
		list.setSelection(2);
		AppDriver.idle(Duration.ofMillis(100));
		// 47661000 is Konzil's latitude 47.6610 in millionths of a degree, and the tolerance of
		// 100 allows 0.0001 degrees.
		assertEquals(47661000, view.getMapCenter().getLatitudeE6(), 100);
		// Selecting the stop with no place scrolls the list there but leaves the map on the last
		// placed stop.
		list.setSelection(4);
		AppDriver.idle(Duration.ofMillis(100));
		assertEquals(4, list.getFirstVisiblePosition());
		assertEquals(47661000, view.getMapCenter().getLatitudeE6(), 100);
	}

	@Test
	public void offlineLocationPickerReturnsTheTappedPoint() throws Exception {
		Intent pick = new Intent(AppDriver.application(), SetLocationActivityOffline.class).putExtra("lat", "47.6603").putExtra("lon", "9.1758");
		SetLocationActivityOffline picker = (SetLocationActivityOffline) driver.start(pick);
		MapView view = mapView(picker);
		// Drawn once so the projection matches the laid-out view before the pixel is converted.
		frame(view);
		// The expected point is worked out from the same pixel before the tap, for comparison with
		// the result.
		org.osmdroid.api.IGeoPoint tapped = view.getProjection().fromPixels(60, 80);
		for (Overlay overlay : view.getOverlays()) {
			// Only overlays whose simple class name is MapOverlay get the tap.
			if (overlay.getClass().getSimpleName().equals("MapOverlay")) {
				overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 80, 0), view);
			}
		}
		picker.onConfirmClick(null);

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result carries latitude and longitude as strings in degrees. E6 values are divided
		// by 1E6, and a tolerance of 1e-6 allows one E6 step.
		assertEquals(tapped.getLatitudeE6() / 1E6, Double.parseDouble(shadowOf(picker).getResultIntent().getStringExtra("lat")), 1e-6);
		assertEquals(tapped.getLongitudeE6() / 1E6, Double.parseDouble(shadowOf(picker).getResultIntent().getStringExtra("lon")), 1e-6);
	}

	@Test
	public void mapsforgeProviderRendersATileOfTheDownloadedMap() throws Exception {
		downloadVectorMap();
		MapView view = mapView(openMap());

		// zoom 16 tile of the lake east of the old town, and one of the old town itself
		Bitmap lake = tile(view, new MapTile(16, 34442, 22873));
		Bitmap town = tile(view, new MapTile(16, 34437, 22873));
		// Pixel 128,128 is read as the tile's middle. Water must be bluer than red by more than
		// 40, and the town pixel merely has to differ from it.
		int water = lake.getPixel(128, 128);
		assertTrue(Integer.toHexString(water), Color.blue(water) > Color.red(water) + 40);
		assertTrue(Integer.toHexString(town.getPixel(10, 10)), town.getPixel(10, 10) != water);
	}

	@Test
	public void aGuideWithATileArchiveDownloadsItsTilesAndTheMapShowsThem() throws Exception {
		// With this file in the guide folder, the Offline-Karte row opens the tile settings
		// screen, as the next assert checks.
		java.nio.file.Files.write(guideFile("offmaps_tiles.tlc").toPath(), "headline=Karte\nNEXT=NEXT\n".getBytes());
		Activity settings = service("Offline-Karte");
		assertEquals(OfflineTileSettingsActivity.class, settings.getClass());
		settings.findViewById(R.id.offlinemap_download_1).performClick();
		answer(settings.getString(R.string.offlinemaps_loaded), AlertDialog.BUTTON_POSITIVE);
		grid = followAll();
		File tiles = new File(SDCARD, "osmdroid/tiles/Mapnik");
		// osmdroid's cache layout: the zoom folder, then the x folder, then y with the .png.tile
		// suffix.
		assertTrue(new File(tiles, "16/34442/22873.png.tile").exists());

		Bitmap lake = tile(mapView(openMap()), new MapTile(16, 34442, 22873));
		assertEquals(Color.rgb(179, 221, 255), lake.getPixel(128, 128));

		settings = service("Offline-Karte");
		clickText(settings, settings.getString(R.string.label_delete));
		answer(settings.getString(R.string.offlinemaps_delete_map_confirm), AlertDialog.BUTTON_POSITIVE);
		// The delete finishes on its own time, so the flag is polled for up to 100 pauses before
		// the tiles folder is checked.
		for (int i = 0; i < 100 && guideFile("isOffmap").exists(); i++) {
			pause();
		}
		assertFalse(tiles.exists());
		assertFalse(guideFile("isOffmap").exists());
	}

	@Test
	public void distanceIsMeasuredBetweenPointsOfTheRouteUpToItsLast() throws Exception {
		downloadVectorMap();
		Activity messung = service("Entfernung messen");
		assertEquals(MessungActivityOffline.class, messung.getClass());
		MapView view = mapView(messung);
		view.getController().setZoom(15);

		// the route of route_tracks: Münster, Konzil, Imperia
		clickText(messung, messung.getString(R.string.messung_new));
		tapAt(view, new GeoPoint(47.6634, 9.1760), 0);
		clickText(messung, messung.getString(R.string.messung_next));
		tapAt(view, new GeoPoint(47.6611, 9.1783), 0);

		TextView status = messung.findViewById(R.id.messung_status);
		assertEquals(messung.getString(R.string.messung_result) + " 322 m", status.getText().toString());

		// A new measurement starts over from the Konzil point rather than adding to the first
		// distance.
		clickText(messung, messung.getString(R.string.messung_new));
		tapAt(view, new GeoPoint(47.6611, 9.1783), 0);
		clickText(messung, messung.getString(R.string.messung_next));
		tapAt(view, new GeoPoint(47.6596, 9.1800), 0);
		assertEquals(messung.getString(R.string.messung_result) + " 196 m", status.getText().toString());
	}

	// --- helpers: the user's way through the app

	void downloadVectorMap() throws Exception {
		// Checks that the vector settings screen opens, not the tile one. The download runs on its
		// own thread, so the loaded dialog is waited for, and confirming it leads to a new start
		// grid.
		Activity settings = service("Offline-Karte");
		assertEquals(OfflineVectorMapsforgeSettingsActivity.class, settings.getClass());
		settings.findViewById(R.id.offlinemap_download_1).performClick();
		answer(settings.getString(R.string.offlinemaps_loaded), AlertDialog.BUTTON_POSITIVE);
		grid = followAll();
	}

	/** Opens the map from the start grid's map cell. */
	Activity openMap() {
		grid.findViewById(R.id.start3).performClick();
		return followAll();
	}

	/** Opens a row of the service list (the grid's Service cell). */
	Activity service(String headline) {
		grid.findViewById(R.id.start6).performClick();
		Activity list = followAll();
		ListView lv = list.findViewById(android.R.id.list);
		// the list is filled by a loading thread
		for (int tries = 0; tries < 100; tries++) {
			// Positions are read from the list's headlines on each try, since rows appear as the
			// loading thread adds them.
			int i = AppDriver.headlines(lv).indexOf(headline);
			if (i >= 0) {
				// Position and id are both passed as the index, with no row view.
				lv.performItemClick(null, i, i);
				return followAll();
			}
			pause();
		}
		throw new AssertionError(headline + " not in " + AppDriver.texts(list));
	}

	/**
	 * Follows each started activity in turn until driver.follow() returns null, and returns the
	 * last one, or null if nothing was started.
	 */
	Activity followAll() {
		Activity last = null, next;
		while ((next = driver.follow()) != null) {
			last = next;
		}
		return last;
	}

	/** Waits for the dialog with the message (a download runs on its own thread) and presses a button. */
	static void answer(String message, int button) {
		for (int i = 0; i < 200; i++) {
			pause();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", so a dialog without a message never
			// matches.
			if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				dialog.getButton(button).performClick();
				// Gives the click's effects time on the main looper before the test goes on.
				AppDriver.idle(Duration.ofMillis(100));
				return;
			}
		}
		throw new AssertionError("no dialog " + message);
	}

	/** Lets the app's threads and its main looper run a little. */
	static void pause() {
		try {
			// The sleep gives background threads time, and the idle then runs what they posted to
			// the main looper.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		AppDriver.idle(Duration.ofMillis(50));
	}

	static void clickText(Activity activity, String text) {
		android.view.View view = findText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		view.performClick();
		AppDriver.idle(Duration.ofMillis(100));
	}

	static android.view.View findText(android.view.View view, String text) {
		// Depth-first search in which any TextView counts, buttons included, and the first whose
		// text equals the given string wins. Returns null if none does.
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The user moves the map to the point, sees it and taps it (dy pixels below it). */
	static void tapAt(MapView view, GeoPoint point, int dy) {
		view.getController().setCenter(point);
		frame(view);
		// Centre plus dy, so a negative dy taps above the point.
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f + dy);
		// After a second of idling, the view is drawn again so the tap takes effect.
		AppDriver.idle(Duration.ofSeconds(1));
		frame(view);
	}

	static void touch(android.view.View view, float x, float y) {
		// Both events share the same down time, so they form one gesture with the up 50 ms after
		// the down.
		long time = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Draws the view as the display does (the map works out taps and measures while drawing). */
	static void frame(android.view.View view) {
		// Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
		// out.
		view.draw(new android.graphics.Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static File guideFile(String name) {
		return new File(AppDriver.application().getFilesDir(), "mygovistare/" + name);
	}

	/** The titles of the map's pins. */
	static List<String> titles(MapView view) {
		List<String> titles = new ArrayList<>();
		for (Overlay overlay : view.getOverlays()) {
			// Only itemized overlays give titles, in overlay order and then item order, and each
			// item is taken as an OverlayItem.
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					titles.add(((org.osmdroid.views.overlay.OverlayItem) items.getItem(i)).getTitle());
				}
			}
		}
		return titles;
	}

	static MapView mapView(Activity activity) throws Exception {
		// getDeclaredField searches only the activity's own class, so an aMapView field declared
		// in a superclass is not found.
		Field field = activity.getClass().getDeclaredField("aMapView");
		field.setAccessible(true);
		return (MapView) field.get(activity);
	}

	/** Asks the map view's tile provider for a tile, as drawing does, until it is loaded. */
	static Bitmap tile(MapView view, MapTile tile) {
		for (int i = 0; i < 200; i++) {
			// Anything but a BitmapDrawable, null included, counts as not loaded yet, so the
			// request is repeated after a pause.
			Drawable drawable = view.getTileProvider().getMapTile(tile);
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			pause();
		}
		throw new AssertionError("no tile " + tile);
	}

	static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there, and delete on a missing path just returns false.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}
}
