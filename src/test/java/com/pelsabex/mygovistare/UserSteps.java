package com.pelsabex.mygovistare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What a user (and the device's camera, gallery and browser) does, for the tests of my guide, photos of a place and the guide's media. */
class UserSteps {

	final AppDriver driver = new AppDriver();

	static File guide() {
		return new File(AppDriver.application().getFilesDir(), "mygovistare");
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** The start grid, then its cell with this label. */
	Activity cell(String label) {
		Activity grid = driver.launch();
		for (int i = 1; i <= 6; i++) {
			View cell = grid.findViewById(grid.getResources().getIdentifier("start" + i, "id", grid.getPackageName()));
			if (texts(cell).contains(label)) {
				cell.performClick();
			}
		}
		return next();
	}

	Activity service() {
		return cell("Service");
	}

	/** Taps the list row with this headline and follows to the screen it opens. */
	Activity row(Activity screen, String headline) {
		tapRow(screen, headline);
		return next();
	}

	static void tapRow(Activity screen, String headline) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(android.R.id.list);
		int i = AppDriver.headlines(list).indexOf(headline);
		assertTrue("no row " + headline, i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The button in the last row of a list (new entry, publish all). */
	static View lastRowButton(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.new_my_guide);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The screen the last step opened. */
	Activity next() {
		Activity next = driver.follow();
		assertNotNull("no screen opened", next);
		AppDriver.await(() -> !(next instanceof ListActivity) || ((ListActivity) next).getListView().getAdapter() != null);
		return next;
	}

	static <T extends Activity> T tap(T screen, int id) {
		screen.findViewById(id).performClick();
		AppDriver.idle(Duration.ofMillis(200));
		return screen;
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	static <T extends Activity> T back(T parent, Activity child) {
		assertTrue(child + " still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppDriver.idle(Duration.ofMillis(200));
		return parent;
	}

	/** Types the text into the text screen and confirms it. */
	static <T extends Activity> T type(T parent, Activity textScreen, String text) {
		((EditText) textScreen.findViewById(R.id.edit_text)).setText(text);
		textScreen.findViewById(R.id.confirm_text).performClick();
		return back(parent, textScreen);
	}

	static AlertDialog dialog() {
		AppDriver.idle(Duration.ofMillis(200));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		AppDriver.idle(Duration.ofMillis(200));
	}

	/** Types into the text field of the open dialog and presses OK. */
	static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		AppDriver.idle(Duration.ofMillis(200));
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Waits for the message that ends an upload (the upload runs in the background). */
	static String resultOfUpload() {
		waitUntil(() -> !(dialog() instanceof android.app.ProgressDialog) && dialog().isShowing());
		return message();
	}

	static void waitUntil(BooleanSupplier condition) {
		AppDriver.await(condition);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Makes an app outside this one (camera, gallery, browser) answer intents of this action. */
	static void installApp(String action, String scheme) throws Exception {
		ComponentName app = new ComponentName("com.example.app" + Math.abs(action.hashCode()), "Main");
		ShadowPackageManager packages = shadowOf(AppDriver.application().getPackageManager());
		packages.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		packages.addIntentFilterForActivity(app, filter);
	}

	/** The intent the app sent outside (to the camera, gallery, browser). */
	static Intent sentOutside() {
		AppDriver.idle(Duration.ofMillis(200));
		Intent intent = shadowOf(AppDriver.application()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** A device with a camera and a gallery. */
	static void cameraAndGallery() throws Exception {
		shadowOf(AppDriver.application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
		installApp(Intent.ACTION_PICK, "content");
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** The camera app takes the photo the screen asked for, with this geotag ("47/1,39/1,3528/100" ...). */
	static void takePhoto(Activity screen, String latitude, String longitude) throws Exception {
		choose(0);
		Intent camera = sentOutside();
		String path = MediaStoreStandIn.files.get(camera.getClipData().getItemAt(0).getUri());
		Files.write(new File(path).toPath(), jpeg(1600, 1200));
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The gallery app hands over a photo (without geotag). */
	static void pickPhoto(Activity screen, boolean chooser) throws Exception {
		if (chooser) {
			choose(1);
		}
		Intent pick = sentOutside();
		Uri photo = Uri.parse("content://media/external/images/media/77");
		byte[] bytes = jpeg(800, 600);
		shadowOf(AppDriver.application().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** Logs in on the web page the screen opened, as the user would in its web view. */
	void logIn(Activity publish) throws Exception {
		tap(publish, R.id.btn_login);
		Activity web = next();
		android.webkit.WebView view = web.findViewById(R.id.webview);
		String page = shadowOf(view).getLastLoadedUrl();
		assertTrue(http(page).contains("Passwort"));
		String callback = http(page + "&user=anna&password=sonne24");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback);
		press(AlertDialog.BUTTON_POSITIVE);
		back(publish, web);
	}

	/** GET, without following redirects: a redirect answers its target. */
	static String http(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (connection.getResponseCode() / 100 == 3) {
			return connection.getHeaderField("Location");
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device's media store: it gives a file the camera should write a content URI. */
	public static class MediaStoreStandIn extends ContentProvider {
		static final Map<Uri, String> files = new HashMap<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, path);
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, uri);
			return result;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
