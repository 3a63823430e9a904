/*
 * Exercises the tlc text format through TravelContentRepository: reading raw text, writing content
 * to a file and reading it back. It also tests WatchlistRepository, which stores chosen items per
 * code. Before each test the content code property is saved and its folder is created under the
 * files dir, and the watchlist file is expected in that folder.
 */
package com.wellatix.android.guide.tlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellatix.android.guide.gttg.TTG_App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The tlc text format as read and written, and the watchlist's rules on top of it. */
@RunWith(RobolectricTestRunner.class)
public class TlcRulesTest {

	/**
	 * Robolectric's application context, shared by the setup, the file write and read, and the
	 * watchlist.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test; the last test expects the watchlist at mygovistare/watchlist.tlc,
	 * inside the folder made here.
	 */
	@Before
	public void guideFolder() {
		TTG_App.saveProp(context, TTG_App.PROP_CONTENTCODE, "mygovistare");
		new File(context.getFilesDir(), "mygovistare").mkdirs();
	}

	/**
	 * Text is encoded as UTF-8, so umlauts such as "Münster" reach the reader intact.
	 */
	static TravelContent parse(String text) throws Exception {
		return TravelContentRepository.readContent(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "t", "test");
	}

	@Test
	public void readingKeepsTheIntroApartDropsInfoItemsAndSplitsTheValues() throws Exception {
		// Records are key=value lines ended by NEXT=NEXT, with ";" starting a comment line; the
		// last record has no terminator.
		TravelContent content = parse("; Kommentar\nheadline=Stadt\ncat=intro\nNEXT=NEXT\n"
				+ "headline=Münster\ncat=Kirche\ncode=s1#s9\nimage=muenster.big.jpg\nbeschreibung=Turm#LB#Blick=weit\n"
				+ "telblock=Kasse#07531 1##Büro#07531 2\nlatitude=47.66\nlongitude=Nord\nNEXT=NEXT\n"
				+ "headline=Intern\ncat=s_info\nNEXT=NEXT\nheadline=Ohne Ende\n");

		// The cat=intro record becomes the intro item and is not among the travel items.
		assertEquals("Stadt", content.getIntroItem().getHeadline());
		// Only one item remains: the intro is apart, cat=s_info is dropped, and the unterminated
		// "Ohne Ende" is not counted.
		assertEquals(1, content.getTravelItems().size());
		TravelItem item = content.getTravelItems().get(0);
		// code=s1#s9 is split on "#"; getCode gives the first part.
		assertEquals("s1", item.getCode());
		assertArrayEquals(new String[] { "s1", "s9" }, item.getCodes());
		// "muenster.big.jpg" keeps only the text before the first dot.
		assertEquals("muenster", item.getImage());
		// "#LB#" becomes a line break, and a later "=" stays part of the value.
		assertEquals("Turm\nBlick=weit", item.getDescription());
		// telblock splits on "##" into entries, each keeping its inner "#".
		assertArrayEquals(new String[] { "Kasse#07531 1", "Büro#07531 2" }, item.getTelblock());
		assertEquals(47.66, item.getLatitude(), 0);
		// A longitude that is not a number reads as null, while the latitude parses.
		assertNull(item.getLongitude());
	}

	@Test
	public void writtenContentReadsBackAsItWas() throws Exception {
		TravelContent content = parse("headline=Events\ncat=intro\nNEXT=NEXT\nheadline=Weinfest\ncat=Fest\ncode=e2#x\n"
				+ "kontaktdaten=Münsterplatz#LB#Konstanz\ndate=1814454000#1814734800\ntelblock=A#1##B#2\n"
				+ "latitude=47.6634\nlongitude=9.176\nbookingwebsite=Tickets#https://t.example##\nNEXT=NEXT\n");
		// Written under a file name and read back by the same name with the same context.
		TravelContentRepository.writeContent(context, "rules.tlc", content);

		TravelContent back = TravelContentRepository.readContent(context, "rules.tlc");
		assertEquals("Events", back.getIntroItem().getHeadline());
		TravelItem item = back.getTravelItems().get(0);
		assertEquals("Weinfest", item.getHeadline());
		assertArrayEquals(new String[] { "e2", "x" }, item.getCodes());
		assertEquals("Münsterplatz\nKonstanz", item.getContactData());
		// The event date stays one raw string, "#" included.
		assertEquals("1814454000#1814734800", item.getEventdate());
		assertArrayEquals(new String[] { "A#1", "B#2" }, item.getTelblock());
		assertEquals(9.176, item.getLongitude(), 0);
		// bookingwebsite keeps its trailing "##" untouched, unlike telblock, which is split.
		assertEquals("Tickets#https://t.example##", item.getBookingWebsite());
	}

	@Test
	public void watchlistTakesEachCodeOnceKeepsCodeOrderAndRemovesByCode() throws Exception {
		List<TravelItem> pois = parse("headline=Konzil\ncat=Bau\ncode=s3\nNEXT=NEXT\nheadline=Münster\ncat=Kirche\ncode=s1\nNEXT=NEXT\n"
				+ "headline=Gleicher Code\ncat=Kirche\ncode=S1\nNEXT=NEXT\nheadline=Ohne Code\ncat=Notiz\nNEXT=NEXT\n").getTravelItems();
		WatchlistRepository watchlist = new WatchlistRepository(context);

		assertTrue(watchlist.addWatchItem(pois.get(0)));
		assertTrue(watchlist.addWatchItem(pois.get(1)));
		// "S1" is refused after "s1", so codes are compared without regard to case.
		assertFalse("same code in other case", watchlist.addWatchItem(pois.get(2)));
		assertTrue(watchlist.addWatchItem(pois.get(3)));
		// An item without a code is given one when added, and adding it again is refused.
		assertNotNull("an item without code gets one", pois.get(3).getCode());
		assertFalse(watchlist.addWatchItem(pois.get(3)));

		// A fresh repository reads the stored file, and the items come back in code order (the
		// generated code, then s1, s3), not in the order they were added.
		List<TravelItem> stored = new WatchlistRepository(context).getWatchlist();
		assertEquals(Arrays.asList(pois.get(3).getCode(), "s1", "s3"), Arrays.asList(stored.get(0).getCode(), stored.get(1).getCode(), stored.get(2).getCode()));
		assertTrue(new File(context.getFilesDir(), "mygovistare/watchlist.tlc").exists());

		// Removing "S1" removes the stored "s1" entry, since removal matches by code; two entries
		// remain.
		watchlist.removeWatchItem(pois.get(2));
		stored = new WatchlistRepository(context).getWatchlist();
		assertEquals(2, stored.size());
		assertFalse(watchlist.contains(pois.get(1)));
		assertTrue(watchlist.contains(pois.get(0)));
	}
}
