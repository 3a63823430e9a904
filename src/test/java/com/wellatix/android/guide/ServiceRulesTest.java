/*
 * Checks two rules behind the service screens: FeedbackActivity.checkEmail on a set of accepted
 * and rejected addresses, and the parsing of a fetched weather text into one TravelItem per day
 * under the German locale. The weather test saves a content code, fetches the text for one code,
 * and reads the written file back through TravelContentRepository.
 */
package com.wellatix.android.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.ContentFromWetterInterface;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Locale;

/** The rules the service jobs rest on: the e-mail check and the reading of the weather text. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	@Test
	public void emailCheckAcceptsPlainAddressesOnly() {
		// setupActivity runs the activity through create, start and resume, so checkEmail is
		// called on a live instance.
		FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);

		assertTrue(feedback.checkEmail("anna.gast@example.org"));
		assertTrue(feedback.checkEmail("a_b-c@mail.example.de"));
		assertFalse("no top-level domain", feedback.checkEmail("anna.gast@example"));
		assertFalse("one-letter top-level domain", feedback.checkEmail("anna@example.o"));
		assertFalse("plus sign", feedback.checkEmail("anna+reise@example.org"));
		assertFalse("blank", feedback.checkEmail("anna gast@example.org"));
		assertFalse("no local part", feedback.checkEmail("@example.org"));
	}

	@Test
	public void weatherTextIsSplitIntoOneItemADayInTheDeviceLanguage() throws Exception {
		backend.BackendServer.start();
		Context context = RuntimeEnvironment.getApplication();
		TTG_App.saveProp(context, TTG_App.PROP_CONTENTCODE, "guide");
		File file = new File(context.getFilesDir(), "guide/de78462.tlc");
		// The folder is created beforehand so the fetch has a place to write the file.
		file.getParentFile().mkdirs();
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		// The old default locale is put back in finally, so later tests keep it even when the
		// fetch throws.
		try {
			// The code is passed in upper case; the file checked below has the lower-case name.
			assertTrue(ContentFromWetterInterface.getTravelItemAndSafe(context, "DE78462", true));
		} finally {
			Locale.setDefault(locale);
		}

		List<TravelItem> days = TravelContentRepository.readContent(new FileInputStream(file), "de78462").getTravelItems();
		assertEquals(5, days.size());
		assertEquals("sonne", days.get(0).getHeadline());
		// The day label must be a German weekday ending in "tag", or "Mittwoch", then a comma,
		// then day and month numbers each ended by a dot.
		assertTrue(days.get(0).getCat(), days.get(0).getCat().matches("([A-Z][a-z]+tag|Mittwoch), \\d+\\.\\d+\\."));
		assertEquals("Sonnig und trocken", days.get(0).getDescription());
		assertArrayEquals(new String[] {"4", "12"}, days.get(0).getTypes());
		assertEquals("Leichter Schneefall", days.get(4).getDescription());
		assertArrayEquals(new String[] {"-2", "1"}, days.get(4).getTypes());
	}
}
