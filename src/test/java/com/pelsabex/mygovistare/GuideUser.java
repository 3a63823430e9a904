package com.pelsabex.mygovistare;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.wellatix.android.guide.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** A user of the guide on a phone: taps cells, rows, buttons and menu items and waits for the screens. */
class GuideUser {

	final AppDriver driver = new AppDriver();

	/** The apps a phone brings along: dialer, mail, browser, navigation, calendar, settings (no store). */
	GuideUser() {
		ShadowPackageManager pm = shadowOf(AppDriver.application().getPackageManager());
		String[][] apps = { { Intent.ACTION_DIAL, "tel", null }, { Intent.ACTION_SENDTO, "mailto", null },
				{ Intent.ACTION_VIEW, "https", null }, { Intent.ACTION_VIEW, "google.navigation", null },
				{ Intent.ACTION_EDIT, null, "vnd.android.cursor.item/event" },
				{ android.provider.Settings.ACTION_LOCALE_SETTINGS, null, null } };
		for (String[] app : apps) {
			installApp(pm, app[0], app[1], app[2]);
		}
	}

	static void installApp(ShadowPackageManager pm, String action, String scheme, String type) {
		ComponentName app = new ComponentName("device." + action.replace('.', '_'), "App" + scheme);
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		try {
			if (type != null) {
				filter.addDataType(type);
			}
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalArgumentException(e);
		}
		pm.addIntentFilterForActivity(app, filter);
	}

	/** The device stands at the given place, location permitted. */
	static void locate(double latitude, double longitude) {
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) AppDriver.application().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(12);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
	}

	Activity launch() {
		return driver.launch();
	}

	/** Taps the start grid's cell with this label. */
	Activity cell(Activity grid, String label) {
		for (int n = 1; n <= 6; n++) {
			View cell = grid.findViewById(grid.getResources().getIdentifier("start" + n, "id", grid.getPackageName()));
			if (label.equals(((TextView) cell.findViewById(R.id.start_label)).getText().toString())) {
				cell.performClick();
				return next();
			}
		}
		throw new AssertionError("no cell " + label);
	}

	/** Taps the list row whose item has this headline and opens the screen it starts. */
	Activity row(Activity list, String headline) {
		tap(list, headline);
		return next();
	}

	/** Taps the list row whose item has this headline. */
	static void tap(Activity list, String headline) {
		ListView lv = ((ListActivity) list).getListView();
		int i = AppDriver.headlines(lv).indexOf(headline);
		assertTrue("no row " + headline + " in " + AppDriver.texts(list), i >= 0);
		lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getItemIdAtPosition(i));
	}

	/** Opens the screen the last tap started, and lets its loader threads finish. */
	Activity next() {
		Activity screen = driver.follow();
		assertTrue("nothing was started", screen != null);
		settle(screen);
		return screen;
	}

	/** Scrolls the screen's list down row by row (past the banner row) until this text shows, as a user does. */
	static void scrollTo(Activity screen, String text) {
		ListView list = screen.findViewById(android.R.id.list);
		for (int row = 0; row < list.getCount() && !AppDriver.texts(screen).contains(text); row++) {
			list.setSelection(row);
			AppDriver.idle(Duration.ofMillis(100));
		}
	}

	/** Picks the entry with this text in the dialog on top. */
	static void choose(String entry) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (entry.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
				shadowOf(dialog).clickOnItem(i);
				AppDriver.idle(Duration.ofMillis(500));
				return;
			}
		}
		fail("no entry " + entry);
	}

	/** The next intent the app started that no screen of this app has taken, e.g. one for the dialer. */
	static Intent started() {
		return shadowOf(AppDriver.application()).getNextStartedActivity();
	}

	/** Waits until the screen's background loading has come through to the main thread. */
	static void settle(Activity screen) {
		AppDriver.await(() -> !(screen instanceof ListActivity) || ((ListActivity) screen).getListView().getAdapter() != null);
		AppDriver.settle();
	}

	/** Waits until the screen shows this text (a location fix, say, arrives through a loader thread). */
	static void until(Activity screen, String text) {
		AppDriver.await(() -> AppDriver.texts(screen).contains(text));
	}

	/** The texts appear on the screen in this order. */
	static void inOrder(Activity screen, String... texts) {
		List<String> shown = AppDriver.texts(screen);
		int last = -1;
		for (String text : texts) {
			int at = shown.indexOf(text);
			assertTrue(text + " after " + last + " in " + shown, at > last);
			last = at;
		}
	}

	static String guideFile(String name) throws Exception {
		File file = new File(AppDriver.application().getFilesDir(), "mygovistare/" + name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
