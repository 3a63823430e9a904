/*
 * Drives the guide app under Robolectric through the life of a user's photo of a place: it is
 * added to a comment, kept in the guide's files, and uploaded after login and acceptance of the
 * terms. Each test starts the backend first. It then either creates the photo through the screens
 * with placeWithNewPhoto or writes the guide files directly. Finally it checks the app's files,
 * read back through slideshow, and what the backend stored under its customer-media folder.
 */
package com.pelsabex.mygovistare;

import static com.pelsabex.mygovistare.UserSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wellatix.android.guide.CommentNewActivity;
import com.wellatix.android.guide.PublishCommentActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelCommentDetailActivity;
import com.wellatix.android.guide.gttg.TTG_App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/** Photos of a place: taken, kept with their location and sold to the publisher after login. */
@RunWith(RobolectricTestRunner.class)
public class CustomerMediaTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own steps object;
	 * its driver is also used to restart a screen from its intent.
	 */
	private final UserSteps user = new UserSteps();

	/**
	 * Runs before every test, so each upload below has a freshly started backend to reach.
	 */
	@Before
	public void deviceAndServer() throws Exception {
		backend.BackendServer.start();
	}

	/** The place "Hafenrundgang" (code ..._cm) of the Service list, with a new photo added to it. */
	private Activity placeWithNewPhoto(boolean geotagged) throws Exception {
		// The place is opened from the Service list, and its comment button leads to the comment
		// screen and then to the picture screen.
		Activity place = user.row(user.service(), "Hafenrundgang");
		cameraAndGallery();
		tap(place, R.id.contentdetailheader_comment_btn);
		CommentNewActivity comment = (CommentNewActivity) user.next();
		tap(comment, R.id.picture_choose);
		Activity picture = user.next();
		// With geotagged true the photo is taken with two coordinate triples. Read as degrees,
		// minutes and seconds, 47 + 39/60 + 35.28/3600 gives 47.6598 and 9 + 10/60 + 46.2/3600
		// gives 9.1795, the values the first test expects in the slideshow. Otherwise a photo is
		// picked, and the third test expects it to carry no latitude.
		if (geotagged) {
			takePhoto(picture, "47/1,39/1,3528/100", "9/1,10/1,4620/100");
		} else {
			pickPhoto(picture, true);
		}
		// Saving the picture leads back to the comment screen. The assert then demands exactly one
		// entry in its list, so a picture that was not saved, or was saved twice, fails here.
		back(comment, tap(picture, R.id.picture_save));
		assertEquals(1, ((ViewGroup) comment.findViewById(R.id.listlayout)).getChildCount());
		// Saving the comment returns to the place. The method then hands back a new instance of
		// the place screen, started from the same intent, and callers tap on that instance rather
		// than on the one opened first.
		back(place, tap(comment, R.id.save_my_item));
		return user.driver.start(place.getIntent());
	}

	/**
	 * Finds the slideshow file of the user's photos: the regex takes the value after slideshow= in
	 * user_images, and .tlc is appended. The greedy leading .* picks the last slideshow= in the
	 * file. If there is none, replaceAll leaves the whole text unchanged, and the file read would
	 * not exist.
	 */
	private static String slideshow() throws Exception {
		String entry = read(new File(guide(), "user_images"));
		return read(new File(guide(), entry.replaceAll("(?s).*slideshow=(\\S+).*", "$1") + ".tlc"));
	}

	@Test
	public void aPhotoOfAPlaceKeepsItsLocationAndIsPublishedAfterLoginAndTerms() throws Exception {
		Activity place = placeWithNewPhoto(true);
		// The new photo is filed under the place's reference code.
		assertTrue(read(new File(guide(), "user_images")).contains("refid=svc_hafen_cm"));
		// The slideshow text is the failure message, so a mismatch shows what was written.
		// Latitude and longitude must stand on consecutive lines.
		assertTrue(slideshow(), slideshow().contains("latitude=47.6598\nlongitude=9.1795"));
		// The last image= value in the slideshow names the thumbnail, which carries the tn_ prefix
		// and the .jpg suffix.
		String image = slideshow().replaceAll("(?s).*image=(\\S+).*", "$1");
		assertTrue(new File(guide(), "tn_" + image + ".jpg").exists());

		assertTrue(AppDriver.texts(place).contains("Bilder verkaufen/hinzufügen"));
		tap(place, R.id.contentdetailheader_comment_btn);
		TravelCommentDetailActivity photos = (TravelCommentDetailActivity) user.next();
		ViewGroup row = (ViewGroup) ((ViewGroup) photos.findViewById(R.id.listlayout)).getChildAt(0);
		row.findViewById(R.id.picture_choose).performClick();
		PublishCommentActivity publish = (PublishCommentActivity) user.next();
		// Before login the publish button is gone, so a logged-out user cannot send the photo.
		assertEquals(View.GONE, publish.findViewById(R.id.btn_publish_comment).getVisibility());

		user.logIn(publish);
		// Login stores the user and a token in the comments URL parameter, kept in the app's
		// properties.
		assertTrue(TTG_App.loadProp(publish, TTG_App.PROP_COMMENTS_USER_URL_PARA).startsWith("&user=anna&token="));
		assertEquals(View.VISIBLE, publish.findViewById(R.id.btn_publish_comment).getVisibility());
		tap(publish, R.id.btn_publish_comment);
		// While the terms are not accepted, publishing only shows a toast; the accept tap below is
		// what lets the second try upload.
		assertEquals(publish.getString(R.string.agb_not_accepted), ShadowToast.getTextOfLatestToast());
		tap(publish, R.id.agb_comment_accept);
		tap(publish, R.id.btn_publish_comment);
		assertEquals(publish.getString(R.string.send_myguide_ok), resultOfUpload());
		// Confirms the upload dialog; only after this is the publish screen expected to be
		// finishing.
		press(AlertDialog.BUTTON_POSITIVE);

		assertTrue(publish.isFinishing());
		// The regex takes the last imgbeschreibung= value from the slideshow, and the paths below
		// show the backend files the sold photo under this code.
		String code = slideshow().replaceAll("(?s).*imgbeschreibung=(\\S+).*", "$1");
		// The sent mark is written into the slideshow once the upload has gone through.
		assertTrue(slideshow(), slideshow().contains("vm=Gesendet am: "));
		Properties sold = new Properties();
		// The backend keeps one properties file per sold photo, named by the code, holding the
		// seller, the location and the place code.
		sold.load(new java.io.FileInputStream(new File(backend.BackendServer.STORE, "customer-media/" + code + ".properties")));
		assertEquals("anna", sold.getProperty("user"));
		assertEquals("47.6598", sold.getProperty("geotag_latitude"));
		assertEquals("svc_hafen_cm", sold.getProperty("code"));
		// The original-sized image, with the _org suffix, reaches the backend byte for byte and is
		// stored as code_image_org.jpg.
		assertArrayEquals(Files.readAllBytes(new File(guide(), image + "_org.jpg").toPath()),
				Files.readAllBytes(new File(backend.BackendServer.STORE, "customer-media/" + code + "_" + image + "_org.jpg").toPath()));
	}

	@Test
	public void aPhotoOfAPlaceWithoutDescriptionIsPublishedAfterLogin() throws Exception {
		Activity service = user.service();
		// The photo is written in the three sizes the app keeps: the display image, the thumbnail
		// with tn_ and the original with _org, which is the one uploaded.
		Files.write(new File(guide(), "img_comment_1.jpg").toPath(), jpeg(720, 540));
		Files.write(new File(guide(), "tn_img_comment_1.jpg").toPath(), jpeg(60, 40));
		Files.write(new File(guide(), "img_comment_1_org.jpg").toPath(), jpeg(1600, 1200));
		// user_images holds records, each ended by NEXT=NEXT. An intro record for the Meine Bilder
		// heading comes first. The photo's record follows, naming its place, its code, its
		// slideshow file and its image. Unlike the record in the fourth test, it has no
		// beschreibung line.
		write(new File(guide(), "user_images"), "cat=intro\nheadline=Meine Bilder\nNEXT=NEXT\nheadline=Hafenrundgang\n"
				+ "cat=Meine Bilder\nrefid=svc_hafen_cm\nreffile=service_en\ncode=1700000000001\n"
				+ "slideshow=comment_images_1700000000001\nimage=img_comment_1\nNEXT=NEXT\n");
		// The slideshow record has a location, so the photo may be offered for sale.
		write(new File(guide(), "comment_images_1700000000001.tlc"), "latitude=47.66\nlongitude=9.18\nimage=img_comment_1\nNEXT=NEXT\n");
		// The photo is reached through the Meine Bilder row of the Service list, not through the
		// place's own screen.
		Activity place = user.row(user.row(service, "Meine Bilder"), "Hafenrundgang");
		tap(place, R.id.contentdetailheader_comment_btn);
		Activity photos = user.next();
		((ViewGroup) photos.findViewById(R.id.listlayout)).getChildAt(0).findViewById(R.id.picture_choose).performClick();
		PublishCommentActivity publish = (PublishCommentActivity) user.next();
		user.logIn(publish);
		tap(publish, R.id.agb_comment_accept);
		tap(publish, R.id.btn_publish_comment);

		assertEquals(publish.getString(R.string.send_myguide_ok), resultOfUpload());
		press(AlertDialog.BUTTON_POSITIVE);
		String code = slideshow().replaceAll("(?s).*imgbeschreibung=(\\S+).*", "$1");
		Properties sold = new Properties();
		sold.load(new java.io.FileInputStream(new File(backend.BackendServer.STORE, "customer-media/" + code + ".properties")));
		assertEquals("anna", sold.getProperty("user"));
		// The image's base name, without size prefix or suffix, is sent as the file name.
		assertEquals("img_comment_1", sold.getProperty("filename"));
	}

	@Test
	public void aPhotoWithoutLocationIsNotOfferedForSale() throws Exception {
		Activity place = placeWithNewPhoto(false);
		// A picked photo leaves no latitude line in its slideshow.
		assertFalse(slideshow(), slideshow().contains("latitude"));
		tap(place, R.id.contentdetailheader_comment_btn);
		Activity photos = user.next();
		// Sending from the list when no photo has a location only shows a toast.
		tap(photos, R.id.myguidesend);
		assertEquals("Keine gültigen Daten vorhanden!", ShadowToast.getTextOfLatestToast());
		((ViewGroup) ((ViewGroup) photos.findViewById(R.id.listlayout)).getChildAt(0)).findViewById(R.id.picture_choose).performClick();
		// Tapping the photo itself also only toasts, and follow returning null proves that no
		// publish screen was started.
		assertEquals("keine Geodaten", ShadowToast.getTextOfLatestToast());
		assertEquals(null, user.driver.follow());
	}

	@Test
	public void aSellerEntersContactAndPaymentDataAndPublishesSeveralPhotosFromMyImages() throws Exception {
		Activity service = user.service();
		for (int i = 1; i <= 2; i++) {
			// Two photos, i = 1 and 2, each written in the three sizes the app keeps.
			Files.write(new File(guide(), "img_comment_" + i + ".jpg").toPath(), jpeg(720, 540));
			Files.write(new File(guide(), "tn_img_comment_" + i + ".jpg").toPath(), jpeg(60, 40));
			Files.write(new File(guide(), "img_comment_" + i + "_org.jpg").toPath(), jpeg(1600, 1200));
		}
		write(new File(guide(), "user_images"), "cat=intro\nheadline=Meine Bilder\nNEXT=NEXT\nheadline=Hafenrundgang\n"
				+ "cat=Meine Bilder\nbeschreibung=Am Hafen.\nrefid=svc_hafen_cm\nreffile=service_en\ncode=1700000000001\n"
				+ "slideshow=comment_images_1700000000001\nimage=img_comment_1\nNEXT=NEXT\n");
		// One slideshow with two records, each with its own location and image, so both photos
		// qualify for sale.
		write(new File(guide(), "comment_images_1700000000001.tlc"), "latitude=47.66\nlongitude=9.18\nimage=img_comment_1\n"
				+ "NEXT=NEXT\nlatitude=47.661\nlongitude=9.181\nimage=img_comment_2\nNEXT=NEXT\n");
		Activity myImages = user.row(service, "Meine Bilder");
		assertTrue(AppDriver.texts(myImages).contains("Hafenrundgang"));
		// The last row of Meine Bilder carries a button, visible here because photos exist, and it
		// opens the list of all photos.
		assertEquals(View.VISIBLE, lastRowButton(myImages).getVisibility());
		lastRowButton(myImages).performClick();
		Activity all = user.next();
		ViewGroup rows = (ViewGroup) all.findViewById(R.id.listlayout);
		// There is one row per slideshow record, and both checkboxes are ticked so that a single
		// send covers both photos.
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.checkBox).performClick();
		rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		tap(all, R.id.myguidesend);
		PublishCommentActivity publish = (PublishCommentActivity) user.next();
		user.logIn(publish);

		// The contact data entered here prefill the payment screen: the owner field joins first
		// and last name with a single space.
		tapText(publish, "Meine Kontaktdaten");
		Activity contact = user.next();
		((EditText) contact.findViewById(R.id.author_comment_firstname_editText)).setText("Anna");
		((EditText) contact.findViewById(R.id.author_comment_lastname_editText)).setText("Berg");
		((EditText) contact.findViewById(R.id.author_comment_email_editText)).setText("anna@example.org");
		tapText(contact, "OK");
		tapText(publish, "Meine Zahlungsdaten");
		Activity payment = user.next();
		tap(payment, R.id.radio_iban);
		assertEquals("Anna Berg", ((EditText) payment.findViewById(R.id.author_comment_paymentowner_editText)).getText().toString());
		((EditText) payment.findViewById(R.id.author_comment_iban_editText)).setText("DE02120300000000202051");
		tapText(payment, "OK");
		// Confirming with OK closes both data screens and stores the entries in the publish
		// screen's shared preferences under author_comment_ keys.
		assertTrue(contact.isFinishing() && payment.isFinishing());
		android.content.SharedPreferences seller = publish.getSharedPreferences("publishCommentSharedPreferences", Context.MODE_PRIVATE);
		assertEquals("anna@example.org", seller.getString("author_comment_email", null));
		assertEquals("DE02120300000000202051", seller.getString("author_comment_iban", null));

		tap(publish, R.id.agb_comment_accept);
		tap(publish, R.id.btn_publish_comment);
		// One success dialog appears per photo, and each is confirmed before the next upload
		// result is read.
		for (int i = 1; i <= 2; i++) {
			assertEquals(publish.getString(R.string.send_myguide_ok), resultOfUpload());
			press(AlertDialog.BUTTON_POSITIVE);
		}
		assertTrue(publish.isFinishing());
		String sold = read(new File(guide(), "comment_images_1700000000001.tlc"));
		// Counts the sent marks by splitting on them: n marks give n + 1 pieces as long as text
		// follows the last mark, so 2 means both slideshow records were marked.
		assertEquals(sold, 2, sold.split("vm=Gesendet am").length - 1);
	}

	/**
	 * Clicks the first touchable TextView whose text matches exactly, in the order getTouchables
	 * returns them. It then runs the main looper for 200 ms so the click's effects arrive. When
	 * nothing matches, the error lists the screen's texts.
	 */
	private static void tapText(Activity screen, String text) {
		for (View candidate : screen.getWindow().getDecorView().getTouchables()) {
			if (candidate instanceof android.widget.TextView && text.equals(((android.widget.TextView) candidate).getText().toString())) {
				candidate.performClick();
				AppDriver.idle(java.time.Duration.ofMillis(200));
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + AppDriver.texts(screen));
	}
}
