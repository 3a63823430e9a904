/*
 * Formats a Date with a pattern and locale given by the caller, and returns null for a null date.
 */
package com.wellatix.android.guide.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates with a SimpleDateFormat pattern.
 */
public class DateFormatHelper {

	/** Date only, e.g. "24.12.2013". */
	public static final String DATE_FORMAT_DATE = "dd.MM.yyyy";

	public static String printDateStr(Date date, String format, Locale locale) {
		if (date == null) {
			return null;
		}
		// Built per call, so no formatter state is shared between calls or threads.
		SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
		return sdf.format(date);
	}
}
