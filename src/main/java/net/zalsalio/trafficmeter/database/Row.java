/*
 * Copies every column of the cursor's current row as a string, in column order.
 */
package net.zalsalio.trafficmeter.database;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * net.zalsalio.trafficmeter.database project TrafficMeter
 */
public class Row extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public Row(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			add(c.getString(i));
		}
	}
}
