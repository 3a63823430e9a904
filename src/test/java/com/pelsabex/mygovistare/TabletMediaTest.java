/*
 * Checks My guide, place photos and photo sales on a tablet. Lists sit in split views beside a
 * detail fragment, and editing opens as dialog activities. Each test writes the guide's user files
 * straight into the guide folder in their record format (key=value lines, with a NEXT=NEXT line
 * ending each record) and then walks the screens with UserSteps and its AppDriver. The tests then
 * check what the app wrote back to those files, or that the publish screens appear. The backend is
 * started before each test for the login and the uploads.
 */
package com.pelsabex.mygovistare;

import static com.pelsabex.mygovistare.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.wellatix.android.guide.CommentNewActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.CommentPictureEditDialog;
import com.wellatix.android.guide.dialogs.GetTextDialogActivity;
import com.wellatix.android.guide.dialogs.MyGuideNewActivity_Dialog;
import com.wellatix.android.guide.dialogs.PublishAllCommentsDetailDialogActivity;
import com.wellatix.android.guide.dialogs.PublishCommentContactDataDialogActivity;
import com.wellatix.android.guide.dialogs.PublishCommentPaymentDataDialogActivity;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
import com.wellatix.android.guide.dialogs.WebActivityLightDialog;
import com.wellatix.android.guide.fragments.CommentNewDialogActivity;
import com.wellatix.android.guide.fragments.MyGuideListFragmentActivity;
import com.wellatix.android.guide.fragments.PublishCommentDialogActivity;
import com.wellatix.android.guide.fragments.TravelCommentDetailDialogTablet;
import com.wellatix.android.guide.fragments.TravelMenuDetailFragment;
import com.wellatix.android.guide.fragments.UserImageFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** My guide, photos of a place and their sale on a tablet: split views and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletTest.TABLET)
public class TabletMediaTest {

	/**
	 * Wraps an AppDriver as user.driver; next() returns the activity started by the last action.
	 */
	final UserSteps user = new UserSteps();

	@Before
	public void server() throws Exception {
		backend.BackendServer.start();
	}

	@Test
	public void myGuideListsItsEntriesBesideTheDetailAndANewOneIsWrittenInTheDialogs() throws Exception {
		Activity grid = user.driver.launch();
		// The first record is the list's intro, and the second is the entry tapped below. The file
		// is written after launch so the guide folder already exists.
		write(new File(guide(), "myguide"), "cat=intro\nheadline=Mein Guide\nNEXT=NEXT\nheadline=Lieblingsbank am See\n"
				+ "cat=Mein Guide\nbeschreibung=Schattig.\ncode=1700000000000\nfile=0\nNEXT=NEXT\n");
		shadowOf(grid).clickMenuItem(R.id.action_bar_myguide);
		FragmentActivity myGuide = (FragmentActivity) user.driver.follow();

		assertEquals(MyGuideListFragmentActivity.class, myGuide.getClass());
		TabletTest.tap(myGuide, "Lieblingsbank am See");
		// Tapping a row replaces the split view's detail pane with a TravelMenuDetailFragment that
		// shows the entry's description.
		assertTrue(TabletTest.detail(myGuide) instanceof TravelMenuDetailFragment);
		assertTrue(TabletTest.texts(TabletTest.detail(myGuide)).contains("Schattig."));
		TabletTest.detail(myGuide).getView().findViewById(R.id.myguideedit).performClick();
		Activity edit = user.next();
		assertEquals(MyGuideNewActivity_Dialog.class, edit.getClass());
		assertTrue(AppDriver.texts(edit).contains("Lieblingsbank am See"));

		// The list's last row is not an entry but holds the new-entry button.
		lastRowButton(TabletTest.list(myGuide)).performClick();
		Activity entry = user.next();
		assertEquals(MyGuideNewActivity_Dialog.class, entry.getClass());
		TabletDialogsTest.assertHeader(entry, entry.getString(R.string.new_my_guide));
		tap(entry, R.id.headline_edit);
		Activity text = user.next();
		assertEquals(GetTextDialogActivity.class, text.getClass());
		// The headline is entered in the text dialog and handed back to the entry dialog.
		type(entry, text, "Bank am Hafen");
		tap(entry, R.id.save_my_item);
		choose(0);
		assertTrue(entry.isFinishing());
		// A saved entry is appended with its headline line before its category line.
		assertTrue(read(new File(guide(), "myguide")).contains("headline=Bank am Hafen\ncat=Mein Guide"));
		// Restarting the list from its own intent makes it read the file again, so both the new
		// and the old entry must be listed.
		FragmentActivity again = (FragmentActivity) user.driver.start(myGuide.getIntent());
		AppDriver.await(() -> TabletTest.rows(again).contains("Bank am Hafen"));
		assertTrue(TabletTest.rows(again).contains("Lieblingsbank am See"));
	}

	@Test
	public void aPhotoOfAPlaceIsAddedEditedAndOfferedInTheDialogsAfterLogin() throws Exception {
		FragmentActivity service = TabletTest.open(user.driver, user.driver.launch(), 6);
		TabletTest.tap(service, "Hafenrundgang");
		Activity place = user.next();
		assertEquals(TravelDetail_Dialog.class, place.getClass());
		cameraAndGallery();
		tap(place, R.id.contentdetailheader_comment_btn);
		CommentNewActivity comment = (CommentNewActivity) user.next();
		tap(comment, R.id.picture_choose);
		Activity picture = user.next();
		assertEquals(CommentPictureEditDialog.class, picture.getClass());
		takePhoto(picture, "47/1,39/1,3528/100", "9/1,10/1,4620/100");
		back(comment, tap(picture, R.id.picture_save));
		back(place, tap(comment, R.id.save_my_item));
		// The photo's record is filed in user_images under the place's refid, which links it back
		// to "Hafenrundgang".
		assertTrue(read(new File(guide(), "user_images")).contains("refid=svc_hafen_cm"));

		// Reopened once a photo exists, the place's comment button leads to its photos dialog
		// rather than to a new comment.
		place = user.driver.start(place.getIntent());
		tap(place, R.id.contentdetailheader_comment_btn);
		Activity photos = user.next();
		assertEquals(TravelCommentDetailDialogTablet.class, photos.getClass());
		TabletDialogsTest.assertHeader(photos, "Hafenrundgang");
		tap(photos, R.id.myguideedit);
		Activity edit = user.next();
		assertEquals(CommentNewDialogActivity.class, edit.getClass());
		// The edit dialog lists one row because exactly one photo was saved for this place.
		assertEquals(1, ((ViewGroup) edit.findViewById(R.id.listlayout)).getChildCount());

		((ViewGroup) ((ViewGroup) photos.findViewById(R.id.listlayout)).getChildAt(0)).findViewById(R.id.picture_choose).performClick();
		Activity publish = user.next();
		assertEquals(PublishCommentDialogActivity.class, publish.getClass());
		assertEquals(View.VISIBLE, publish.findViewById(R.id.header).getVisibility());
		user.logIn(publish);
		// Login runs in the web dialog, the last activity started; the publish button is visible
		// only once login is complete.
		assertEquals(WebActivityLightDialog.class, user.driver.started.get(user.driver.started.size() - 1).getClass());
		assertEquals(View.VISIBLE, publish.findViewById(R.id.btn_publish_comment).getVisibility());
	}

	@Test
	public void myImagesOpenThePhotosOfTheirPlaceFromTheDetailPane() throws Exception {
		Activity grid = user.driver.launch();
		write(new File(guide(), "user_images"), "cat=intro\nheadline=Meine Bilder\nNEXT=NEXT\nheadline=Hafenrundgang\n"
				+ "cat=Meine Bilder\nrefid=svc_hafen_cm\nreffile=service_en\ncode=1700000000001\nNEXT=NEXT\n");
		TabletTest.tap(TabletTest.open(user.driver, grid, 6), "Meine Bilder");
		FragmentActivity myImages = (FragmentActivity) user.next();
		// The list fills asynchronously, so the row is awaited before it is tapped.
		AppDriver.await(() -> TabletTest.rows(myImages).contains("Hafenrundgang"));
		TabletTest.tap(myImages, "Hafenrundgang");

		View photosButton = TabletTest.detail(myImages).getView().findViewById(R.id.contentdetailheader_comment_btn);
		assertEquals(View.VISIBLE, photosButton.getVisibility());
		photosButton.performClick();
		Activity photos = user.next();
		assertEquals(TravelCommentDetailDialogTablet.class, photos.getClass());
		TabletDialogsTest.assertHeader(photos, "Hafenrundgang");
	}

	@Test
	public void myImagesAreSoldTogetherWithTheSellersDataFromTheDialogs() throws Exception {
		Activity grid = user.driver.launch();
		// Each of the two photos exists as a 720×540 display image and a 1600×1200 "_org" image,
		// so both sizes are on disk for the sale.
		for (int i = 1; i <= 2; i++) {
			Files.write(new File(guide(), "img_comment_" + i + ".jpg").toPath(), jpeg(720, 540));
			Files.write(new File(guide(), "img_comment_" + i + "_org.jpg").toPath(), jpeg(1600, 1200));
		}
		write(new File(guide(), "user_images"), "cat=intro\nheadline=Meine Bilder\nNEXT=NEXT\nheadline=Hafenrundgang\n"
				+ "cat=Meine Bilder\nbeschreibung=Am Hafen.\nrefid=svc_hafen_cm\nreffile=service_en\ncode=1700000000001\n"
				+ "slideshow=comment_images_1700000000001\nimage=img_comment_1\nNEXT=NEXT\n");
		// The place's slideshow file holds one record per photo with its position; these records
		// get the "sent" marks checked at the end.
		write(new File(guide(), "comment_images_1700000000001.tlc"), "latitude=47.66\nlongitude=9.18\nimage=img_comment_1\n"
				+ "NEXT=NEXT\nlatitude=47.661\nlongitude=9.181\nimage=img_comment_2\nNEXT=NEXT\n");
		TabletTest.tap(TabletTest.open(user.driver, grid, 6), "Meine Bilder");
		FragmentActivity myImages = (FragmentActivity) user.next();

		assertEquals(UserImageFragmentActivity.class, myImages.getClass());
		AppDriver.await(() -> TabletTest.rows(myImages).contains("Hafenrundgang"));
		// In My images the last row's button publishes all photos at once.
		lastRowButton(TabletTest.list(myImages)).performClick();
		Activity all = user.next();
		assertEquals(PublishAllCommentsDetailDialogActivity.class, all.getClass());
		assertEquals(View.VISIBLE, all.findViewById(R.id.header).getVisibility());
		ViewGroup rows = (ViewGroup) all.findViewById(R.id.listlayout);
		// Ticking both rows puts the two photos into one publish run.
		rows.getChildAt(0).findViewById(R.id.checkBox).performClick();
		rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		tap(all, R.id.myguidesend);
		Activity publish = user.next();
		assertEquals(PublishCommentDialogActivity.class, publish.getClass());
		user.logIn(publish);

		OfflineMapsTest.clickText(publish, publish.getString(R.string.label_seller_contact));
		Activity contact = user.next();
		assertEquals(PublishCommentContactDataDialogActivity.class, contact.getClass());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.header).getVisibility());
		((EditText) contact.findViewById(R.id.author_comment_firstname_editText)).setText("Carla");
		((EditText) contact.findViewById(R.id.author_comment_lastname_editText)).setText("Stein");
		((EditText) contact.findViewById(R.id.author_comment_email_editText)).setText("carla@example.org");
		OfflineMapsTest.clickText(contact, "OK");
		OfflineMapsTest.clickText(publish, publish.getString(R.string.label_seller_payment));
		Activity payment = user.next();
		assertEquals(PublishCommentPaymentDataDialogActivity.class, payment.getClass());
		tap(payment, R.id.radio_iban);
		// The account owner is filled in from the contact's first and last name entered before,
		// "Carla" + "Stein".
		assertEquals("Carla Stein", ((EditText) payment.findViewById(R.id.author_comment_paymentowner_editText)).getText().toString());
		((EditText) payment.findViewById(R.id.author_comment_iban_editText)).setText("DE02120300000000202051");
		OfflineMapsTest.clickText(payment, "OK");
		// Each data dialog closes itself on OK, back to the publish screen.
		assertTrue(contact.isFinishing() && payment.isFinishing());

		tap(publish, R.id.agb_comment_accept);
		tap(publish, R.id.btn_publish_comment);
		// Each photo is uploaded separately, so two confirmations appear, and each is closed
		// before the next is read.
		for (int i = 1; i <= 2; i++) {
			assertEquals(publish.getString(R.string.send_myguide_ok), resultOfUpload());
			press(AlertDialog.BUTTON_POSITIVE);
		}
		String sold = read(new File(guide(), "comment_images_1700000000001.tlc"));
		// Counts the sent marks: with two marks, split gives three pieces, 3 − 1 = 2, one per
		// photo in the slideshow file.
		assertEquals(sold, 2, sold.split("vm=Gesendet am").length - 1);
	}

	/** The button in the last row of a list fragment (new entry, publish all). */
	static View lastRowButton(android.support.v4.app.Fragment list) {
		ListView rows = ((ListFragment) list).getListView();
		return rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.new_my_guide);
	}
}
