/*
 * Opens the AR view from the start grid's AR cell after declining its hint. Before that, device()
 * sets the sensor features, grants location and camera permissions, enables GPS and gives an
 * optional fix. The tests then check the BeyondAR world the activity builds: its centre, its POIs,
 * the radar plugin, how it follows a new fix, a tap that opens a POI's detail, and the filter
 * dialog. Two tests cover the paths without an accelerometer and without a position. Through
 * @Config, the nested shadow replaces Robolectric's LocationManager shadow for every test in the
 * class.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.beyondar.android.fragment.BeyondarFragmentSupport;
import com.beyondar.android.plugin.radar.RadarWorldPlugin;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.GeoObject;
import com.beyondar.android.world.World;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.ar.ARViewWithRadarActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The AR view, opened from the start grid's "Augmented Reality" cell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArViewTest.GpsStatusLocationManager.class)
public class ArViewTest {

	/**
	 * As the framework does: the GpsStatus API is refused only to apps targeting above Android 11
	 * (this app targets 22); Robolectric's shadow refuses it to every app from API 31 on.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		/**
		 * When the app's target SDK is 30 or below, returns true without registering the listener,
		 * so that listener gets no status callbacks. Above 30 it defers to the stock shadow. With
		 * this app's target of 22, the check 22 > 30 is false, so the call succeeds.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return AppDriver.application().getApplicationInfo().targetSdkVersion > 30 ? super.addGpsStatusListener(listener) : true;
		}
	}

	private final AppDriver driver = new AppDriver();

	@Test
	public void guidePoisStandAroundTheDeviceOnTheRadarAndATapOpensTheDetail() {
		LocationManager lm = device(true, true, fix(47.6600, 9.1770));

		ARViewWithRadarActivity ar = openArView();

		// The world is centred on the last fix that device() gave.
		World world = fragment(ar).getWorld();
		assertEquals(47.6600, world.getLatitude(), 1e-9);
		assertEquals(9.1770, world.getLongitude(), 1e-9);
		// the nearme item's sights and food POIs, farthest first, long headlines cut to 10
		assertEquals("[Konstanzer, Café am Markt, Imperia, Seerestaurant, Konzil]", names(world).toString());
		GeoObject konzil = (GeoObject) find(world, "Konzil");
		assertEquals(47.6610, konzil.getLatitude(), 1e-9);
		assertEquals(9.1784, konzil.getLongitude(), 1e-9);
		// The radar is the world's first plugin and draws into the layout's radar view. Its range
		// of 1000 metres appears in the label as 1.0 km.
		RadarWorldPlugin radar = (RadarWorldPlugin) world.getPlugins().get(0);
		assertSame(ar.findViewById(R.id.radarView), radar.getRadarView());
		assertEquals(1000, radar.getMaxDistance(), 1e-9);
		assertEquals(" 1.0km", ((TextView) ar.findViewById(R.id.textMaxDistance)).getText().toString());

		// A new fix moves the world's centre. Idling lets the main looper deliver the update
		// before the check.
		shadowOf(lm).simulateLocation(fix(47.6700, 9.1800));
		AppDriver.idle(Duration.ofMillis(100));
		assertEquals(47.6700, world.getLatitude(), 1e-9);

		// Calls the fragment's click listener directly with a one-element list, as a tap that hit
		// only the Konzil object would.
		ArrayList<BeyondarObject> tapped = new ArrayList<>();
		tapped.add(konzil);
		fragment(ar).getOnClickBeyondarObjectListener().onClickBeyondarObject(tapped);
		Activity detail = driver.follow();
		assertEquals(TravelDetailActivity.class, detail.getClass());
		assertEquals("Konzil", ((TravelItem) detail.getIntent().getSerializableExtra("tlc.travelitem")).getHeadline());
		assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).contains("Konzil"));
	}

	@Test
	public void theFilterLeavesOutAGroupOfPois() {
		device(true, true, fix(47.6600, 9.1770));
		ARViewWithRadarActivity ar = openArView();

		// The filter dialog lists POI groups, and position 1 is the restaurant group. Clicking it
		// and then the dialog button leaves the world without its two food POIs, down from five
		// objects to three. performItemClick with a null view calls the list's item listener for
		// position 1, id 1.
		ar.findViewById(R.id.btn_filter).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView groups = (ListView) dialog.findViewById(R.id.dialog_listview);
		assertEquals("Restaurants", groups.getItemAtPosition(1));
		groups.performItemClick(null, 1, 1);
		dialog.findViewById(R.id.dialog_button).performClick();

		assertEquals("[Konstanzer, Imperia, Konzil]", names(fragment(ar).getWorld()).toString());
	}

	@Test
	public void withoutAccelerometerTheViewSaysSoAndFinishes() {
		device(true, false, fix(47.6600, 9.1770));
		ARViewWithRadarActivity ar = openArView();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ar.getString(R.string.ar_no_acelerometer), shadowOf(alert).getMessage().toString());
		// The activity stays open until the alert is confirmed. Idling lets the button's work run
		// before the activity is seen finishing.
		assertFalse(ar.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(Duration.ofMillis(100));
		assertTrue(ar.isFinishing());
	}

	@Test
	public void withoutAnyPositionNoWorldIsBuiltAndTheButtonsGo() {
		device(true, true, null);
		ARViewWithRadarActivity ar = openArView();

		// Without a fix the activity only shows a toast: the world stays null and the filter
		// button is hidden, yet the activity keeps running.
		assertEquals(ar.getString(R.string.ar_no_last_position), ShadowToast.getTextOfLatestToast());
		assertNull(fragment(ar).getWorld());
		assertFalse(ar.findViewById(R.id.btn_filter).isShown());
		assertFalse(ar.isFinishing());
	}

	/** Sensors, granted location and camera permission, GPS on with the given last fix (or none). */
	private static LocationManager device(boolean compass, boolean accelerometer, Location fix) {
		Context app = AppDriver.application();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, accelerometer);
		shadowOf(AppDriver.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (fix != null) {
			shadowOf(lm).simulateLocation(fix);
		}
		return lm;
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Grid's Service cell, then the list's "Augmented Reality" row. */
	/** Taps the grid's AR cell; its hint comes first, and "don't show again" is stored. */
	private ARViewWithRadarActivity openArView() {
		Activity grid = driver.launch();
		grid.findViewById(R.id.start5).performClick();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.ar_info), shadowOf(hint).getMessage().toString());
		// Idling before the property is read lets the dialog's click handler store the choice
		// first.
		hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(Duration.ofMillis(100));
		assertEquals("no", TTG_App.loadProp(grid, TTG_App.PROP_AR_INFO));
		return (ARViewWithRadarActivity) driver.follow();
	}

	private static BeyondarFragmentSupport fragment(ARViewWithRadarActivity ar) {
		return (BeyondarFragmentSupport) ar.getSupportFragmentManager().findFragmentById(R.id.beyondarFragment);
	}

	/**
	 * Only the world's first object list is read, here and in find, and it holds the POIs in the
	 * order the world keeps them.
	 */
	private static List<String> names(World world) {
		List<String> names = new ArrayList<>();
		for (BeyondarObject object : world.getBeyondarObjectLists().get(0)) {
			names.add(object.getName());
		}
		return names;
	}

	/**
	 * Returns the first object in list 0 with exactly that name, or null when none has it.
	 */
	private static BeyondarObject find(World world, String name) {
		for (BeyondarObject object : world.getBeyondarObjectLists().get(0)) {
			if (name.equals(object.getName())) {
				return object;
			}
		}
		return null;
	}
}
