/*
 * Runs the app under a landscape tablet configuration and checks, through the shared AppDriver,
 * what the user sees on the start grid and in the split screens. Each test launches the grid and
 * taps a numbered cell with open. open follows to the new activity and waits until its list has an
 * adapter, and the test then reads the two panes by their fragment ids, listview and detailview.
 * Rows are tapped by headline, the map is fetched through its async callback, and some tests also
 * edit or read the guide's files on disk between steps.
 */
package com.pelsabex.mygovistare;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SearchActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
import com.wellatix.android.guide.dialogs.TravelMenuList_Dialog;
import com.wellatix.android.guide.fragments.AroundRadiusFragmentActivity;
import com.wellatix.android.guide.fragments.AroundRadiusOnlineMapFragment;
import com.wellatix.android.guide.fragments.PoiMapFragmentActivity;
import com.wellatix.android.guide.fragments.PoiMapFragmentOnline;
import com.wellatix.android.guide.fragments.SearchFragmentActivity;
import com.wellatix.android.guide.fragments.TravelMenuDetailDummy;
import com.wellatix.android.guide.fragments.TravelMenuDetailFragment;
import com.wellatix.android.guide.fragments.TravelMenuFragmentActivity;
import com.wellatix.android.guide.fragments.TravelMenuFragmentDescription;
import com.wellatix.android.guide.fragments.TravelMenuOnlineMap_Fragment;
import com.wellatix.android.guide.fragments.WatchlistFragmentActivity;
import com.wellatix.android.guide.gttg.TTG_App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app on a tablet: the start grid, the split views with their detail pane, the map and the detail dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletTest.TABLET)
public class TabletTest {

	/**
	 * Android resource qualifiers for 1280dp wide, 800dp high and landscape, so the class-level
	 * Config gives every test the tablet layouts and resources.
	 */
	static final String TABLET = "w1280dp-h800dp-land";

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own driver.
	 */
	final AppDriver app = new AppDriver();

	@Test
	public void theStartLandsOnTheTabletGridWithTheGuidesMenuAndItsLargeIcons() throws Exception {
		Activity grid = app.launch();

		assertEquals(StartActivityGrid.class, grid.getClass());
		// The tablet flag is kept as a string property, so it is compared with "true" rather than
		// as a boolean.
		assertEquals("true", TTG_App.loadProp(grid, TTG_App.PROP_ISTablet));
		ImageView icon = (ImageView) cell(grid, 1).findViewById(R.id.start_icon);
		assertTrue(icon.getDrawable() instanceof StateListDrawable);
		// Converts the drawable's pixel width to dp: at 320 dpi a 384 px icon gives 384 * 160 /
		// 320 = 192, which shows the large icon was chosen.
		assertEquals(192, icon.getDrawable().getIntrinsicWidth() * 160 / grid.getResources().getDisplayMetrics().densityDpi);

		// a tablet reads the start menu from the guide's files
		File menu = new File(grid.getFilesDir(), "mygovistare/main_menu_travel.tlc");
		String raw = new String(Files.readAllBytes(menu.toPath()), StandardCharsets.UTF_8);
		// The replace is literal; if the file holds no "headline=Karte", nothing changes and the
		// label check below fails.
		Files.write(menu.toPath(), raw.replace("headline=Karte", "headline=Stadtplan").getBytes(StandardCharsets.UTF_8));
		// Launching again makes the grid build its cells from the edited file.
		grid = app.launch();
		// Cell 3 is the map cell, whose headline was just rewritten.
		assertEquals("Stadtplan", ((TextView) cell(grid, 3).findViewById(R.id.start_label)).getText().toString());
	}

	@Test
	public void aCategoryOpensTheSplitViewAndARowFillsTheDetailPane() {
		// The location is set before the screen opens, since its rows are built during open and
		// need it for their distances.
		GuideUser.locate(47.6597, 9.1799);
		FragmentActivity sights = open(app.launch(), 1);

		assertEquals(TravelMenuFragmentActivity.class, sights.getClass());
		// The title itself is the failure message; startsWith allows text after the category name.
		assertTrue(sights.getTitle().toString(), sights.getTitle().toString().startsWith("Sehenswürdigkeiten"));
		// Until a row is tapped, the detail pane holds the placeholder fragment.
		assertTrue(detail(sights) instanceof TravelMenuDetailDummy);
		assertEquals(asList("Konstanzer Münster", "Imperia", "Konzil"), rows(sights)); // the guide's order, with distances
		assertTrue(texts(list(sights)).contains("13 m"));

		// tap idles a second so the fragment swap in the detail pane has run before the check.
		tap(sights, "Konzil");
		assertTrue(detail(sights) instanceof TravelMenuDetailFragment);
		assertTrue(texts(detail(sights)).contains("Das Konzilgebäude am Hafen war 1417 Ort der Papstwahl."));

		// The action bar's map item replaces the detail pane with a map; the idle gives that
		// transaction time to run.
		shadowOf(sights).clickMenuItem(R.id.action_bar_map);
		AppDriver.idle(java.time.Duration.ofSeconds(1));
		assertTrue(detail(sights) instanceof TravelMenuOnlineMap_Fragment);
		GoogleMap map = map(detail(sights));
		// Konzil was the last row tapped, and the around-me test expects the same target after
		// tapping Konzil, so the map centres on the selected place; LatLng compares its doubles
		// exactly.
		assertEquals(new LatLng(47.6610, 9.1784), map.getCameraPosition().target);

		// an intro with a text and an image fills the pane with its description, again when tapped
		FragmentActivity food = open(app.launch(), 2);
		// This category opens with its intro in the pane instead of the placeholder.
		assertTrue(detail(food) instanceof TravelMenuFragmentDescription);
		assertTrue(texts(detail(food)).contains("Restaurants und Cafés in der Altstadt."));
		ImageView image = (ImageView) detail(food).getView().findViewById(R.id.imageView1);
		// Same px-to-dp conversion as the grid icon: the intro image must be 160 dp wide.
		assertEquals(160, image.getDrawable().getIntrinsicWidth() * 160 / food.getResources().getDisplayMetrics().densityDpi);
		tap(food, "Seerestaurant");
		assertTrue(detail(food) instanceof TravelMenuDetailFragment);
		// Looked up on the activity, so the view is found wherever it sits in the layout; clicking
		// it brings the intro back over the row's detail.
		food.findViewById(R.id.contentmaintext).performClick();
		AppDriver.idle(java.time.Duration.ofMillis(500));
		assertTrue(detail(food) instanceof TravelMenuFragmentDescription);
	}

	@Test
	public void aModalEntryOfTheServiceListOpensItsListAsADialog() {
		// Cell 6 is the service list.
		FragmentActivity service = open(app.launch(), 6);
		tap(service, "Restaurants im Überblick");
		// A modal entry starts a new activity instead of filling the detail pane, so follow picks
		// it up.
		Activity dialog = app.follow();

		assertEquals(TravelMenuList_Dialog.class, dialog.getClass());
		assertEquals("Restaurants im Überblick", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// findViewById gives null when the layout has no such view, so this asserts the dialog has
		// no footer.
		assertEquals(null, dialog.findViewById(R.id.footer_text));
		GuideUser.settle(dialog);
		GuideUser.tap(dialog, "Café am Markt");
		// A row of the list dialog opens the full detail activity, not another dialog.
		Activity detail = app.follow();
		assertEquals(TravelDetailActivity.class, detail.getClass());
		assertTrue(AppDriver.texts(detail).contains("Kuchen und Kaffee am Marktplatz."));
	}

	@Test
	public void theMapCellShowsTheGuidesPinsAndABalloonOpensTheDetailDialog() {
		FragmentActivity map = open(app.launch(), 3);

		assertEquals(PoiMapFragmentActivity.class, map.getClass());
		Fragment fragment = map.getSupportFragmentManager().findFragmentById(R.id.mapview);
		assertTrue(fragment instanceof PoiMapFragmentOnline);
		GoogleMap gm = map(fragment);
		List<String> pins = new ArrayList<>();
		for (Marker marker : gm.getMarkers()) {
			pins.add(marker.getTitle());
		}
		// Compared in order, so the pins must be added in the guide's order, the same as the
		// sights and food rows.
		assertEquals(asList("Konstanzer Münster", "Imperia", "Konzil", "Seerestaurant", "Café am Markt"), pins);

		// Calls the balloon listener directly with the third pin, Konzil, as a tap on its info
		// window would.
		gm.getOnInfoWindowClickListener().onInfoWindowClick(gm.getMarkers().get(2));
		Activity dialog = app.follow();

		assertEquals(TravelDetail_Dialog.class, dialog.getClass());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.header).getVisibility());
		// The header shows the place's category, not its headline.
		assertEquals("Historisches Gebäude", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertTrue(AppDriver.texts(dialog).contains("Das Konzilgebäude am Hafen war 1417 Ort der Papstwahl."));
		assertEquals(null, dialog.findViewById(R.id.footer_text));
	}

	@Test
	public void aPoiAddedInTheDetailPaneIsOnTheWatchlistAndOpensThere() throws Exception {
		Activity grid = app.launch();
		FragmentActivity sights = open(grid, 1);
		tap(sights, "Imperia");
		shadowOf(sights).clickMenuItem(R.id.action_bar_fav);
		// The favourite is written at once to watchlist.tlc in the guide folder.
		assertTrue(GuideUser.guideFile("watchlist.tlc").contains("headline=Imperia"));

		// The first grid is reused; its cell 6 leads to the service list, whose Merkliste row
		// opens the watchlist.
		tap(open(grid, 6), "Merkliste");
		FragmentActivity watchlist = (FragmentActivity) app.follow();
		// The rows are read again on each poll until exactly the one saved place is listed.
		AppDriver.await(() -> rows(watchlist).size() == 1);

		assertEquals(WatchlistFragmentActivity.class, watchlist.getClass());
		assertEquals(asList("Imperia"), rows(watchlist));
		tap(watchlist, "Imperia");
		assertTrue(detail(watchlist) instanceof TravelMenuDetailFragment);
		assertTrue(texts(detail(watchlist)).contains("Die Statue an der Hafeneinfahrt dreht sich alle vier Minuten einmal um sich selbst."));
	}

	@Test
	public void aPlaceRemovedByLongPressFromTheTabletWatchlistIsTheChosenOne() throws Exception {
		Activity grid = app.launch();
		FragmentActivity sights = open(grid, 1);
		// Both places are saved one after the other from the same split view.
		for (String poi : asList("Imperia", "Konzil")) {
			tap(sights, poi);
			shadowOf(sights).clickMenuItem(R.id.action_bar_fav);
		}
		tap(open(grid, 6), "Merkliste");
		FragmentActivity watchlist = (FragmentActivity) app.follow();
		AppDriver.await(() -> rows(watchlist).size() == 2);

		ListView list = ((ListFragment) list(watchlist)).getListView();
		// getChildAt counts from the first visible row, hence the subtraction; with Imperia at
		// position 0 and nothing scrolled, child 0 gets the long press that opens its context
		// menu.
		list.getChildAt(AppDriver.headlines(list).indexOf("Imperia") - list.getFirstVisiblePosition()).showContextMenu();
		GuideUser.choose(watchlist.getString(R.string.watchlist_remove));
		AppDriver.await(() -> rows(watchlist).size() == 1);
		assertEquals(asList("Konzil"), rows(watchlist));
		// The removal also rewrites the file, not just the list.
		assertFalse(GuideUser.guideFile("watchlist.tlc").contains("headline=Imperia"));
	}

	@Test
	public void theSearchListsItsHitsBesideTheDetailPane() {
		app.launch();
		// what the search dialog sends; on a tablet the search screen passes it on to its split view
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(AppDriver.application(), SearchActivity.class);
		// On a tablet the search activity hands the query on, so the screen returned is the split
		// search view.
		FragmentActivity results = (FragmentActivity) app.start(query.putExtra(SearchManager.QUERY, "hafen"));

		assertEquals(SearchFragmentActivity.class, results.getClass());
		// The hits are loaded after start returns, so the test waits for all three.
		AppDriver.await(() -> rows(results).size() == 3);
		assertEquals(asList("Imperia", "Konzil", "Seerestaurant"), rows(results));
		tap(results, "Seerestaurant");
		assertTrue(detail(results) instanceof TravelMenuDetailFragment);
		assertTrue(texts(detail(results)).contains("Fisch aus dem Bodensee mit Blick auf den Hafen."));

		// a picked suggestion opens its place in the detail dialog
		Activity picked = app.start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("Konzil")).setClass(results, SearchActivity.class));
		// A view intent, as a picked suggestion sends, skips the list and goes straight to the
		// detail dialog.
		assertEquals(TravelDetail_Dialog.class, picked.getClass());
		assertTrue(AppDriver.texts(picked).contains("Das Konzilgebäude am Hafen war 1417 Ort der Papstwahl."));
	}

	@Test
	public void aroundMeListsNearestFirstBesideItsMapAndARowShowsItsPin() {
		GuideUser.locate(47.6592, 9.1795);
		FragmentActivity around = open(app.launch(), 4);

		assertEquals(AroundRadiusFragmentActivity.class, around.getClass());
		// Sorted by distance from the location set above, nearest first.
		assertEquals(asList("Seerestaurant", "Imperia", "Konzil", "Café am Markt", "Konstanzer Münster"), rows(around));
		assertTrue(detail(around) instanceof AroundRadiusOnlineMapFragment);
		GoogleMap gm = map(detail(around));
		// One pin for each listed row.
		assertEquals(5, gm.getMarkers().size());

		tap(around, "Konzil");
		// gm was taken before the tap, so the same map object has moved its camera to the tapped
		// place.
		assertEquals(new LatLng(47.6610, 9.1784), gm.getCameraPosition().target);
	}

	// ---- helpers

	static View cell(Activity grid, int n) {
		// Cell n has the id named "start" + n, resolved by name at run time, so cell 3 is
		// R.id.start3.
		return grid.findViewById(grid.getResources().getIdentifier("start" + n, "id", grid.getPackageName()));
	}

	/** Taps grid cell n and follows to the screen it opens, its lists loaded. */
	FragmentActivity open(Activity grid, int n) {
		// Delegates to the static overload with this test's driver.
		return open(app, grid, n);
	}

	static FragmentActivity open(AppDriver app, Activity grid, int n) {
		cell(grid, n).performClick();
		FragmentActivity screen = (FragmentActivity) app.follow();
		// Passes at once when the list pane holds no ListFragment; otherwise it waits until that
		// fragment's ListView has an adapter.
		AppDriver.await(() -> !(list(screen) instanceof ListFragment) || ((ListFragment) list(screen)).getListView().getAdapter() != null);
		// The extra second lets the detail pane settle after the list has loaded.
		AppDriver.idle(java.time.Duration.ofSeconds(1));
		return screen;
	}

	static Fragment list(FragmentActivity screen) {
		// Null when the current layout has no fragment in this pane.
		return screen.getSupportFragmentManager().findFragmentById(R.id.listview);
	}

	static Fragment detail(FragmentActivity screen) {
		return screen.getSupportFragmentManager().findFragmentById(R.id.detailview);
	}

	static List<String> rows(FragmentActivity screen) {
		// Assumes the list pane holds a ListFragment.
		return AppDriver.listed(((ListFragment) list(screen)).getListView());
	}

	/** Taps the list row with this headline and lets the detail pane change. */
	static void tap(FragmentActivity screen, String headline) {
		ListView rows = ((ListFragment) list(screen)).getListView();
		// indexOf gives -1 for a missing headline, which the next line turns into a readable
		// failure.
		int i = AppDriver.headlines(rows).indexOf(headline);
		assertTrue("no row " + headline, i >= 0);
		// Passes the on-screen child for that position together with its position and adapter id,
		// as a real tap would.
		rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, rows.getItemIdAtPosition(i));
		AppDriver.idle(java.time.Duration.ofSeconds(1));
	}

	static List<String> texts(Fragment fragment) {
		// Collects the text of every visible TextView under the fragment's view, depth first.
		return UserSteps.texts(fragment.getView());
	}

	/** The map a map fragment (a SupportMapFragment stand-in) hands out. */
	static GoogleMap map(Fragment fragment) {
		// A one-element array lets the lambda store the map, since a lambda can only use
		// effectively final locals.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
		AppDriver.idle(java.time.Duration.ofMillis(100));
		// Stays null if the callback has not run within the 100 ms idle.
		return map[0];
	}
}
