/*
 * Checks that a tablet opens dialog activities where a phone opens full screens. Feedback,
 * recommend and weather are each opened by tapping a row in the Service split view. Feedback and
 * recommend are filled in through their text-input dialogs and sent to the backend started before
 * each test, and the stored files are then checked. The helpers chain AppDriver, which follows
 * each activity that was started, with Robolectric's record of the latest AlertDialog. Each helper
 * relies on that dialog being the one the last tap opened.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.Feedback_Dialog;
import com.wellatix.android.guide.dialogs.Recommend_Dialog;
import com.wellatix.android.guide.dialogs.WetterActivity_Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The dialog variants a tablet opens instead of the phone's screens; each does its phone twin's job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletTest.TABLET)
public class TabletDialogsTest {

	final AppDriver app = new AppDriver();
	/**
	 * Each run's messages and addresses carry this timestamp, so stored() finds this run's file
	 * among those that earlier runs left in the backend store.
	 */
	final String unique = String.valueOf(System.nanoTime());

	@Before
	public void startBackend() throws Exception {
		// Both tests send to, or read from, this backend, so it must be running before any screen
		// is opened.
		backend.BackendServer.start();
	}

	@Test
	public void feedbackAndRecommendOpenAsDialogsFromTheServiceSplitViewAndSend() throws Exception {
		// Opens the split view at grid position 6, which the test name calls the Service split
		// view; its list holds the "Feedback", "App empfehlen" and "Wetter" rows.
		FragmentActivity service = TabletTest.open(app, app.launch(), 6);

		Activity feedback = open(service, "Feedback");
		assertEquals(Feedback_Dialog.class, feedback.getClass());
		assertHeader(feedback, feedback.getString(R.string.feedback));
		answer(feedback, R.id.mailfrom_edit, "carla.gast@example.org");
		feedback.findViewById(R.id.message_edit).performClick();
		Activity editor = app.follow();
		((EditText) editor.findViewById(R.id.edit_text)).setText("Vom Tablet " + unique);
		editor.findViewById(R.id.confirm_text).performClick();
		// Robolectric does not hand a finished activity's result back to the caller by itself, so
		// the editor's result intent is passed to the feedback dialog here, before it is sent.
		shadowOf(feedback).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		send(feedback, R.id.send);
		// The file is located by the unique message text and must also hold the sender line, so
		// both fields are shown to reach the backend.
		assertTrue(stored("feedback", "msg=Vom Tablet " + unique).contains("mailfrom=carla.gast@example.org\n"));

		Activity recommend = open(service, "App empfehlen");
		assertEquals(Recommend_Dialog.class, recommend.getClass());
		assertHeader(recommend, recommend.getString(R.string.recommend));
		answer(recommend, R.id.mailfrom_edit, "carla.gast@example.org");
		answer(recommend, R.id.mailto_edit, "dora" + unique + "@example.org");
		send(recommend, R.id.send);
		assertTrue(stored("recommend", "mailto=dora" + unique + "@example.org\n").contains("mailfrom=carla.gast@example.org\n"));
	}

	@Test
	public void weatherShownInADialogListsTheForecast() throws Exception {
		Activity weather = open(TabletTest.open(app, app.launch(), 6), "Wetter");

		assertEquals(WetterActivity_Dialog.class, weather.getClass());
		assertHeader(weather, "Wetter");
		AppDriver.await(() -> AppDriver.texts(weather).contains("Sunny and dry"));
		assertTrue(AppDriver.texts(weather).contains("Max. 12°C"));
	}

	// ---- helpers

	/** Taps the row of the split view's list and follows to the screen it opens. */
	Activity open(FragmentActivity list, String row) {
		TabletTest.tap(list, row);
		return app.follow();
	}

	/** A dialog variant shows its header with the title, and no footer. */
	static void assertHeader(Activity dialog, String title) {
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.header).getVisibility());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// On these dialogs findViewById returns null for the footer, so its layout has no footer
		// at all, not merely a hidden one.
		assertEquals(null, dialog.findViewById(R.id.footer_text));
	}

	/** Taps the button that asks for a text and answers its dialog. */
	static void answer(Activity activity, int button, String text) {
		activity.findViewById(button).performClick();
		// The button's click has just shown this dialog, so the latest AlertDialog is the text
		// prompt it opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the confirmed input settle on the main looper before the caller taps the next
		// button.
		AppDriver.idle(Duration.ofMillis(100));
	}

	/** Taps send and waits for the confirmation. */
	static void send(Activity activity, int button) {
		// The dialog shown before sending is remembered so the wait below only ends once a new
		// dialog appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(button).performClick();
		// Sending first shows a ProgressDialog, itself an AlertDialog, so the wait also skips it
		// and stops at the result dialog.
		AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(activity.getString(R.string.send_email_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The text the backend stand-in stored under the topic that contains the given text. */
	static String stored(String topic, String text) throws Exception {
		// Each topic has its own folder in the backend store, and every message is a file inside
		// it.
		for (File file : new File(backend.BackendServer.STORE, topic).listFiles()) {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Only .txt files count, and the first one holding the text is returned; the unique
			// text keeps that match unambiguous whatever order listFiles gives.
			if (file.getName().endsWith(".txt") && content.contains(text)) {
				return content;
			}
		}
		throw new AssertionError("nothing stored with " + text);
	}
}
