/*
 * Robolectric tests of the guide's service screens, which talk to a backend server started before
 * each test, and of the images fetched for lists and details. Each test opens its screen from the
 * grid, usually through the Service list, fills dialogs or fields and sends. Results are checked
 * both in the UI and in the files the backend writes under its store directory, found there by a
 * per-test unique text. Weather tests also read the file the app writes into its own files
 * directory. Asynchronous steps are awaited with waitFor, which fails the test on timeout.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The service jobs (feedback, recommend, newsletter, weather) and the image downloads, each
 * driven from the screen the user comes from, against the backend stand-in. Native graphics, so
 * that a missing image file decodes to nothing and photos are real JPEGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceJobsTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver();
	/**
	 * A nanosecond time string mixed into the sent text and addresses, so stored() and the
	 * newsletter file name match this test's submission rather than an earlier one.
	 */
	private final String unique = String.valueOf(System.nanoTime());

	@Before
	public void startBackend() throws Exception {
		// Runs before every test, so the backend is up before any screen sends.
		backend.BackendServer.start();
	}

	@Test
	public void feedbackWithMessageAndPhotoIsStoredAndConfirmed() throws Exception {
		Activity feedback = openService("Feedback");
		// The address goes in through the dialog behind the mailfrom button.
		enterInDialog(feedback, R.id.mailfrom_edit, "anna.gast@example.org");

		feedback.findViewById(R.id.message_edit).performClick();
		// The message button opens a text editor screen.
		Activity editor = app.follow();
		((EditText) editor.findViewById(R.id.edit_text)).setText("Schöne App " + unique);
		editor.findViewById(R.id.confirm_text).performClick();
		// The editor's result is delivered to the feedback screen by hand through receiveResult.
		shadowOf(feedback).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		// A gallery activity with an ACTION_PICK filter for content data is registered so the
		// picture button's intent resolves; the started intent is then taken off the queue.
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.PickActivity");
		IntentFilter picks = new IntentFilter(Intent.ACTION_PICK);
		picks.addCategory(Intent.CATEGORY_DEFAULT);
		picks.addDataScheme("content");
		shadowOf(feedback.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(feedback.getPackageManager()).addIntentFilterForActivity(gallery, picks);
		feedback.findViewById(R.id.picture_choose).performClick();
		Intent pick = shadowOf(AppDriver.application()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(backend.BackendServer.DATA, "images/content/mygovistare/all/konzil.jpg");
		// The pick is answered with a file Uri of a photo from the backend's data directory; the
		// image view must then become visible.
		shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.contentdetailimagemyguide).getVisibility());

		assertTrue(AppDriver.texts(feedback).contains("anna.gast@example.org"));
		assertTrue(AppDriver.texts(feedback).contains("Schöne App " + unique));
		send(feedback, R.id.send, R.string.send_email_ok);

		// The stored .txt file is found by the unique message. The photo is the .jpg of the same
		// base name, checked by its first two bytes.
		File stored = stored("feedback", "msg=Schöne App " + unique);
		String text = read(stored);
		assertTrue(text, text.contains("mailfrom=anna.gast@example.org\n"));
		assertTrue(text, text.contains("contentcode=4711\n"));
		byte[] jpeg = Files.readAllBytes(new File(stored.getParent(), stored.getName().replace(".txt", ".jpg")).toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void feedbackRejectsABadAddressWithTheCodesError() throws Exception {
		Activity feedback = openService("Feedback");
		// The screen must reject this address: it shows an error toast and a new dialog prefilled
		// with it, and leaves the address text hidden.
		AlertDialog dialog = enterInDialog(feedback, R.id.mailfrom_edit, "anna.gast@example");

		assertEquals(feedback.getString(R.string.my_guide_send_email_error), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the dialog asks again", again != dialog && again.isShowing());
		assertEquals("anna.gast@example", input(again).getText().toString());
		assertEquals(View.GONE, feedback.findViewById(R.id.mailfrom_text).getVisibility());
	}

	@Test
	public void recommendationIsStoredAndConfirmed() throws Exception {
		Activity recommend = openService("App empfehlen");
		// Sender first, then recipient; the recipient's unique part is what locates the stored
		// file.
		enterInDialog(recommend, R.id.mailfrom_edit, "anna.gast@example.org");
		enterInDialog(recommend, R.id.mailto_edit, "bert" + unique + "@example.org");

		send(recommend, R.id.send, R.string.send_email_ok);

		String text = read(stored("recommend", "mailto=bert" + unique + "@example.org\n"));
		assertTrue(text, text.contains("mailfrom=anna.gast@example.org\n"));
		// With no message typed, the default recommendation text is sent.
		assertTrue(text, text.contains("msg=" + recommend.getString(R.string.message_recommend_default)));
		assertTrue(text, text.contains("contentcode=mygovistare\n"));
	}

	@Test
	public void newsletterSignUpIsStoredAndConfirmed() throws Exception {
		Activity newsletter = openService("Newsletter");
		((EditText) newsletter.findViewById(R.id.nl_name_value)).setText("Anna Gast");
		((EditText) newsletter.findViewById(R.id.nl_email_value)).setText("anna" + unique + "@example.org");

		send(newsletter, R.id.nl_send, R.string.send_email_ok);

		// The newsletter store names its file after the address.
		String text = read(new File(backend.BackendServer.STORE, "newsletter/anna" + unique + "@example.org.txt"));
		assertTrue(text, text.contains("empfaenger=Anna Gast\n"));
		assertTrue(text, text.contains("contentcode=4711\n"));
	}

	@Test
	public void weatherForTheGuidesCityIsFetchedWrittenAndListed() throws Exception {
		final Activity weather = openService("Wetter");
		// Waits until the forecast text shows up.
		waitFor(() -> AppDriver.texts(weather).contains("Sunny and dry"));

		// Today's date line: the English day name, then day and month without leading zeros, for
		// example "Monday, 5.3." on 5 March.
		String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		assertTrue(AppDriver.texts(weather).toString(), AppDriver.texts(weather).contains(today + ", "
				+ LocalDate.now().getDayOfMonth() + "." + LocalDate.now().getMonthValue() + "."));
		assertTrue(AppDriver.texts(weather).contains("Max. 12°C"));
		assertTrue(AppDriver.texts(weather).contains("Min. 4°C"));
		View row = row(weather, "Sunny and dry");
		Drawable icon = ((ImageView) row.findViewById(R.id.menu_screen_wetter_icon)).getDrawable();
		// An equal constant state means the icon was loaded from that drawable.
		assertEquals(weather.getDrawable(R.drawable.w_sonne).getConstantState(), icon.getConstantState());
		// The fetched weather is also written as a .tlc file into the guide's folder, starting
		// with today's record.
		String file = read(new File(weather.getFilesDir(), "mygovistare/de78462.tlc"));
		assertTrue(file, file.startsWith("\nheadline=sonne\ncat=" + today));
		assertTrue(file, file.contains("\nbeschreibung=Scattered showers in the afternoon\n"));
	}

	@Test
	public void weatherOfAGuideLoadedWithItsHotelIsThatOfItsCity() throws Exception {
		// Enters the hotel code through the destination-change screen, confirms the dialog and
		// waits for the new guide to load.
		openService("Reiseziel wechseln").findViewById(R.id.destinationchange_code).performClick();
		Activity input = app.follow();
		((EditText) input.findViewById(R.id.payload_text)).setText("SEEHOTEL");
		input.findViewById(R.id.save_my_item).performClick();
		GuidesTest.waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.awaitFollow();

		final Activity weather = openService("Wetter");
		waitFor(() -> AppDriver.texts(weather).contains("Haze over the lake, sun later"));
		assertTrue(AppDriver.texts(weather).contains("Max. 11°C"));
	}

	@Test
	public void weatherForAnUnknownCityLeadsBackToTheStartWithTheNotice() throws Exception {
		app.launch();
		File lage = new File(AppDriver.application().getFilesDir(), "mygovistare/lage.tlc");
		// Replaces the guide's location file with a record whose city code the backend does not
		// know.
		Files.write(lage.toPath(), "headline=Nirgendwo\ncode=XX00000\nNEXT=NEXT\n".getBytes(StandardCharsets.UTF_8));

		Activity weather = openService("Wetter");
		// Waits until the weather screen starts another activity.
		waitFor(() -> shadowOf(AppDriver.application()).peekNextStartedActivity() != null);
		Activity start = app.follow();

		assertEquals(StartActivityGrid.class, start.getClass());
		assertEquals(weather.getString(R.string.internet_problem), start.getIntent().getStringExtra("Internet"));
		// No weather file may be written for the failing code.
		assertFalse(new File(weather.getFilesDir(), "mygovistare/xx00000.tlc").exists());
	}

	@Test
	public void aPlanWithoutImageFallsToAnEmptyDetail() throws Exception {
		app.launch();
		File service = new File(AppDriver.application().getFilesDir(), "mygovistare/service.tlc");
		// Appends a plan record without an image to the service list file.
		Files.write(service.toPath(), "\nheadline=Plan ohne Bild\nscreentype=menu_screen_plan\nNEXT=NEXT".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		Activity detail = openService("Plan ohne Bild");

		assertEquals(TravelDetailActivity.class, detail.getClass());
		// The list holds only its header and footer.
		assertEquals("its header and footer", 2, ((ListView) detail.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void missingThumbnailAndDetailImageAreDownloadedShownAndKept() throws Exception {
		final Activity sights = openList("Sehenswürdigkeiten");
		final File guide = new File(sights.getFilesDir(), "mygovistare");
		// Waits for the Konzil thumbnail to reach 60 px width, then checks it was saved in the
		// guide folder.
		waitFor(() -> bitmapWidth(row(sights, "Konzil").findViewById(R.id.menu_screen_2_icon)) == 60);
		assertTrue(new File(guide, "tn_konzil.jpg").isFile());

		click(sights, "Konzil");
		final Activity detail = app.follow();
		// The detail image must arrive at 320×200 and be saved too.
		waitFor(() -> bitmapWidth(detail.findViewById(R.id.contentdetailimage)) == 320);
		assertEquals(200, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.contentdetailimage)).getDrawable()).getBitmap().getHeight());
		assertTrue(new File(guide, "konzil.jpg").isFile());
	}

	// --- helpers

	private Activity openService(String row) throws Exception {
		// Opens the Service list, then the given row, and follows to its screen.
		Activity service = openList("Service");
		click(service, row);
		return app.follow();
	}

	private Activity openList(String cell) throws Exception {
		Activity grid = app.launch();
		click(grid, cell);
		final Activity list = app.follow();
		// Waits for the list's adapter before returning, since it may be set later.
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getAdapter() != null);
		return list;
	}

	/** Clicks the list row of that headline, or else the clickable view around that text. */
	private static void click(Activity activity, String text) {
		ListView list = activity.findViewById(android.R.id.list);
		// The list row is tried first; a screen with no list, or no row of that headline, falls
		// through to the text search.
		int i = list == null ? -1 : AppDriver.headlines(list).indexOf(text);
		if (i >= 0) {
			list.performItemClick(null, i, i);
			return;
		}
		View view = find(activity.getWindow().getDecorView(), text);
		// Climbs from the text view to the nearest ancestor that has a click listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The list row (direct child of the list) that shows the text. */
	private static View row(Activity activity, String text) {
		View view = find(activity.findViewById(android.R.id.list), text);
		// Climbs until the parent is the ListView, which yields the row itself.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/**
	 * Depth-first search for a TextView with exactly that text; returns null if there is none.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the button that asks for an address and answers the dialog with the text. */
	private static AlertDialog enterInDialog(Activity activity, int button, String text) {
		activity.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the EditText; the positive button submits it, and the idle
		// lets the screen react.
		input(dialog).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(Duration.ofMillis(100));
		// Returned so that callers can compare it with a later dialog.
		return dialog;
	}

	private static EditText input(AlertDialog dialog) {
		return (EditText) shadowOf(dialog).getView();
	}

	/** Taps send and waits for the result dialog, which must show the message. */
	private static void send(Activity activity, int button, int message) throws Exception {
		// Remembers the latest dialog before tapping, then waits for a newer one that is not a
		// ProgressDialog, which skips the progress shown while sending.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(result).getMessage().toString());
	}

	static int bitmapWidth(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		// Returns 0 while the view has no bitmap drawable, for example before a download ends.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	/** The stored .txt file of the topic that contains the text. */
	private static File stored(String topic, String text) throws Exception {
		// listFiles gives null when the topic directory does not exist; assertNotNull turns that
		// into a failure.
		File[] files = new File(backend.BackendServer.STORE, topic).listFiles();
		assertNotNull(files);
		for (File file : files) {
			// Only .txt files are read, skipping the photos stored beside them.
			if (file.getName().endsWith(".txt") && read(file).contains(text)) {
				return file;
			}
		}
		throw new AssertionError("nothing stored with " + text);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Lets the main looper and the app's worker threads run until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		AppDriver.await(condition);
		// If the condition still does not hold after await, this check fails the test with "timed
		// out".
		assertTrue("timed out", condition.getAsBoolean());
	}
}
