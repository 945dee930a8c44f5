/*
 * Formats byte counts for display by scaling them to the largest Measure unit the size reaches.
 */
package net.zalsalio.trafficmeter.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.zalsalio.trafficmeter.classes.Measure;

public class Utils {

	/**
	 * A short size in Measure's units, e.g. 1572864 gives "1.5 MB"; 0 or less gives "0B".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0B";
		}
		String unit = "B";
		double value = size;
		// The loop keeps the last unit not larger than size, e.g. 3000 passes KB at 1024 and gives
		// 2.9 KB, while 1000 stays in B as "1000 B".
		for (Measure measure : Measure.values()) {
			if (size < measure.amount()) {
				break;
			}
			unit = measure.name();
			value = size / (double) measure.amount();
		}
		// The pattern 0.# keeps at most one decimal, and Locale.US fixes the dot as the separator.
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " " + unit;
	}
}
