package net.zalsalio.trafficmeter.database;

import android.database.Cursor;

/**
 * Получение результата запроса к базе
 */
public interface IQueryResultListener {

	/**
	 * The cursor is valid only during this call; Database closes it afterwards.
	 */
	public void onResult(Database db, String query, Cursor cursor);
}
