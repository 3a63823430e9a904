/*
 * Checks two kinds of per-place user data through the UI: a note edited in a separate text screen,
 * and the watchlist. Each test walks from the start grid with GuideUser and uses the footer
 * buttons of a detail screen. It then checks both the screen and the text file the app writes in
 * the guide folder. Opening the same row again afterwards shows the state is read back when a
 * detail is rebuilt, not only held by the screen that changed it.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.GetTextActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.WatchlistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The user's own data on a POI: a personal note and the watchlist. */
@RunWith(RobolectricTestRunner.class)
public class NoteAndWatchlistTest {

	final GuideUser user = new GuideUser();

	@Test
	public void noteWrittenOnAnEventIsStoredAndShownOnItsDetailAgain() throws Exception {
		Activity events = user.row(user.cell(user.launch(), "Service"), "Veranstaltungen");
		Activity event = user.row(events, "Weinfest");
		event.findViewById(R.id.contentdetailfooternotice).performClick();
		Activity editor = user.next();

		assertEquals(GetTextActivity.class, editor.getClass());
		((EditText) editor.findViewById(R.id.edit_text)).setText("Mit Anna, Eingang Münsterplatz");
		editor.findViewById(R.id.confirm_text).performClick();
		assertTrue(editor.isFinishing());
		// Robolectric does not hand an activity's result back by itself. So the editor's result
		// code and intent are passed to the event screen here, as if the editor had returned.
		shadowOf(event).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		TextView note = (TextView) event.findViewById(R.id.menu_screen_detail_notice_text);
		assertEquals(View.VISIBLE, note.getVisibility());
		assertEquals("Mit Anna, Eingang Münsterplatz", note.getText().toString());
		// The stored record pairs code=e2 with the note's text.
		String stored = GuideUser.guideFile("user_notice.tlc");
		assertTrue(stored, stored.contains("code=e2") && stored.contains("beschreibung=Mit Anna, Eingang Münsterplatz"));

		// A freshly opened detail shows the note again, and the editor it opens is prefilled with
		// it.
		event = user.row(events, "Weinfest");
		note = (TextView) event.findViewById(R.id.menu_screen_detail_notice_text);
		assertEquals(View.VISIBLE, note.getVisibility());
		assertEquals("Mit Anna, Eingang Münsterplatz", note.getText().toString());
		event.findViewById(R.id.contentdetailfooternotice).performClick();
		assertEquals("Mit Anna, Eingang Münsterplatz", ((EditText) user.next().findViewById(R.id.edit_text)).getText().toString());
	}

	@Test
	public void addFromTheDetailThenOpenTheWatchlistFromItsActionBar() throws Exception {
		Activity sights = user.cell(user.launch(), "Sehenswürdigkeiten");
		Activity detail = user.row(sights, "Konzil");
		detail.findViewById(R.id.contentdetailfooterwatchlistadd).performClick();

		// Once added, the add button is hidden, and it stays hidden when the detail is opened
		// again.
		assertEquals(View.GONE, detail.findViewById(R.id.contentdetailfooterwatchlistadd).getVisibility());
		assertEquals(detail.getString(R.string.watchlist_adddone), ShadowToast.getTextOfLatestToast());
		assertTrue(GuideUser.guideFile("watchlist.tlc").contains("headline=Konzil"));
		detail = user.row(sights, "Konzil");
		assertEquals("already on the watchlist", View.GONE, detail.findViewById(R.id.contentdetailfooterwatchlistadd).getVisibility());

		shadowOf(detail).clickMenuItem(R.id.menu_watchlist);
		Activity watchlist = user.next();
		assertEquals(WatchlistActivity.class, watchlist.getClass());
		// The delete-entries label comes before the Konzil row and its second line.
		GuideUser.inOrder(watchlist, "Einträge löschen", "Konzil", "Historisches Gebäude");
		assertEquals("Konzil", AppDriver.texts(user.row(watchlist, "Konzil")).get(0));
	}

	@Test
	public void removeOneAndClearSeveralFromTheServiceWatchlistRow() throws Exception {
		Activity grid = user.launch();
		Activity sights = user.cell(grid, "Sehenswürdigkeiten");
		for (String poi : new String[] { "Konstanzer Münster", "Imperia", "Konzil" }) {
			user.row(sights, poi).findViewById(R.id.contentdetailfooterwatchlistadd).performClick();
		}
		Activity watchlist = user.row(user.cell(grid, "Service"), "Merkliste");
		GuideUser.inOrder(watchlist, "Konstanzer Münster", "Imperia", "Konzil");

		ListView list = ((WatchlistActivity) watchlist).getListView();
		// getChildAt counts only views on screen, while headlines gives list positions, so the
		// first visible position is subtracted. For example, Imperia at position 1 with position 0
		// at the top is child 1.
		list.getChildAt(AppDriver.headlines(list).indexOf("Imperia") - list.getFirstVisiblePosition()).showContextMenu();
		GuideUser.choose(watchlist.getString(R.string.watchlist_remove));
		GuideUser.settle(watchlist);
		List<String> texts = AppDriver.texts(watchlist);
		assertFalse(texts.toString(), texts.contains("Imperia"));
		GuideUser.inOrder(watchlist, "Konstanzer Münster", "Konzil");
		assertFalse(GuideUser.guideFile("watchlist.tlc").contains("Imperia"));

		// The bulk delete dialog lists the remaining entries; both are ticked and the choice is
		// confirmed.
		watchlist.findViewById(R.id.del_favs).performClick();
		GuideUser.choose("Konstanzer Münster");
		GuideUser.choose("Konzil");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing every entry closes the watchlist and opens a new screen that shows the
		// empty-watchlist text.
		Activity emptied = user.next();
		assertTrue(watchlist.isFinishing());

		assertTrue(AppDriver.texts(emptied).contains(watchlist.getString(R.string.watchlist_none)));
		assertFalse(GuideUser.guideFile("watchlist.tlc").contains("headline="));
	}
}
