/*
 * Walks the sample guide as a user would, through GuideUser: launch the start grid, open a cell,
 * open a list row. The tests then check the screen's texts, images, titles and sort orders, and
 * the intents that its buttons and menus start, read back through GuideUser.started. Some tests
 * first place the device with locate so that lists show distances. AppDriver supplies the
 * application and the text collection, which reads only views that are shown.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.RateThisApp;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.TravelDetailDialog;
import com.wellatix.android.guide.TravelDetailListActivity;
import com.wellatix.android.guide.TravelMenuDateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Browsing the sample guide from the start grid: lists, details and the service entries. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	final GuideUser user = new GuideUser();

	@Test
	public void sightsListNearestFirstWithDistancesThumbnailsAndThePlistSortMenu() {
		GuideUser.locate(47.6597, 9.1799); // at the Imperia
		Activity sights = user.cell(user.launch(), "Sehenswürdigkeiten");

		assertEquals(TravelMenuActivity.class, sights.getClass());
		GuideUser.until(sights, "13 m");
		GuideUser.inOrder(sights, "Die schönsten Orte der Stadt am See.", "Imperia", "13 m", "Konzil", "183 m",
				"Konstanzer Münster", "505 m");
		// The title adds the fix's accuracy to the list's name.
		assertEquals("Sehenswürdigkeiten / Genauigkeit 12 m", sights.getTitle().toString());
		ImageView thumbnail = (ImageView) sights.findViewById(R.id.menu_screen_2_icon);
		assertEquals(48, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		// The sort menu switches between the recommended order and distance. The two expected
		// orders differ, and the distance order is the one the list opened with.
		shadowOf(sights).clickMenuItem(R.id.action_bar_sort);
		GuideUser.choose("Unsere Empfehlung");
		GuideUser.inOrder(sights, "Konzil", "Konstanzer Münster", "Imperia");

		shadowOf(sights).clickMenuItem(R.id.action_bar_sort);
		GuideUser.choose("Nach Entfernung");
		GuideUser.inOrder(sights, "Imperia", "Konzil", "Konstanzer Münster");
	}

	@Test
	public void eventsListedByDateAndOneGoesIntoTheCalendar() {
		Activity events = user.row(user.cell(user.launch(), "Service"), "Veranstaltungen");

		assertEquals(TravelMenuDateActivity.class, events.getClass());
		GuideUser.inOrder(events, "Feste und Märkte in Konstanz, nach Datum geordnet.", "Weinfest", "Seenachtfest",
				"Weihnachtsmarkt am See", "Altstadtführung");

		// Opening a row and tapping the calendar footer starts an edit intent for a calendar
		// event, not a new screen of the app.
		Activity event = user.row(events, "Seenachtfest");
		event.findViewById(R.id.contentdetailfootercalendar).performClick();
		Intent calendar = GuideUser.started();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Seenachtfest", calendar.getStringExtra("title"));
		// Both times are expected one hour (3 600 000 ms) before the given instants. The event
		// spans 1818277200000 − 1818266400000 = 10 800 000 ms, which is three hours.
		assertEquals(1818266400000L - 3600000L, calendar.getLongExtra("beginTime", 0));
		assertEquals(1818277200000L - 3600000L, calendar.getLongExtra("endTime", 0));
		assertEquals("Hafen Konstanz", calendar.getStringExtra("eventLocation"));
	}

	@Test
	public void poiDetailShowsTheGuideImageAndCallsMailsBrowsesBooksAndNavigates() {
		// The text size is stored in the detail preferences before the screen opens, so the
		// description comes up at 18 times the display density, in pixels.
		AppDriver.application().getSharedPreferences("tlcdetail", 0).edit().putInt("tlcdetail.textsize", 18).commit();
		Activity detail = user.row(user.cell(user.launch(), "Sehenswürdigkeiten"), "Konstanzer Münster");

		assertEquals(TravelDetailActivity.class, detail.getClass());
		ImageView header = (ImageView) detail.findViewById(R.id.contentdetailimage);
		assertEquals(160, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
		// The address sits further down the screen. texts collects only shown views, so the
		// address is scrolled into view first.
		GuideUser.scrollTo(detail, "Münsterplatz 1\n78462 Konstanz");
		List<String> texts = AppDriver.texts(detail);
		assertTrue(texts.toString(), texts.contains("Münsterplatz 1\n78462 Konstanz"));
		TextView description = (TextView) detail.findViewById(R.id.menu_screen_detail_text);
		assertEquals(18f * detail.getResources().getDisplayMetrics().density, description.getTextSize(), 0.01f);

		// Each row holds a button id, the label the button must show (or null when the label is
		// not checked), and the data the started intent must carry.
		Object[][] actions = { { R.id.contentdetailfooterphone, null, "tel:07531 123456" },
				{ R.id.contentdetailfooterphone2, "Turmkasse", "tel:07531 222333" },
				{ R.id.contentdetailfooteremail, null, "mailto:muenster@mygovistare.example" },
				{ R.id.contentdetailfooterwebsite, null, "https://www.muenster-konstanz.example" },
				{ R.id.contentdetailfooterbookingwebsite, "Turmbesteigung", "https://tickets.muenster-konstanz.example/turm" },
				{ R.id.contentdetailfooterbookingwebsite2, "Führung", "https://tickets.muenster-konstanz.example/fuehrung" },
				{ R.id.contentdetailfooterbookingwebsite3, "Orgelkonzert", "https://tickets.muenster-konstanz.example/konzert" },
				{ R.id.contentdetailfooternavigation, null, "google.navigation:q=47.6634,9.176" } };
		for (Object[] action : actions) {
			Button button = (Button) detail.findViewById((Integer) action[0]);
			if (action[1] != null) {
				assertEquals(action[1], button.getText().toString());
			}
			// Each click's intent is checked right after that click, so a button that starts
			// nothing or the wrong target fails at its own row.
			button.performClick();
			assertEquals(action[2], GuideUser.started().getData().toString());
		}
	}

	@Test
	public void longPressOnAPoiDetailOffersItsPhoneNumberAndDialsIt() {
		Activity detail = user.row(user.cell(user.launch(), "Sehenswürdigkeiten"), "Konstanzer Münster");
		ListView list = ((ListActivity) detail).getListView();
		// The child index is the header count minus the first visible position, which picks the
		// first item row on screen. With one header and position 0 shown first, that is child 1.
		list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).showContextMenu();
		// The context menu offers the phone number as an entry. Choosing it must start a dial
		// intent, not a call.
		GuideUser.choose("07531 123456");

		Intent dial = GuideUser.started();
		assertNotNull("the phone entry started nothing", dial);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:07531 123456", dial.getData().toString());
	}

	@Test
	public void detailListScreenShowsTheBlocksAndCalls() {
		Activity info = user.row(user.cell(user.launch(), "Service"), "Tourist-Information");

		assertEquals(TravelDetailListActivity.class, info.getClass());
		GuideUser.inOrder(info, "Tourist-Information", "Stadtführungen und Schiffsausflüge", "Bahnhofplatz 43\n78462 Konstanz",
				"Mo-Fr 9-18 Uhr, Sa 10-16 Uhr", "Stadtführung 10 Euro");
		ImageView header = (ImageView) info.findViewById(R.id.contentdetailimage);
		assertEquals(160, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());

		info.findViewById(R.id.contentdetailfooterphone).performClick();
		assertEquals("tel:07531 133030", GuideUser.started().getData().toString());
		Button booking = (Button) info.findViewById(R.id.contentdetailfooterbookingwebsite);
		assertEquals("Stadtführung buchen", booking.getText().toString());
		booking.performClick();
		assertEquals("https://tickets.touristinfo-konstanz.example/fuehrung", GuideUser.started().getData().toString());
	}

	@Test
	public void imprintFromTheActionBarsAndAboutFromTheServiceList() {
		GuideUser.locate(47.6597, 9.1799);
		// The imprint is reached twice, once from the grid's own menu and once from the nearby
		// screen's menu. assertImprint checks the activity opened next in each case.
		Activity grid = user.launch();
		shadowOf(grid).clickMenuItem(R.id.menu_legal);
		assertImprint(user.next());
		Activity around = user.cell(grid, "In der Nähe"); // its action bar goes through the MenuActionsHelper
		shadowOf(around).clickMenuItem(R.id.menu_legal);
		assertImprint(user.next());

		Activity about = user.row(user.cell(grid, "Service"), "Über diesen Guide");
		List<String> texts = AppDriver.texts(about);
		assertTrue(texts.toString(), texts.contains("Der Reiseführer für Konstanz am Bodensee.\nMit Sehenswürdigkeiten, Restaurants und Karten."));
	}

	/**
	 * Checks that the opened activity is a TravelDetailDialog that shows the imprint heading and
	 * the publisher block.
	 */
	static void assertImprint(Activity imprint) {
		assertEquals(TravelDetailDialog.class, imprint.getClass());
		List<String> texts = AppDriver.texts(imprint);
		assertTrue(texts.toString(), texts.contains("Impressum"));
		assertTrue(texts.toString(), texts.contains("Herausgeber: MyGoVistare Reiseführer\nMusterstraße 1, 78462 Konstanz"));
	}

	@Test
	public void languageEntryOpensTheSystemLocaleSettings() {
		// The language entry only starts the system's locale settings, so the test reads the
		// started intent's action rather than a new screen.
		GuideUser.tap(user.cell(user.launch(), "Service"), "Sprache");

		assertEquals(Settings.ACTION_LOCALE_SETTINGS, GuideUser.started().getAction());
	}

	@Test
	public void rateEntryOpensTheStorePageOrItsWebPageWithoutAStore() {
		Activity service = user.cell(user.launch(), "Service");
		Activity rate = user.row(service, "App bewerten");

		assertEquals(RateThisApp.class, rate.getClass());
		// The rating screen hands off to another app through an intent and finishes itself at
		// once.
		assertTrue(rate.isFinishing());
		assertEquals("https://play.google.com/store/apps/details?id=com.pelsabex.mygovistare", GuideUser.started().getData().toString());

		// Registering a handler for VIEW intents with the market scheme makes a store app
		// resolvable. The second visit, from the same service list, then starts the market URI
		// instead of the web page.
		GuideUser.installApp(shadowOf(AppDriver.application().getPackageManager()), Intent.ACTION_VIEW, "market", null);
		user.row(service, "App bewerten");
		assertEquals("market://details?id=com.pelsabex.mygovistare", GuideUser.started().getData().toString());
	}
}
