/*
 * Checks a tablet's maps after the offline map is downloaded from its settings dialog. Before each
 * test a fresh emulated SD card is mounted, storage and location permissions are granted and the
 * backend is started. The single test downloads the map, follows the screens to the restarted
 * grid, and then opens the map, sights, surroundings and search split views, expecting osmdroid
 * maps with the guide's markers. The static helpers search a fragment's view tree depth-first for
 * its MapView.
 */
package com.pelsabex.mygovistare;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SearchActivity;
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
import com.wellatix.android.guide.fragments.AroundRadiusOfflineMapFragment;
import com.wellatix.android.guide.fragments.PoiMapFragmentActivity;
import com.wellatix.android.guide.fragments.PoiMapFragmentOffline;
import com.wellatix.android.guide.fragments.TravelMenuOfflineMap_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** A tablet's maps once the offline map is downloaded from its dialog: osmdroid maps in the split views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TabletTest.TABLET)
public class TabletOfflineMapsTest {

	final AppDriver app = new AppDriver();

	@Before
	public void device() throws Exception {
		// The card is emptied first so an offline map from an earlier run cannot pass for this
		// run's download.
		OfflineMapsTest.delete(OfflineMapsTest.SDCARD);
		OfflineMapsTest.SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(OfflineMapsTest.SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The download is written to external storage, and the surroundings map needs the
		// position, so these permissions are granted before launch.
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		backend.BackendServer.start();
	}

	@Test
	public void theMapDownloadedInItsDialogTakesOverTheTabletsMaps() throws Exception {
		Activity grid = app.launch();
		TabletTest.tap(TabletTest.open(app, grid, 6), "Offline-Karte");
		app.follow(); // the offline settings pick the screen for the guide's kind of map
		Activity settings = app.follow();
		assertEquals(OfflineVectorMapsforgeSettingsActivity_Dialog.class, settings.getClass());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.header).getVisibility());
		settings.findViewById(R.id.offlinemap_download_1).performClick();
		// Accepts the dialog that reports the loaded map, which lets the app move on to its next
		// screens.
		OfflineMapsTest.answer(settings.getString(R.string.offlinemaps_loaded), AlertDialog.BUTTON_POSITIVE);
		// The download's screens are followed to the end, and grid becomes the last one; the
		// following steps open their split views from it.
		for (Activity next; (next = app.follow()) != null;) {
			grid = next;
		}
		assertTrue(OfflineMapsTest.guideFile("isOffmap").exists());

		// Opens grid position 3, which shows the point map.
		FragmentActivity map = TabletTest.open(app, grid, 3);
		assertEquals(PoiMapFragmentActivity.class, map.getClass());
		Fragment poiMap = map.getSupportFragmentManager().findFragmentById(R.id.mapview);
		assertTrue(poiMap instanceof PoiMapFragmentOffline);
		MapView view = mapView(poiMap);
		assertEquals(asList("Konstanzer Münster", "Imperia", "Konzil", "Seerestaurant", "Café am Markt"), OfflineMapsTest.titles(view));
		view.getController().setZoom(17);
		OfflineMapsTest.tapAt(view, new GeoPoint(47.6596, 9.1800), -10);
		View balloon = view.findViewById(R.id.balloon_inner_layout);
		// Touching the middle of the open balloon opens the place's detail as a dialog.
		OfflineMapsTest.touch(balloon, balloon.getWidth() / 2f, balloon.getHeight() / 2f);
		Activity detail = app.follow();
		assertEquals(TravelDetail_Dialog.class, detail.getClass());
		assertTrue(AppDriver.texts(detail).contains("Imperia"));

		FragmentActivity sights = TabletTest.open(app, grid, 1);
		TabletTest.tap(sights, "Konzil");
		shadowOf(sights).clickMenuItem(R.id.action_bar_map);
		// Gives the map fragment a second to replace the list's detail pane.
		AppDriver.idle(Duration.ofSeconds(1));
		assertTrue(TabletTest.detail(sights) instanceof TravelMenuOfflineMap_Fragment);
		assertEquals(asList("Konstanzer Münster", "Imperia", "Konzil"), OfflineMapsTest.titles(mapView(TabletTest.detail(sights))));

		// With this position set, the surroundings map shows every place in its radius, 5 markers.
		GuideUser.locate(47.6592, 9.1795);
		FragmentActivity around = TabletTest.open(app, grid, 4);
		assertTrue(TabletTest.detail(around) instanceof AroundRadiusOfflineMapFragment);
		assertEquals(5, OfflineMapsTest.titles(mapView(TabletTest.detail(around))).size());

		// the map of a search hit shows every hit and opens the chosen one
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(AppDriver.application(), SearchActivity.class);
		FragmentActivity results = (FragmentActivity) app.start(query.putExtra(SearchManager.QUERY, "hafen"));
		// The hits load asynchronously; all three must be listed before one is tapped.
		AppDriver.await(() -> TabletTest.rows(results).size() == 3);
		TabletTest.tap(results, "Imperia");
		shadowOf(results).clickMenuItem(R.id.action_bar_map);
		AppDriver.idle(Duration.ofSeconds(1));
		MapView hits = mapView(TabletTest.detail(results));
		assertEquals(asList("Imperia", "Konzil", "Seerestaurant"), OfflineMapsTest.titles(hits));
		// The chosen hit's balloon is already open on the search map, showing its title.
		View title = hits.findViewById(R.id.balloon_inner_layout).findViewById(R.id.balloon_item_title);
		assertEquals("Imperia", ((TextView) title).getText().toString());
	}

	/**
	 * Returns null when the fragment's views contain no MapView.
	 */
	static MapView mapView(Fragment fragment) {
		return find(fragment.getView());
	}

	/**
	 * Searches depth-first in child order and returns the first MapView found, or null. The loop's
	 * instanceof check ends it at once for views that are not ViewGroups.
	 */
	static MapView find(View view) {
		if (view instanceof MapView) {
			return (MapView) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			MapView found = find(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
