/*
 * Walks the "my guide" feature screen by screen under Robolectric, then checks what the app left
 * behind. That means the stored myguide text, the picture and thumbnail files, and what the
 * backend server wrote to its store for mailed and published entries. One test creates an entry
 * through the form. The others start from an entry that myGuideWithAnEntry writes straight into
 * the guide folder; that helper also starts the backend and opens the list. Each user.next() call
 * is taken as the screen the step before it opened, so steps must run in screen order.
 */
package com.pelsabex.mygovistare;

import static com.pelsabex.mygovistare.UserSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.wellatix.android.guide.MyGuideNewActivity;
import com.wellatix.android.guide.PublishActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SetLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

/** My guide: the user's own places, kept in the guide's "myguide" content. */
@RunWith(RobolectricTestRunner.class)
public class MyGuideTest {

	private final UserSteps user = new UserSteps();

	/** The start grid's "my guide" action, with one stored entry. */
	private Activity myGuideWithAnEntry() throws Exception {
		backend.BackendServer.start();
		Activity grid = user.driver.launch();
		// The image= line written below names img_myguide_1, matching this file. The mail test
		// later compares the sent picture with these exact bytes.
		Files.write(new File(guide(), "img_myguide_1.jpg").toPath(), jpeg(720, 540));
		// Records are separated by NEXT=NEXT. The first is the intro with the Mein Guide headline,
		// and the second is the one entry the tests open by its headline.
		write(new File(guide(), "myguide"), "cat=intro\nheadline=Mein Guide\nNEXT=NEXT\nheadline=Lieblingsbank am See\n"
				+ "cat=Mein Guide\nbeschreibung=Schattig.\ncode=1700000000000\nimage=img_myguide_1\nfile=0\nNEXT=NEXT\n");
		shadowOf(grid).clickMenuItem(R.id.action_bar_myguide);
		return user.next();
	}

	/** The backend stand-in's outbox for mails to address, emptied. */
	private static File emptyOutbox(String address) {
		// Each address has its own folder under the server's store. Clearing it makes the later
		// count of exactly one .properties file hold only for this test's mail, and a folder that
		// does not exist yet is returned as is.
		File outbox = new File(backend.BackendServer.STORE, "myguide-send/" + address);
		if (outbox.exists()) {
			for (File old : outbox.listFiles()) {
				old.delete();
			}
		}
		return outbox;
	}

	@Test
	public void aNewEntryWithPictureIsKeptAndShownInMyGuideAndInItsCategory() throws Exception {
		Activity grid = user.driver.launch();
		shadowOf(grid).clickMenuItem(R.id.action_bar_myguide);
		Activity list = user.next();
		// The last row's button opens the empty entry form.
		lastRowButton(list).performClick();
		MyGuideNewActivity entry = (MyGuideNewActivity) user.next();
		// Java evaluates arguments left to right, so the tap runs before user.next() picks up the
		// text screen it opened.
		type(tap(entry, R.id.headline_edit), user.next(), "Lieblingsbank am See");
		type(tap(entry, R.id.description_edit), user.next(), "Schattig, mit Blick auf die Imperia.");
		cameraAndGallery();
		tap(entry, R.id.picture_choose);
		Activity picture = user.next();
		pickPhoto(picture, true);
		back(entry, tap(picture, R.id.picture_save));
		tap(entry, R.id.location_edit);
		SetLocationActivity place = (SetLocationActivity) user.next();
		((MapFragment) place.getFragmentManager().findFragmentById(R.id.mapview))
				.getMapAsync(map -> map.getOnMapClickListener().onMapClick(new LatLng(47.6612, 9.1801)));
		// The click goes straight to the map's own click listener once the map is ready. Idling
		// then lets that callback run on the main looper before the place is confirmed.
		AppDriver.idle(Duration.ofMillis(100));
		place.onConfirmClick(null);
		back(entry, place);
		tap(entry, R.id.save_my_item);
		choose(0); // Sehenswürdigkeiten

		assertTrue(entry.isFinishing());
		String stored = read(new File(guide(), "myguide"));
		// The stored record keeps headline, cat and beschreibung in this order, and cat reads Mein
		// Guide rather than the category chosen above.
		assertTrue(stored, stored.contains("headline=Lieblingsbank am See\ncat=Mein Guide\nbeschreibung=Schattig, mit Blick auf die Imperia."));
		// file=0 follows choose(0); the seeded entry, which also has file=0, is mailed with the
		// category Sehenswürdigkeiten.
		assertTrue(stored, stored.contains("file=0"));
		assertTrue(stored, stored.contains("latitude=47.6612\nlongitude=9.1801"));
		// The image number is generated, so it is read back with a regex: (?s) lets .* cross
		// lines, and $1 keeps img_myguide_ with its digits. Without an image= line the whole text
		// comes back, and the file checks fail.
		String image = stored.replaceAll("(?s).*image=(img_myguide_\\d+).*", "$1");
		assertTrue(new File(guide(), image + ".jpg").exists());
		assertTrue(new File(guide(), "tn_" + image + ".jpg").exists());
		assertTrue(AppDriver.texts(user.driver.start(list.getIntent())).contains("Lieblingsbank am See"));
		Activity sights = user.cell("Sehenswürdigkeiten");
		Activity detail = user.row(sights, "Lieblingsbank am See");
		assertTrue(AppDriver.texts(detail).contains("Schattig, mit Blick auf die Imperia."));
		// Brings the last footer button on screen so all four labels are among the texts read
		// next.
		GuideUser.scrollTo(detail, "Löschen");
		assertTrue(AppDriver.texts(detail).containsAll(java.util.List.of("Bearbeiten", "Senden", "Veröffentlichen", "Löschen")));
	}

	@Test
	public void anEntryIsEditedAndDeletedFromItsDetail() throws Exception {
		Activity detail = user.row(myGuideWithAnEntry(), "Lieblingsbank am See");
		tap(detail, R.id.myguideedit);
		MyGuideNewActivity edit = (MyGuideNewActivity) user.next();
		assertTrue(AppDriver.texts(edit).contains("Lieblingsbank am See"));
		type(tap(edit, R.id.headline_edit), user.next(), "Bank am Seerhein");
		// The save tap runs first, then back returns to the detail, which must show the new
		// headline at once.
		back(detail, tap(edit, R.id.save_my_item));

		assertTrue(AppDriver.texts(detail).contains("Bank am Seerhein"));
		assertTrue(read(new File(guide(), "myguide")).contains("headline=Bank am Seerhein\ncat=Mein Guide"));
		tap(detail, R.id.myguidedelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// Only the edited headline contains Seerhein, so its absence shows the record itself was
		// removed.
		assertFalse(read(new File(guide(), "myguide")).contains("Seerhein"));
	}

	@Test
	public void anEntryIsSentByMailWithItsPicture() throws Exception {
		Activity detail = user.row(myGuideWithAnEntry(), "Lieblingsbank am See");
		File outbox = emptyOutbox("ich@example.org");
		tap(detail, R.id.myguidesend);
		// The first answer is no address, so the error toast is expected before the test answers
		// again with a real one.
		answer("keine Adresse");
		assertEquals(detail.getString(R.string.my_guide_send_email_error), ShadowToast.getTextOfLatestToast());
		answer("ich@example.org");

		assertEquals(detail.getString(R.string.my_guide_send_ok), resultOfUpload());
		// The server keeps each mail as a .properties file, with its picture beside it under the
		// same base name and .jpg.
		File[] sent = outbox.listFiles((dir, name) -> name.endsWith(".properties"));
		assertEquals(1, sent.length);
		Properties mail = new Properties();
		mail.load(new java.io.FileInputStream(sent[0]));
		assertEquals("Lieblingsbank am See", mail.getProperty("headline"));
		assertEquals("Sehenswürdigkeiten", mail.getProperty("category"));
		assertArrayEquals(Files.readAllBytes(new File(guide(), "img_myguide_1.jpg").toPath()),
				Files.readAllBytes(new File(outbox, sent[0].getName().replace(".properties", ".jpg")).toPath()));
	}

	@Test
	public void anEntryWithoutDescriptionIsSentByMailWithItsCategory() throws Exception {
		backend.BackendServer.start();
		Activity grid = user.driver.launch();
		shadowOf(grid).clickMenuItem(R.id.action_bar_myguide);
		Activity list = user.next();
		lastRowButton(list).performClick();
		MyGuideNewActivity entry = (MyGuideNewActivity) user.next();
		type(tap(entry, R.id.headline_edit), user.next(), "Brunnen am Markt");
		tap(entry, R.id.save_my_item);
		choose(0); // Sehenswürdigkeiten
		// Reloading the list picks up the new entry, which has no picture and no description.
		Activity detail = user.row(user.driver.start(list.getIntent()), "Brunnen am Markt");
		File outbox = emptyOutbox("ohne@example.org");
		tap(detail, R.id.myguidesend);
		answer("ohne@example.org");

		assertEquals(detail.getString(R.string.my_guide_send_ok), resultOfUpload());
		File[] sent = outbox.listFiles((dir, name) -> name.endsWith(".properties"));
		assertEquals(1, sent.length);
		Properties mail = new Properties();
		mail.load(new java.io.FileInputStream(sent[0]));
		assertEquals("Brunnen am Markt", mail.getProperty("headline"));
		assertEquals("Sehenswürdigkeiten", mail.getProperty("category"));
	}

	@Test
	public void anEntryIsPublishedOnlyWithAuthorAndAcceptedTerms() throws Exception {
		Activity detail = user.row(myGuideWithAnEntry(), "Lieblingsbank am See");
		tap(detail, R.id.myguidepublish);
		PublishActivity publish = (PublishActivity) user.next();
		// Deleted first so the check after the two refused attempts passes only if nothing has
		// been published in this test.
		File published = new File(backend.BackendServer.STORE, "myguide-publish/4711/published.tlc");
		published.delete();

		// With no author details, the first attempt is refused with the mandatory-field toast.
		tap(publish, R.id.btn_publish);
		assertEquals(publish.getString(R.string.send_email_mandatory_error), ShadowToast.getTextOfLatestToast());
		tap(publish, R.id.author_name_edit);
		answer("Anna Berg");
		tap(publish, R.id.author_mail_edit);
		answer("anna@example.org");
		tap(publish, R.id.btn_publish);
		assertEquals(publish.getString(R.string.agb_not_accepted), ShadowToast.getTextOfLatestToast());
		assertFalse(published.exists());

		// Accepting the terms is the one missing step; after it the upload succeeds.
		tap(publish, R.id.agb_accept);
		tap(publish, R.id.btn_publish);
		assertEquals(publish.getString(R.string.send_myguide_ok), resultOfUpload());
		String entry = read(published);
		assertTrue(entry, entry.contains("headline=Lieblingsbank am See") && entry.contains("author=Anna Berg"));
	}
}
