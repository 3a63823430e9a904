/*
 * Checks app start under Robolectric. The first launch unpacks the guide into the "mygovistare"
 * folder of the app's files directory and shows the grid with its German labels. A second launch
 * goes straight to the grid and unpacks nothing.
 */
package com.pelsabex.mygovistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartUnpacksTheGuideAndSecondStartGoesStraightToTheGrid() {
		File guide = new File(AppDriver.application().getFilesDir(), "mygovistare");
		assertFalse(new File(guide, "main.tlc").exists());

		Activity screen = new AppDriver().launch();

		assertEquals(StartActivityGrid.class, screen.getClass());
		assertTrue(new File(guide, "main.tlc").exists());
		assertTrue(new File(guide, "main_menu_image_640x315.jpg").exists());
		List<String> texts = AppDriver.texts(screen);
		assertTrue(texts.toString(), texts.contains("Sehenswürdigkeiten"));
		assertTrue(texts.toString(), texts.contains("Service"));
		assertTrue(texts.toString(), texts.contains("Konstanz"));

		File imprint = new File(guide, "impressum.tlc");
		// The deleted imprint acts as a marker: if the second launch unpacked the guide again,
		// this file would reappear and the final assertion would fail.
		assertTrue(imprint.delete());
		screen = new AppDriver().launch();

		assertEquals(StartActivityGrid.class, screen.getClass());
		assertFalse("a second start unpacks nothing", imprint.exists());
	}
}
