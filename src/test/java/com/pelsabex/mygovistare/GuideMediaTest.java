/*
 * Checks the guide's media screens under Robolectric, each reached from the Service list: the
 * impressions grid and gallery, a place's slideshow, the city plan page from the app's assets, web
 * links opened in the app or handed to a browser, and the audio guide. The audio test replaces the
 * media player's decoding with a reader of the WAV header. That way the length shown and the
 * playing state come from the actual file the app opens.
 */
package com.pelsabex.mygovistare;

import static com.pelsabex.mygovistare.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.wellatix.android.guide.ImpressionGalleryActivity;
import com.wellatix.android.guide.PlanActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.WebActivity;
import com.wellatix.android.guide.audio.AudioTourDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Impressions, city plan, web pages and the audio guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideMediaTest {

	private final UserSteps user = new UserSteps();

	@Test
	public void impressionsShowTheGuideImagesAndOpenOneInTheGallery() {
		Activity impressions = user.row(user.service(), "Impressionen");
		GridView grid = impressions.findViewById(R.id.impressiongrid);
		// getView builds a fresh view for position 1 rather than taking the one on screen; a
		// decoded bitmap of positive width proves the image file was read.
		assertEquals(3, grid.getAdapter().getCount());
		ImageView second = (ImageView) grid.getAdapter().getView(1, null, grid);
		assertTrue(((BitmapDrawable) second.getDrawable()).getBitmap().getWidth() > 0);
		// Position and id 1 open the second image.
		grid.performItemClick(second, 1, 1);

		Activity gallery = user.next();
		// The gallery title joins the section and the image's name with a slash.
		assertEquals("Impressionen / Münster", gallery.getTitle().toString());
		assertTrue(AppDriver.texts(gallery).contains("Das Münster über der Altstadt"));
	}

	@Test
	public void aPlaceShowsItsSlideshowInTheGallery() {
		Activity place = user.row(user.service(), "Hafenrundgang");
		tap(place, R.id.slideshow);
		ImpressionGalleryActivity gallery = (ImpressionGalleryActivity) user.next();
		assertEquals("Hafenrundgang / Hafen", gallery.getTitle().toString());
		assertTrue(AppDriver.texts(gallery).contains("Foto: Tourist-Information Konstanz"));
	}

	@Test
	public void theCityPlanShowsThePlanPageOfTheApp() throws IOException {
		PlanActivity plan = (PlanActivity) user.row(user.service(), "Stadtplan");
		String url = shadowOf((WebView) plan.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/stadtplan.html", url);
		// Besides the URL, the asset itself is read to confirm that the page shipped with the app
		// is the plan.
		try (InputStream page = plan.getAssets().open("stadtplan.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<title>Stadtplan Konstanz</title>"));
		}
	}

	@Test
	public void webPagesOpenInTheAppOrInTheBrowser() throws Exception {
		Activity service = user.service();
		WebActivity page = (WebActivity) user.row(service, "Stadt Konstanz");
		assertEquals("https://www.konstanz.example/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		// Registers an app for https views so that the next link has somewhere to go outside the
		// app; sentOutside then yields the intent that was sent.
		installApp(Intent.ACTION_VIEW, "https");
		tapRow(service, "Konstanz Tourismus");
		Intent browser = sentOutside();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.konstanz-tourismus.example/", browser.getDataString());
	}

	/**
	 * Written by the descriptor transform and read by the media info provider. It is a static
	 * field because a lambda cannot assign a local variable.
	 */
	private static int wavMillis;

	@Test
	public void theAudioGuideOfAPlacePlaysItsAudioFile() {
		// The device's decoder: it reads the length from the header of the file it is given.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				// Reads the 44-byte canonical WAV header in little-endian order: offset 28 holds
				// the byte rate and offset 40 the data size, so the length is size * 1000 / rate
				// ms. For example, 176400 bytes at 88200 bytes per second give 2000 ms, shown as
				// 0:02. Multiplying as long keeps large sizes from overflowing int.
				ByteBuffer header = ByteBuffer.wrap(new FileInputStream(fd).readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
				assertEquals("RIFF", new String(header.array(), 0, 4));
				wavMillis = (int) (header.getInt(40) * 1000L / header.getInt(28));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// Every file maps to the same key, so the provider answers with whatever length the
			// last header read gave.
			return "audio";
		});
		// Gives the length in ms and no preparation delay, so the player is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(wavMillis, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every player created; the last one in the list is taken as the dialog's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Activity place = user.row(user.service(), "Hafenrundgang");
		tap(place, R.id.booking_Tickets);
		AudioTourDialog audio = (AudioTourDialog) user.next();

		assertTrue(AppDriver.texts(audio).containsAll(List.of("Hafenrundgang", "0:02")));
		assertNotNull(players.get(players.size() - 1));
		assertTrue(players.get(players.size() - 1).isPlaying());
		// While playing, the play button is described by the pause string.
		assertEquals(audio.getString(R.string.pause_str), audio.findViewById(R.id.button_play).getContentDescription());
	}
}
