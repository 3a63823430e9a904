/*
 * Robolectric tests of full-text search, reached three ways: the grid's search box, direct
 * ACTION_SEARCH intents to SearchActivity, and the suggestion list of the system search dialog.
 * The SystemSearch shadow replaces SearchManager.getSearchableInfo, so the searchable
 * configuration comes from the manifest as on a device; the suggestion test needs this to query
 * the app's provider. Result screens are read only after finished() sees that the worker is done,
 * and hits() turns the result list into headlines.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SearchActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Full-text search: the search dialog, SearchActivity's scan and the suggestion provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SystemSearch.class)
public class SearchTest {

	/**
	 * The system's search service as a device has it: an activity's searchable is its own
	 * android.app.searchable, else the one its (or the application's) android.app.default_searchable
	 * names, read from the manifest and the searchable XML.
	 */
	@Implements(SearchManager.class)
	public static class SystemSearch {
		/**
		 * Reads the component's meta-data. If it has no searchable XML of its own, the name in its
		 * default_searchable entry is used, or else the application's, and that activity's XML is
		 * loaded.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			PackageManager pm = context.getPackageManager();
			ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
			XmlPullParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
			if (xml == null) {
				String target = info.metaData != null ? info.metaData.getString("android.app.default_searchable") : null;
				if (target == null) {
					// Reached only when the activity itself names no default.
					target = pm.getApplicationInfo(component.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
				}
				// The target is taken as a class name within the same package.
				component = new ComponentName(component.getPackageName(), target);
				xml = pm.getActivityInfo(component, PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.app.searchable");
			}
			// SearchableInfo.getActivityMetaData is not public, so it is called by reflection with
			// the context, the parser and the resolved component.
			return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
					ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
					ClassParameter.from(ComponentName.class, component));
		}
	}

	/** The search screen once its worker is done (its title loses the trailing "..."). */
	static Activity finished(Activity screen) {
		// Polls through AppDriver until the title no longer ends with "...".
		AppDriver.await(() -> !String.valueOf(screen.getTitle()).endsWith("..."));
		return screen;
	}

	/** The headlines the result list of a search screen shows. */
	static List<String> hits(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		List<String> hits = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item of the list is read as a TravelItem.
			hits.add(((TravelItem) list.getItemAtPosition(i)).getHeadline());
		}
		return hits;
	}

	private static SearchView searchDialog() {
		// The idle lets the dialog come up before the latest one is taken; its view is found by
		// the framework's own "search_view" id.
		AppDriver.idle(Duration.ofMillis(100));
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
	}

	private static Activity search(AppDriver driver, String query) {
		// An explicit target, so no intent resolution is needed; the query travels in
		// SearchManager.QUERY.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(AppDriver.application(), SearchActivity.class);
		return finished(driver.start(intent.putExtra(SearchManager.QUERY, query)));
	}

	@Test
	public void theGridsSearchBoxListsTheHitsOfAllSearchableFilesAndOpensOne() throws Exception {
		AppDriver driver = new AppDriver();
		Activity grid = driver.launch();

		// A PopupMenu supplies a Menu for onCreateOptionsMenu; the search item's action view is
		// the SearchView.
		Menu bar = new PopupMenu(grid, grid.getWindow().getDecorView()).getMenu();
		grid.onCreateOptionsMenu(bar);
		SearchView box = (SearchView) bar.findItem(R.id.action_bar_search).getActionView();
		// Passing true submits the query, which starts SearchActivity.
		box.setQuery("hafen", true);
		Activity results = finished(driver.follow());

		assertEquals(SearchActivity.class, results.getClass());
		assertEquals(Arrays.asList("Imperia", "Konzil", "Seerestaurant"), hits(results));
		// The title holds the query and the hit count, here 3 for "hafen".
		assertEquals(" Suchergebnisse für „hafen“: 3", results.getTitle().toString());

		ListView list = results.findViewById(android.R.id.list);
		// Position 1 is Konzil, the second hit; its detail screen carries that item under
		// "tlc.travelitem".
		shadowOf(list).performItemClick(1);
		Activity detail = driver.follow();
		assertEquals(TravelDetailActivity.class, detail.getClass());
		assertEquals("Konzil", ((TravelItem) detail.getIntent().getSerializableExtra("tlc.travelitem")).getHeadline());
	}

	@Test
	public void aQueryMatchesHeadlineCategoryOrDescriptionIgnoringCase() throws Exception {
		AppDriver driver = new AppDriver();

		// Each call starts a fresh search screen. An upper-case query still hits, and the other
		// queries check matches beyond the headline.
		assertEquals(Arrays.asList("Café am Markt"), hits(search(driver, "CAFÉ AM")));
		assertEquals(Arrays.asList("Konstanzer Münster"), hits(search(driver, "kirche")));
		assertEquals(Arrays.asList("Konstanzer Münster", "Seerestaurant"), hits(search(driver, "Bodensee")));
		// With no hits the list stays empty and the not-found text is shown.
		Activity none = search(driver, "Zeppelin");
		assertEquals(0, hits(none).size());
		assertTrue(AppDriver.texts(none).contains(none.getString(R.string.search_notfound)));
	}

	@Test
	public void suggestionsComeFromTheHeadlineIndexAndAPickedOneOpensItsItem() throws Exception {
		AppDriver driver = new AppDriver();
		Activity grid = driver.launch();
		// Opens the system search dialog; the getSearchableInfo call below goes through the
		// SystemSearch shadow.
		grid.onSearchRequested();
		SearchView view = searchDialog();
		SearchManager manager = grid.getSystemService(SearchManager.class);
		SearchableInfo searchable = manager.getSearchableInfo(grid.getComponentName());

		// what the dialog's suggestion list asks for as the user types (the index loads in the background)
		Cursor suggestions = manager.getSuggestions(searchable, "Kon");
		// Retries up to 100 times with 50 ms between tries, about 5 seconds in all, until the
		// provider returns rows.
		for (int i = 0; i < 100 && suggestions.getCount() == 0; i++) {
			Thread.sleep(50);
			suggestions = manager.getSuggestions(searchable, "Kon");
		}
		List<String> rows = new ArrayList<>();
		// Each row is joined as "text1 / text2", for example headline "Konzil" and its category.
		while (suggestions.moveToNext()) {
			rows.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " / "
					+ suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		}
		assertEquals(Arrays.asList("Konstanzer Münster / Kirche", "Konzil / Historisches Gebäude"), rows);
		assertEquals("a single letter suggests nothing", 0, manager.getSuggestions(searchable, "K").getCount());

		// Puts a fresh cursor into the dialog's adapter, so the click at position 0 picks the
		// first suggestion.
		view.getSuggestionsAdapter().changeCursor(manager.getSuggestions(searchable, "Kon"));
		AutoCompleteTextView text = view.findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
		// Invoking the item click listener directly acts as choosing the row. The ACTION_VIEW
		// intent it starts is peeked rather than consumed, then started through the driver.
		text.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Intent picked = shadowOf(AppDriver.application()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, picked.getAction());
		Activity detail = driver.start(picked);

		assertEquals(TravelDetailActivity.class, detail.getClass());
		assertEquals("Konstanzer Münster", ((TravelItem) detail.getIntent().getSerializableExtra("tlc.travelitem")).getHeadline());
	}
}
