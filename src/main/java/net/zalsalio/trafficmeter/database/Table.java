/*
 * Reads a whole cursor into memory: column names into header, then one Row per result row. It
 * moves the cursor itself and leaves it on the last row.
 */
package net.zalsalio.trafficmeter.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * net.zalsalio.trafficmeter.database project TrafficMeter
 */
public class Table extends ArrayList<Row> {
	private static final long serialVersionUID = 1L;
	public final List<String> header = new ArrayList<>();

	public Table(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			header.add(c.getColumnName(i));
		}

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			this.add(new Row(c));
		}
	}
}
