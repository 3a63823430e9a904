/*
 * Checks changing guides and loading content on a tablet, where each step opens as a dialog
 * activity. Before each test GuidesTest's backend setup runs, which serves the guides, the access
 * code and the update. Each test starts from the grid, walks through the dialogs with
 * AppDriver.follow, confirms the download AlertDialog and then checks what was unpacked under the
 * files directory. followAll waits for the screens that a download starts and returns the last of
 * them.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.DestinationChangeActivity_Dialog;
import com.wellatix.android.guide.dialogs.DestinationDetailActivity_Dialog;
import com.wellatix.android.guide.dialogs.DestinationInputActivity_Dialog;
import com.wellatix.android.guide.dialogs.InternalUpdateDialogActivity;
import com.wellatix.android.guide.dialogs.OtherTravelGuidesActivity_Dialog;
import com.wellatix.android.guide.dialogs.SearchOtherDestinationsDialogActivity;
import com.wellatix.android.guide.gttg.SearchOtherDestinationsActivity;
import com.wellatix.android.guide.gttg.TTG_App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Guides and content on a tablet: the change of guide, the access code and the update run in dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletTest.TABLET)
public class TabletGuidesTest {

	final AppDriver app = new AppDriver();
	/**
	 * Loaded guides are unpacked under this directory, e.g. "meersburg/main.tlc" once Meersburg is
	 * loaded.
	 */
	final File files = AppDriver.application().getFilesDir();

	@Before
	public void backend() throws Exception {
		// Reuses the phone tests' backend setup so both device kinds are served the same guides
		// and codes.
		new GuidesTest().backend();
	}

	@Test
	public void aGuideFromTheListOfDestinationsIsLoadedThroughTheDialogs() {
		Activity chooser = chooser(app.launch());
		chooser.findViewById(R.id.destinationchange_list).performClick();
		Activity list = app.follow();

		assertEquals(OtherTravelGuidesActivity_Dialog.class, list.getClass());
		assertEquals(View.VISIBLE, list.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.searchicon).getVisibility());
		GuidesTest.clickRow(list, "Meersburg");
		Activity detail = app.follow();
		assertEquals(DestinationDetailActivity_Dialog.class, detail.getClass());
		TabletDialogsTest.assertHeader(detail, "Alle Reiseziele");
		detail.findViewById(R.id.contentdetailfooterwebsite).performClick();
		// Loading starts only after the confirmation AlertDialog is accepted; the download and the
		// screens it starts run asynchronously.
		GuidesTest.waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Activity screen = followAll();
		assertEquals(StartActivityGrid.class, screen.getClass());
		assertTrue(AppDriver.texts(screen).contains("Meersburg"));
		assertTrue(new File(files, "meersburg/main.tlc").exists());
	}

	@Test
	public void theSearchForADestinationListsItsHitsInADialogAndOpensOne() {
		app.launch();
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(AppDriver.application(), SearchOtherDestinationsActivity.class);
		// The search intent targets the phone's search activity; on a tablet the app forwards it
		// to the dialog variant, which this call returns.
		Activity hits = app.start(search.putExtra(SearchManager.QUERY, "meers"));

		assertEquals(SearchOtherDestinationsDialogActivity.class, hits.getClass());
		assertEquals(hits.getString(R.string.search_label), ((android.widget.TextView) hits.findViewById(R.id.title)).getText().toString());
		GuidesTest.clickRow(hits, "Meersburg");
		assertEquals(DestinationDetailActivity_Dialog.class, app.follow().getClass());
	}

	@Test
	public void anAccessCodeEnteredInItsDialogLoadsTheHotelAndItsGuide() {
		chooser(app.launch()).findViewById(R.id.destinationchange_code).performClick();
		Activity input = app.follow();

		assertEquals(DestinationInputActivity_Dialog.class, input.getClass());
		assertEquals(View.VISIBLE, input.findViewById(R.id.header).getVisibility());
		((EditText) input.findViewById(R.id.payload_text)).setText("SEEHOTEL");
		input.findViewById(R.id.save_my_item).performClick();
		GuidesTest.waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Activity screen = followAll();
		// The access code "SEEHOTEL" switches the stored content code to the Meersburg guide, and
		// the hotel's image is unpacked into that guide's folder.
		assertEquals("meersburg", TTG_App.loadProp(screen, TTG_App.PROP_CONTENTCODE));
		assertTrue(new File(files, "meersburg/img_hotel.jpg").exists());
	}

	@Test
	public void theUpdateDialogUnpacksTheUpdateOverTheGuide() {
		TabletTest.tap(TabletTest.open(app, app.launch(), 6), "Aktualisierung");
		Activity update = app.follow();

		assertEquals(InternalUpdateDialogActivity.class, update.getClass());
		TabletDialogsTest.assertHeader(update, "Service");
		update.findViewById(R.id.contentdetailfootercalendar).performClick();
		AlertDialog offer = GuidesTest.waitForDialog();
		// The update offer names its season in the message, which shows the offer was read from
		// the backend before anything is unpacked.
		assertTrue(shadowOf(offer).getMessage().toString().contains("Frühjahr 2025"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog other than the offer itself, which is the result shown after the
		// update is unpacked.
		AlertDialog done = GuidesTest.waitForDialog(offer);
		assertEquals("Neu im Reiseführer: das Rosgartenmuseum.", shadowOf(done).getMessage().toString());
	}

	/** The guide chooser, a dialog from the Service list's "Reiseziel wechseln". */
	Activity chooser(Activity grid) {
		FragmentActivity service = TabletTest.open(app, grid, 6);
		TabletTest.tap(service, "Reiseziel wechseln");
		Activity chooser = app.follow();
		assertEquals(DestinationChangeActivity_Dialog.class, chooser.getClass());
		TabletDialogsTest.assertHeader(chooser, "Service"); // the list's title, as on a phone
		return chooser;
	}

	/**
	 * awaitFollow waits until the download has started its first screen; follow is then called
	 * until it returns null, so the screen returned is the last one started. If only one screen is
	 * started, that one is returned.
	 */
	Activity followAll() {
		Activity screen = app.awaitFollow();
		for (Activity next; (next = app.follow()) != null;) {
			screen = next;
		}
		return screen;
	}
}
