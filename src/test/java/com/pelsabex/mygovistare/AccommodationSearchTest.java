/*
 * Drives the accommodation search end to end. openForm walks from the start grid's service cell to
 * the search form, and the tests fill its date, nights, choice and text fields. send clicks the
 * send button, follows to the results activity and returns what SearchTest.finished gives back for
 * it. A backend server is started before each test so the results screen has an availability
 * server to ask.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SearchFormularActivity;
import com.wellatix.android.guide.SearchPropertiesActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Accommodation search: the form of the service list, its filter and the availability server. */
@RunWith(RobolectricTestRunner.class)
public class AccommodationSearchTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own driver. The
	 * driver's constructor makes activities that are missing from the manifest fail to start.
	 */
	private final AppDriver driver = new AppDriver();

	@Before
	public void startBackend() throws Exception {
		backend.BackendServer.start();
	}

	/** Start grid, Service cell, the list row "Unterkunft suchen". */
	private Activity openForm() {
		Activity grid = driver.launch();
		grid.findViewById(R.id.start6).performClick();
		Activity service = driver.follow();
		ListView rows = service.findViewById(android.R.id.list);
		// The instanceof check skips rows that are not travel items, such as headers. A row whose
		// headline matches is clicked, and the follow below opens the activity that click starts.
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItemAtPosition(i);
			if (row instanceof TravelItem && "Unterkunft suchen".equals(((TravelItem) row).getHeadline())) {
				shadowOf(rows).performItemClick(i);
			}
		}
		Activity form = driver.follow();
		assertEquals(SearchFormularActivity.class, form.getClass());
		return form;
	}

	private Activity send(Activity form) throws InterruptedException {
		form.findViewById(R.id.send).performClick();
		Activity results = driver.follow();
		assertEquals(SearchPropertiesActivity.class, results.getClass());
		return SearchTest.finished(results);
	}

	@Test
	public void freeAccommodationsForTheChosenStayAreListedNearestFirst() throws Exception {
		// Enabling GPS with a last known fix gives the search a device position, so the
		// nearest-first order asserted below is measured from this point.
		LocationManager locations = (LocationManager) AppDriver.application().getSystemService(Context.LOCATION_SERVICE);
		Location rheinsteig = new Location(LocationManager.GPS_PROVIDER);
		rheinsteig.setLatitude(47.6670);
		rheinsteig.setLongitude(9.1770);
		rheinsteig.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, rheinsteig);
		Activity form = openForm();

		((CheckBox) form.findViewById(R.id.component_checkbox)).setChecked(true);
		form.findViewById(R.id.component_arrival_value).performClick();
		DatePickerDialog arrival = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 6 is the seventh month. The positive button then
		// hands the chosen date to the form.
		arrival.updateDate(2030, 6, 12);
		arrival.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) form.findViewById(R.id.component_night_spinner)).setSelection(1);
		// Lets the main looper run the work posted by the dialog and the spinner selection before
		// the form is sent.
		AppDriver.idle(Duration.ofMillis(100));
		Activity results = send(form);

		// 12.-14.7.2030: Hotel Seeblick and Hotel am Bahnhof are booked, Gästehaus Konzil has no booking link
		assertEquals(Arrays.asList("Ferienwohnung Rheinufer", "Pension Altstadt"), SearchTest.hits(results));
		// The title carries the hit count, which agrees with the two rows asserted above.
		assertEquals(" Treffer: 2", results.getTitle().toString());

		shadowOf((ListView) results.findViewById(android.R.id.list)).performItemClick(0);
		Activity detail = driver.follow();
		assertEquals(TravelDetailActivity.class, detail.getClass());
		// The detail activity receives the clicked row's item as a serializable extra under this
		// key, so its headline shows which item position 0 held.
		assertEquals("Ferienwohnung Rheinufer", ((TravelItem) detail.getIntent().getSerializableExtra("tlc.travelitem")).getHeadline());
	}

	/**
	 * Both sends use the same form, so the second search keeps the choice and the amenity and adds
	 * the text. Getting one of the first two hits shows the filters are combined, not
	 * alternatives.
	 */
	@Test
	public void theFormsChoicesAndTextMustAllMatch() throws Exception {
		Activity form = openForm();

		((Spinner) form.findViewById(R.id.component_single_select)).setSelection(1);
		form.findViewById(R.id.btn_select).performClick();
		AlertDialog amenities = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking the dialog list's first entry checks it, and the form's selection text then
		// shows that entry's label.
		shadowOf(amenities.getListView()).performItemClick(0);
		amenities.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(Duration.ofMillis(100));
		assertEquals("WLAN", ((TextView) form.findViewById(R.id.component_multiple_select_slected)).getText().toString());
		assertEquals(Arrays.asList("Hotel Seeblick", "Hotel am Bahnhof"), SearchTest.hits(send(form)));

		((EditText) form.findViewById(R.id.component_textfiled)).setText("bahnhof");
		assertEquals(Arrays.asList("Hotel am Bahnhof"), SearchTest.hits(send(form)));
	}

	@Test
	public void onlyTheIdsTheAvailabilityAnswerListsForTheStayAreKept() throws Exception {
		// No field is set, so the list holds the unfiltered results, and those items are copied
		// below.
		SearchPropertiesActivity results = (SearchPropertiesActivity) send(openForm());
		ListView list = results.findViewById(android.R.id.list);
		List<TravelItem> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add((TravelItem) list.getItemAtPosition(i));
		}
		TravelItem noMarker = new TravelItem();
		// An extra item with a booking link but no headline; the expected list below shows it is
		// not kept.
		noMarker.setBookingWebsite("Zimmer buchen#https://booking.mygovistare.example/unterkunft.php?vID=1002");
		items.add(noMarker);

		// year#month (0-based)#day#nights: 14.-15.7.2030, when only Hotel Seeblick is booked
		results.checkFreeOnServer(items, "2030#6#14#1");

		// checkFreeOnServer removes items from the list it is given, so the headlines are read
		// from that same list after the call, in the results' order.
		List<String> kept = new ArrayList<>();
		for (TravelItem item : items) {
			kept.add(item.getHeadline());
		}
		assertEquals(Arrays.asList("Pension Altstadt", "Ferienwohnung Rheinufer", "Hotel am Bahnhof"), kept);
	}
}
