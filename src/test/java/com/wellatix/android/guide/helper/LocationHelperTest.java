/*
 * Checks LocationHelper.formatMeters under the German locale: up to 1000 it shows whole metres,
 * with 44.7 cut to 44. Above that it shows kilometres with a comma, with one decimal for 1234 but
 * whole numbers for 5000 and 7400.
 */
package com.wellatix.android.guide.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class LocationHelperTest {

	@Test
	public void distancesShowInMetresUpToOneKilometreThenInKilometres() {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("44 m", LocationHelper.formatMeters(44.7f));
			assertEquals("1000 m", LocationHelper.formatMeters(1000f));
			assertEquals("1,2 km", LocationHelper.formatMeters(1234f));
			assertEquals("5 km", LocationHelper.formatMeters(5000f));
			assertEquals("7 km", LocationHelper.formatMeters(7400f));
		} finally {
			Locale.setDefault(before);
		}
	}
}
