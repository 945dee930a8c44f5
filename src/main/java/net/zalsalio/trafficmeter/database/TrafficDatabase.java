/*
 * Keeps traffic samples in one records table keyed by (_id, uid) and moves them to and from a JSON
 * file together with App.settings. Export reads every row into a comma-joined string and writes
 * the list with the settings through the libGDX Json serializer. Import reads the same shape back,
 * inserts each string's fields in one transaction, then replaces and saves App.settings. Both
 * report progress as a 1-based position against the total count. dropDb and createDb override
 * Database and define the schema for the version passed to it.
 */
package net.zalsalio.trafficmeter.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.badlogic.gdx.utils.Json;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalsalio.trafficmeter.App;
import net.zalsalio.trafficmeter.classes.ExportData;

public class TrafficDatabase extends Database {

	/**
	 * Schema version handed to the Database superclass constructor.
	 */
	private final static int version = 24;

	public TrafficDatabase(Context context) {
		super(context, version);
	}

	@Override
	protected void dropDb() {
		database.execSQL("drop table if exists records");
	}

	@Override
	protected void createDb() {
		// The composite key allows one row per (_id, uid) pair, so inserting the same pair twice
		// fails.
		String sql = "create table records (_id INT8 , uid int , lifetime INT8 not null, current INT8 not null, gap INT8 not null, type int not null, roaming int not null, PRIMARY KEY (_id, uid))";
		database.execSQL(sql);
	}

	public void wipe() {
		database.execSQL("delete from records");
	}

	public interface IOnProgress {
		void onProgress(int position, int max);
	}

	public void _export(final File file, final IOnProgress listener) {
		ExportData data = new ExportData();
		List<String> rawData = new ArrayList<>();
		Cursor cursor = database.rawQuery("select * from records", null);
		try {
			final int max = cursor.getCount();
			int position = 0;
			while (cursor.moveToNext()) {
				position++;
				long id = cursor.getLong(0);
				long uid = cursor.getLong(1);
				long lifetime = cursor.getLong(2);
				long current = cursor.getLong(3);
				long gap = cursor.getLong(4);
				int type = cursor.getInt(5);
				int roaming = cursor.getInt(6);
				// Fields follow the table's column order, because import binds them by position.
				// For example, "42,10123,5000,4000,1000,1,0" becomes _id 42, uid 10123, lifetime
				// 5000, current 4000, gap 1000, type 1, roaming 0.
				String dataString = id + "," + uid + "," + lifetime + "," + current + "," + gap + "," + type + "," + roaming;
				rawData.add(dataString);
				if (listener != null) {
					listener.onProgress(position, max);
				}
			}
		} finally {
			cursor.close();
		}
		data.records = rawData;
		data.settings = App.settings;
		try {
			new Json().toJson(data, new FileWriter(file));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void _import(File file, final IOnProgress listener) {
		try {
			ExportData data = new Json().fromJson(ExportData.class, new FileReader(file));
			final int max = data.records.size();
			int position = 0;
			database.beginTransaction();
			// Columns are listed in the same order the export writes the fields.
			SQLiteStatement statement = database.compileStatement("insert into records (_id, uid, lifetime, current, gap, type, roaming) values (?,?,?,?,?,?,?);");
			try {
				for (String dataString : data.records) {
					position++;
					String[] parts = dataString.split(",");
					// Each part is bound as text to the matching placeholder. SQLite's integer
					// affinity on these columns stores numeric text as integers.
					statement.bindAllArgsAsStrings(parts);
					statement.executeInsert();
					if (listener != null) {
						listener.onProgress(position, max);
					}
				}
				// Committed only when every line went in; a failed insert rolls the import back.
				database.setTransactionSuccessful();
			} finally {
				statement.close();
				database.endTransaction();
			}
			// Settings are replaced only after the transaction has ended. An insert that throws
			// leaves the method before this line.
			App.settings = data.settings;
			App.settings.save();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
