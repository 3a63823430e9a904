/*
 * Runs the guide app under Robolectric against a local backend to test changing to another guide:
 * from the store by a bought code, from the bundled list, and by a hotel access code. It also
 * covers content updates, the premium offer and the banner rows of the unpaid app. Each test
 * starts the backend and makes HTTPS trust its certificate. Helpers then open screens through the
 * driver and wait for lists and dialogs by polling with pause. Finally the tests check files in
 * the app's files folder, the app's properties and the backend's download log.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smartadserver.android.library.SASBannerView;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import backend.BackendServer;
import backend.GuideEndpoints;

/** Change of guide, guide store, access codes, content update, premium and ads. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

	/**
	 * JUnit builds one instance per test method, so each test gets a new driver and reads the
	 * app's files folder afresh.
	 */
	AppDriver driver = new AppDriver();
	File files = AppDriver.application().getFilesDir();

	@Before
	public void backend() throws Exception {
		BackendServer.start();
		// the device trusts the stand-in's certificate, as it trusts the store's
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The keystore's certificates become the ones the trust manager accepts. The default
		// factory of HttpsURLConnection affects every later connection in the process, which is
		// why it is set again before each test and why one test can replace it afterwards.
		try (InputStream in = new FileInputStream(GuideEndpoints.TLS_KEYSTORE)) {
			keys.load(in, GuideEndpoints.TLS_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@Test
	public void storeLoadsAGuideByCodeAndSwitchesToIt() {
		Activity store = openStore();
		AlertDialog offer = enterCodeForMeersburg();
		// The code is accepted and the guide content loaded; the positive button then starts the
		// offline map download.
		assertEquals(store.getString(R.string.travel_content_loaded), shadowOf(offer).getMessage().toString());
		// Writing the map to external storage needs this permission, so it is granted before the
		// button is pressed.
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog other than the offer, which is the map result.
		AlertDialog mapLoaded = waitForDialog(offer);
		assertEquals(store.getString(R.string.offlinemaps_loaded), shadowOf(mapLoaded).getMessage().toString());
		mapLoaded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Follows every screen the downloads started, down to the last one, which is expected to
		// be the new guide's start grid.
		Activity screen = followAll();
		assertEquals(StartActivityGrid.class, screen.getClass());
		assertTrue(AppDriver.texts(screen).contains("Meersburg"));
		assertEquals("meersburg", TTG_App.loadProp(screen, TTG_App.PROP_CONTENTCODE));
		assertTrue(new File(files, "meersburg/sights.tlc").exists());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "mygovistare_maps/android_map_meersburg.map").exists());
		String device = TTG_App.loadProp(screen, TTG_App.PROP_DEVICE_CODE);
		// The backend's download log gets a tab-separated line with the code, a second field and
		// this device's code, which proves the download was confirmed.
		assertTrue("download confirmed", read(new File(BackendServer.STORE, "guides/downloads.txt")).contains("MEERSBURG25\t706_PELSABEX\t" + device));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void storeLoadsTheGuidesOfflineMapWithItsLake() throws Exception {
		openStore();
		AlertDialog offer = enterCodeForMeersburg();
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog(offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		clickRow(openService(followAll()), "Offline-Karte");
		// The offline toggle is switched on before the map is opened through cell 3 of the grid.
		followAll().findViewById(R.id.offline_togglebutton).performClick();

		followAll().findViewById(R.id.start3).performClick();
		// a zoom 16 tile of the lake off Meersburg
		Bitmap lake = OfflineMapsTest.tile(OfflineMapsTest.mapView(followAll()), new MapTile(16, 34455, 22865));
		// The pixel at 128,128 counts as water when its blue exceeds its red by more than 40; the
		// failure message gives the colour in hex.
		int water = lake.getPixel(128, 128);
		assertTrue(Integer.toHexString(water), Color.blue(water) > Color.red(water) + 40);
	}

	@Test
	public void storeListsTheLoadedGuideByItsName() {
		Activity store = openStore();
		waitForList(store);
		assertTrue(AppDriver.texts(store).toString(), AppDriver.texts(store).contains("Konstanz"));
	}

	@Test
	public void storeShowsAGuidesCoverInItsRowAndDetail() {
		Activity store = openStore();
		View row = OfflineMapsTest.findText(waitForList(store), "Meersburg");
		// Climbs from the text view to the row view, the ancestor whose parent is the list,
		// because the icon is a child of the row.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ImageView icon = row.findViewById(R.id.menu_screen_2_icon);
		// The cover loads in the background, so a width of 60 is awaited before it is asserted,
		// and it is checked again on the detail dialog.
		AppDriver.await(() -> ServiceJobsTest.bitmapWidth(icon) == 60);
		assertEquals(60, ServiceJobsTest.bitmapWidth(icon));
		clickRow(store, "Meersburg");
		ImageView cover = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.img_cover);
		assertTrue(cover.isShown());
		assertEquals(60, ServiceJobsTest.bitmapWidth(cover));
	}

	@Test
	public void storeReportsADownloadThatFailsAndKeepsTheGuide() {
		// a device that does not trust the zip server's certificate
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		openStore();
		AlertDialog error = enterCodeForMeersburg();
		assertEquals("Technischer Fehler F0Z", shadowOf(error).getMessage().toString());
		// After the failure the content code is still mygovistare, so the current guide is kept.
		assertEquals("mygovistare", TTG_App.loadProp(error.getContext(), TTG_App.PROP_CONTENTCODE));
	}

	@Test
	public void storeRefusesAWrongCodeWithTheServersMessage() {
		Activity store = openStore();
		waitForList(store);
		((EditText) store.findViewById(R.id.other_destinations_code_input)).setText("FALSCH1");
		store.findViewById(R.id.other_destiantions_code_commit).performClick();
		AlertDialog refusal = waitForDialog();
		// The dialog repeats the server's message, with the code in German quotation marks.
		assertEquals("Der Code \u201eFALSCH1\u201c ist ungültig.", shadowOf(refusal).getMessage().toString());
		// A refused code creates no guide folder.
		assertFalse(new File(files, "meersburg").exists());
	}

	@Test
	public void storeBuyButtonLeavesTheGuideUnpaidAndUnloaded() {
		clickRow(openStore(), "Meersburg");
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.img_buy).performClick();
		// Twenty pauses give any code check started by the buy button time to open a dialog; the
		// detail staying the latest dialog shows that none was opened.
		for (int i = 0; i < 20; i++) {
			pause();
		}
		assertSame("no code check started", detail, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(files, "meersburg").exists());
	}

	@Test
	public void bundledListLoadsAGuideAndSwitchesToIt() {
		Activity service = openService();
		clickRow(service, "Reiseziel wechseln");
		Activity chooser = driver.follow();
		// The chooser's list button opens the bundled list of guides.
		chooser.findViewById(R.id.destinationchange_list).performClick();
		Activity list = driver.follow();
		assertEquals(com.wellatix.android.guide.gttg.OtherTravelGuidesActivity.class, list.getClass());
		clickRow(list, "Meersburg");
		Activity detail = driver.follow();
		// The detail's website footer button starts the load, and the positive button of the
		// dialog that follows confirms it.
		detail.findViewById(R.id.contentdetailfooterwebsite).performClick();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Activity screen = followAll();
		assertEquals(StartActivityGrid.class, screen.getClass());
		assertTrue(AppDriver.texts(screen).contains("Meersburg"));
		assertTrue(new File(files, "meersburg/main.tlc").exists());
	}

	@Test
	public void accessCodeLoadsTheHotelAndItsGuide() {
		Activity service = openService();
		clickRow(service, "Reiseziel wechseln");
		driver.follow().findViewById(R.id.destinationchange_code).performClick();
		Activity input = driver.follow();
		((EditText) input.findViewById(R.id.payload_text)).setText("SEEHOTEL");
		// The save button sends the typed access code, and the dialog that follows is confirmed.
		input.findViewById(R.id.save_my_item).performClick();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Activity screen = followAll();
		assertTrue(AppDriver.texts(screen).contains("Meersburg"));
		// The hotel image proves the hotel content was unpacked together with the guide.
		assertTrue(new File(files, "meersburg/img_hotel.jpg").exists());
		clickRow(openService(screen), "Hotel");
		assertTrue(AppDriver.texts(driver.follow()).contains("Seehotel Meersburg"));
	}

	@Test
	public void wrongAccessCodeIsRefused() {
		Activity service = openService();
		clickRow(service, "Reiseziel wechseln");
		driver.follow().findViewById(R.id.destinationchange_code).performClick();
		Activity input = driver.follow();
		((EditText) input.findViewById(R.id.payload_text)).setText("FALSCH");
		input.findViewById(R.id.save_my_item).performClick();
		// A refused access code gets the app's own invalid_code message, and no guide folder
		// appears.
		assertEquals(input.getString(R.string.invalid_code), shadowOf(waitForDialog()).getMessage().toString());
		assertFalse(new File(files, "meersburg").exists());
	}

	@Test
	public void updateIsUnpackedOverTheGuide() {
		Activity service = openService();
		clickRow(service, "Aktualisierung");
		Activity update = driver.follow();
		// The calendar footer button checks for an update, and the offer names the season of the
		// update.
		update.findViewById(R.id.contentdetailfootercalendar).performClick();
		AlertDialog offer = waitForDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("Frühjahr 2025"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog done = waitForDialog(offer);
		// The dialog after the offer lists what the update added.
		assertEquals("Neu im Reiseführer: das Rosgartenmuseum.", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Activity screen = followAll();
		screen.findViewById(R.id.start1).performClick();
		// The new sight must be in the first cell's list after unpacking, or clickRow fails.
		clickRow(driver.follow(), "Rosgartenmuseum");
		clickRow(openService(screen), "Aktualisierung");
		driver.follow().findViewById(R.id.contentdetailfootercalendar).performClick();
		// A second check finds the guide current; passing done to waitForDialog skips the earlier
		// dialog.
		assertEquals(screen.getString(R.string.title_update_check_already_ok), shadowOf(waitForDialog(done)).getMessage().toString());
	}

	@Test
	public void unpaidAppOffersPremiumOnStartEveryFifthDetailAndFromTheServiceList() throws Exception {
		// the detail views are counted from the process start on
		Field count = AdHelper.class.getDeclaredField("detailCounter");
		count.setAccessible(true);
		// The static counter is reset to 0 so that earlier tests in the same process do not shift
		// when the offer comes back.
		count.setInt(null, 0);
		Activity grid = driver.launch();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("Konstanz ohne Werbung", ((TextView) offer.findViewById(R.id.title)).getText().toString());
		((ListView) offer.findViewById(R.id.listView1)).performItemClick(null, 2, 2);
		assertFalse(offer.isShowing());

		grid.findViewById(R.id.start1).performClick();
		Activity sights = driver.follow();
		ListView list = waitForList(sights);
		// Position 1 of the sights list is a banner view, so the unpaid app shows ads in its
		// lists.
		assertTrue("banner row", list.getAdapter().getView(1, null, list) instanceof SASBannerView);
		int max = grid.getResources().getInteger(R.integer.ad_detail_max_count);
		ListView detail = null;
		// Opens the detail max times, where max is read from ad_detail_max_count, checking before
		// each click that no new dialog has appeared. If max were 5, the fifth detail view would
		// bring the offer again.
		for (int i = 0; i < max; i++) {
			assertSame(offer, ShadowDialog.getLatestDialog());
			clickRow(sights, "Imperia");
			detail = ((ListActivity) driver.follow()).getListView();
		}
		// Position 2 of the detail list is the banner, below two rows.
		assertTrue("the detail's banner row, under its header and first block", detail.getAdapter().getView(2, null, detail) instanceof SASBannerView);
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != offer && again.isShowing());
		((ListView) again.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		AppDriver.idle(Duration.ofSeconds(1));
		// Item 0 of the second offer starts a purchase. After a second of looper time the ads
		// setting must still be true, and the banner row must remain.
		assertEquals("the purchase failed", "true", TTG_App.loadProp(grid, TTG_App.PROP_USEADMOB));
		assertTrue(list.getAdapter().getView(1, null, list) instanceof SASBannerView);

		// The Werbefrei row of the Service list opens a third offer dialog.
		clickRow(openService(grid), "Werbefrei");
		Dialog fromList = ShadowDialog.getLatestDialog();
		assertTrue(fromList != again && fromList.isShowing());
	}

	@Test
	public void theBannerRowOfTheUnpaidAppsSightsListOpensNothingAndTheListStays() {
		Activity grid = driver.launch();
		grid.findViewById(R.id.start1).performClick();
		Activity sights = driver.follow();
		ListView list = waitForList(sights);
		View banner = list.getAdapter().getView(1, null, list);
		assertTrue("banner row", banner instanceof SASBannerView);

		// Clicking the banner row starts no screen and leaves the list open, while a real row
		// still opens the detail.
		list.performItemClick(banner, 1, list.getItemIdAtPosition(1));
		assertEquals(null, driver.follow());
		assertFalse(sights.isFinishing());
		clickRow(sights, "Imperia");
		assertEquals(com.wellatix.android.guide.TravelDetailActivity.class, driver.follow().getClass());
	}

	/**
	 * Launches the app and opens the store from the more menu item; the store is then the last
	 * started activity, which enterCodeForMeersburg relies on.
	 */
	Activity openStore() {
		Activity grid = driver.launch();
		shadowOf(grid).clickMenuItem(R.id.action_bar_more);
		Activity store = driver.follow();
		assertEquals(OtherTravelGuidesActivity.class, store.getClass());
		return store;
	}

	/** Meersburg from the store's list, with the code bought elsewhere: the dialog that follows. */
	AlertDialog enterCodeForMeersburg() {
		// Takes the last started activity, so openStore must have run first.
		clickRow(driver.started.get(driver.started.size() - 1), "Meersburg");
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.img_code).performClick();
		AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The code goes into the first shown EditText of the code dialog.
		find(codeDialog.getWindow().getDecorView(), EditText.class).setText("MEERSBURG25");
		codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog that is neither the detail nor the code dialog, which is the result
		// of the code check, success or error.
		return waitForDialog(detail, codeDialog);
	}

	/**
	 * Reads the file as UTF-8 and turns an IOException into a test failure.
	 */
	static String read(File file) {
		try {
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	Activity openService() {
		return openService(driver.launch());
	}

	Activity openService(Activity grid) {
		// Cell 6 of the start grid opens the Service list.
		grid.findViewById(R.id.start6).performClick();
		return driver.follow();
	}

	/**
	 * Waits for the list, then clicks the first row whose item has the given headline or category;
	 * rows without an item are skipped. The click passes a freshly built view, and 200 ms of
	 * looper time follow so that the started screen is recorded.
	 */
	static void clickRow(Activity activity, String headline) {
		ListView list = waitForList(activity);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TravelItem item = AppDriver.itemAt(list, i);
			if (item != null && (headline.equals(item.getHeadline()) || headline.equals(item.getCat()))) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				AppDriver.idle(Duration.ofMillis(200));
				return;
			}
		}
		throw new AssertionError("no row " + headline);
	}

	/**
	 * Polls up to 100 times for a shown list whose adapter is non-empty; an empty list counts as
	 * not ready. Each pause sleeps 50 ms and runs the looper for 100 ms.
	 */
	static ListView waitForList(Activity activity) {
		for (int i = 0; i < 100; i++) {
			ListView list = find(activity.getWindow().getDecorView(), ListView.class);
			if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
				return list;
			}
			pause();
		}
		throw new AssertionError("no list in " + activity);
	}

	/**
	 * Polls up to 150 times for a showing alert dialog that is neither among the given ones nor a
	 * progress dialog, so a test can wait past dialogs it has already handled.
	 */
	static AlertDialog waitForDialog(Dialog... before) {
		for (int i = 0; i < 150; i++) {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest.isShowing() && !java.util.Arrays.asList(before).contains(latest)
					&& !(latest instanceof android.app.ProgressDialog)) {
				return latest;
			}
			pause();
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * awaitFollow waits for the first started screen; follow is then called until it returns null,
	 * and the last screen is returned.
	 */
	Activity followAll() {
		Activity screen = driver.awaitFollow();
		Activity next;
		while ((next = driver.follow()) != null) {
			screen = next;
		}
		return screen;
	}

	/**
	 * The sleep lets background threads make progress, and the idle runs what they posted to the
	 * main looper.
	 */
	static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		AppDriver.idle(Duration.ofMillis(100));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return (T) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
