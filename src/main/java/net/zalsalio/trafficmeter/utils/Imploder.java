package net.zalsalio.trafficmeter.utils;

import java.util.List;

public class Imploder {

	/**
	 * The items' strings joined by glue, e.g. [1, 2] and "," give "1,2".
	 */
	public static String implode(List<?> items, String glue) {
		StringBuilder result = new StringBuilder();
		for (Object item : items) {
			if (result.length() > 0) {
				result.append(glue);
			}
			result.append(item);
		}
		return result.toString();
	}
}
