package net.zalsalio.trafficmeter.utils;

import java.util.Calendar;

public class DateUtils {

	/**
	 * Sets each field that is not -1 and clears the milliseconds, so the result falls on a whole
	 * second.
	 */
	public static Calendar adjust(Calendar c, int year, int month, int day, int hour, int minute, int second) {
		int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
		int[] values = {year, month, day, hour, minute, second};
		for (int i = 0; i < fields.length; i++) {
			if (values[i] != -1) {
				c.set(fields[i], values[i]);
			}
		}
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * The same day at midnight.
	 */
	public static Calendar trimTime(Calendar c) {
		return adjust(c, -1, -1, -1, 0, 0, 0);
	}
}
