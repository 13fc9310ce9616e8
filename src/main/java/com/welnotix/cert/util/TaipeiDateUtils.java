/*
 * Formats and parses dates in the Asia/Taipei time zone, either as 14-digit yyyyMMddHHmmss strings
 * or as a year-month-day text with Chinese unit characters. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between threads.
 */
package com.welnotix.cert.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TaipeiDateUtils {
	public static String format(Date date) {
		if (null == date) return null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
		dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return dateFormat.format(date);
	}

	public static Date parse(String dateString) throws ParseException {
		// Both null and empty strings return null instead of throwing. Text that does not match
		// the pattern throws ParseException.
		if (TextUtils.isEmpty(dateString)) return null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
		dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return dateFormat.parse(dateString);
	}

	public static String formatChinese(Date date) {
		if (null == date) return null;
		// Only the date part is produced, with 年, 月 and 日 after the year, month and day numbers.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.TAIWAN);
		dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return dateFormat.format(date);
	}

}
