/*
 * Maps annotated entity classes onto SQLite tables by reflection, on top of SQLiteOpenHelper. save
 * and delete build insert-or-replace and delete statements from a class's @Entity table and public
 * @Column fields. get, last, list and rawQuery read cursors back into fresh instances through
 * setFields, which also loads linked entities by id through get. Subclasses supply the schema
 * through createDb and dropDb, which take no arguments and run against the shared database field.
 * Key's hooks run around these calls: onAfterLoad after an entity is read and onBeforeDelete
 * before its row is removed.
 */
package net.zalsalio.trafficmeter.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.zalsalio.trafficmeter.database.annotations.Column;
import net.zalsalio.trafficmeter.database.annotations.Entity;
import net.zalsalio.trafficmeter.utils.Imploder;
import net.zalsalio.trafficmeter.utils._Loggable;

public abstract class Database extends SQLiteOpenHelper implements _Loggable {

	private static final String name = "database.db";
	protected SQLiteDatabase database;

	public Database(Context context, int version) {
		super(context, name, null, version);
		// getWritableDatabase may call onCreate or onUpgrade before it returns, which is why those
		// callbacks set the field themselves.
		database = getWritableDatabase();
	}

	@Override public void onCreate(SQLiteDatabase db) {
		// The field must be set before createDb runs, because the constructor's own assignment has
		// not happened yet when this is reached from getWritableDatabase.
		this.database = db;
		createDb();
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.database = db;
		// Upgrades rebuild the schema through dropDb then createDb instead of migrating it.
		dropDb();
		createDb();
	}

	public void save(final Key entity) {
		Class<?> type = entity.getClass();
		Entity ea = type.getAnnotation(Entity.class);
		if (ea == null) {
			throw new IllegalArgumentException("Non entity class " + type.getSimpleName() + " not allowed in database");
		}
		HashMap<String, String> columns = new HashMap<>();
		// getFields returns public fields including inherited ones, so Key's _id is saved with
		// every entity; a column name left empty falls back to the field name.
		for (Field field : type.getFields()) {
			Column c = field.getAnnotation(Column.class);
			if (c != null) {
				String column = c.name();
				if (column == null || column.isEmpty()) {
					column = field.getName();
				}

				columns.put(field.getName(), column);
			}
		}
		if (columns.isEmpty()) {
			throw new UnsupportedOperationException("Class " + type.getSimpleName() + " doesn't have any columns");
		}
		// field insert
		String table = ea.table();
		List<String> list_values = new ArrayList<>();
		List<String> list_columns = new ArrayList<>();
		// Columns and values are added in the same pass, so both lists keep the same order even
		// though HashMap order is unspecified; a field that throws is printed and left out of
		// both.
		for (String field : columns.keySet()) {
			String column = columns.get(field);
			try {
				Column cAnnotation = type.getField(field).getAnnotation(Column.class);
				String cColumn = column;
				String value;
				if (cAnnotation.link().isEmpty()) {
					Class<?> fieldClass = type.getField(field).getType();
					if (fieldClass.equals(boolean.class) || fieldClass.equals(Boolean.class)) {
						value = (((Boolean) type.getField(field).get(entity)) ? 1 : 0) + "";
					} else {
						// All other values go in as quoted string literals, numbers included, and null
						// as SQL NULL.
						Object fieldValue = type.getField(field).get(entity);
						value = fieldValue == null ? "null" : quote(String.valueOf(fieldValue));
					}
				} else {
					// A linked field is stored under the link column as the referenced Key's _id,
					// which get later resolves back into an object.
					cColumn = cAnnotation.link();

					Key otherObject = (Key) type.getField(field).get(entity);
					value = otherObject == null ? "null" : quote(otherObject._id + "");
				}

				list_columns.add(cColumn);
				list_values.add(value);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		final String columns_list = Imploder.implode(list_columns, ",");
		final String values_list = Imploder.implode(list_values, ",");
		// insert or replace overwrites an existing row with the same _id instead of failing.
		String query = String.format(Locale.US, "insert or replace into %s (%s) values (%s);",
			table, columns_list, values_list);
		database.execSQL(query);

	}

	public static String quote(String value) {
		// single quotes inside the value are doubled for SQL string literals
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public void delete(final Key entity) {
		Class<?> type = entity.getClass();
		Entity ea = type.getAnnotation(Entity.class);
		if (ea == null) {
			throw new IllegalArgumentException("Non entity class " + type.getSimpleName() + " not allowed in database");
		}
		// The hook runs first, while the row still exists.
		entity.onBeforeDelete();
		String query = String.format(Locale.US, "delete from %s where _id = %d;",
			ea.table(), entity.getId());
		SQLiteStatement stat = database.compileStatement(query);
		stat.execute();
	}

	private void setFields(Object entity, Cursor cursor) {
		for (Field field : entity.getClass().getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			String columnName;
			// A link name takes precedence over name, matching how save picks the column.
			if (column.link().isEmpty()) {
				if (column.name().isEmpty()) {
					columnName = field.getName();
				} else {
					columnName = column.name();
				}
			} else {
				columnName = column.link();
			}
			int columnIdx = cursor.getColumnIndex(columnName);
			// Every @Column field must be present in the cursor, so a rawQuery select has to
			// return each such column, as with the spent alias in QueryBuilder.
			if (columnIdx == -1) {
				throw new UnsupportedOperationException("No field " + columnName + " in fetch result set for type " + entity.getClass().getSimpleName());
			}
			if (!column.nullable() && cursor.isNull(columnIdx)) {
				throw new UnsupportedOperationException("DbField " + columnName + " is null while class field " + field.getName() + " doesn't permit it");
			}
			try {
				String link = column.link();
				if (!link.isEmpty()) {
					int id = cursor.getInt(columnIdx);
					// Linked values are read as int ids and loaded with a separate get, so each
					// link costs one extra query.
					field.set(entity, get(field.getType(), id));
				} else if (cursor.isNull(columnIdx)) {
					field.set(entity, null);
				} else if (cursor.getType(columnIdx) == Cursor.FIELD_TYPE_INTEGER) {
					// long
					if (field.getType().equals(Long.class) || field.getType().equals(long.class)) {
						field.set(entity, cursor.getLong(columnIdx));
					//int
					} else if (field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
						field.set(entity, cursor.getInt(columnIdx));
					//Date
					} else if (field.getType().equals(Date.class)) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(cursor.getLong(columnIdx));
						field.set(entity, c.getTime());
					//Boolean
					} else if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) {
						field.set(entity, cursor.getInt(columnIdx) == 1);
					//Wrong integer preference
					} else {
						// This exception is caught below and only printed, so the field keeps its
						// default value while the rest of the row loads.
						throw new IllegalArgumentException("Strange field datatype; In database: INTEGER; In JAVA: " + field.getType().getSimpleName());
					}
				} else if (cursor.getType(columnIdx) == Cursor.FIELD_TYPE_FLOAT) {
					field.set(entity, cursor.getFloat(columnIdx));
				} else if (cursor.getType(columnIdx) == Cursor.FIELD_TYPE_STRING) {
					field.set(entity, cursor.getString(columnIdx));
				} else {
					// Unlike the INTEGER case, this is not caught and ends the whole load, for
					// example on a BLOB column.
					throw new UnsupportedOperationException("Field type " + field.getType().getSimpleName() + " not supported in SQLite database");
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public String parseSqlForColumns(Class<?> type, String value) {
		int start = 0;
		int next;
		String result = value;
		// Each $name token, ending at the next space or the end of the string, is replaced by that
		// field's column name; for example "where $foo = 1" becomes "where bar = 1" when field foo
		// carries @Column(name = "bar"). Unknown fields are printed and the token is left in
		// place.
		while ((next = result.indexOf("$", start)) > -1) {
			int space = result.indexOf(" ", next);
			if (space == -1) {
				// variable runs to the end of the string
				space = result.length();
			}
			String field = result.substring(next + 1, space);
			try {
				Column column = type.getField(field).getAnnotation(Column.class);
				if (!column.name().isEmpty()) {
					// replace changes every occurrence of the token, not just the one found.
					result = result.replace("$" + field, column.name());
				} else {
					result = result.replace("$" + field, field);
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			start = space;
		}
		return result;
	}

	public <T extends Key> T last(Class<?> type, String where, Object... params) {
		Entity entityAnnotation = type.getAnnotation(Entity.class);
		if (entityAnnotation == null) {
			throw new IllegalArgumentException("Non entiry class " + type.getSimpleName() + " not allowed in database");
		}
		String table = entityAnnotation.table();

		where = String.format(Locale.US, parseSqlForColumns(type, where), params);

		// The clause, with columns substituted and params filled in, is pasted after the table
		// name, so it must include its own where keyword; ordering by _id desc picks the row with
		// the largest _id.
		String query = String.format(Locale.US, "select * from %s %s order by _id desc limit 1", table, where);
		Cursor cursor = database.rawQuery(query, null);
		try {
			// No matching row returns null, as does a class that cannot be instantiated.
			if (!cursor.moveToFirst()) {
				return null;
			}

			try {
				T result = (T) type.newInstance();
				setFields(result, cursor);
				result.onAfterLoad();
				return result;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public <T extends Key> List<T> list(Class<T> type, String where) {
		Entity entityAnnotation = type.getAnnotation(Entity.class);
		if (entityAnnotation == null) {
			throw new IllegalArgumentException("Non entiry class " + type.getSimpleName() + " not allowed in database");
		}
		String table = entityAnnotation.table();
		where = parseSqlForColumns(type, where);
		// Unlike last, the clause is not run through String.format, so it takes no params.
		String query = String.format(Locale.US, "select * from %s %s", table, where);
		Cursor cursor = database.rawQuery(query, null);
		try {
			List<T> list = new ArrayList<>();
			while (cursor.moveToNext()) {
				T result = type.newInstance();
				setFields(result, cursor);
				result.onAfterLoad();
				list.add(result);
			}
			return list;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		// Null is returned only when instantiation fails; no rows gives an empty list.
		return null;
	}

	/**
	 * Target types need a public no-argument constructor but need not extend Key, and onAfterLoad
	 * is not called on them.
	 */
	public <T> List<T> rawQuery(Class<T> type, String query) {
		Cursor cursor = database.rawQuery(query, null);
		try {
			List<T> result = new ArrayList<>();
			while (cursor.moveToNext()) {
				T obj = type.newInstance();
				setFields(obj, cursor);
				result.add(obj);
			}
			return result;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Вызывает запрос к базе, в callback вызывает получателя результата
	 * @param query
	 * @param callback
	 */
	public void rawQuery(String query, IQueryResultListener callback) {
		Cursor cursor = database.rawQuery(query, null);
		try {
			// The cursor is closed as soon as the callback returns, so the listener must read what
			// it needs inside onResult.
			callback.onResult(this, query, cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Used by setFields for linked columns, so loading one entity may recurse through a chain of
	 * links.
	 */
	public <T extends Key> T get(Class<?> type, int id) {
		Entity entityAnnotation = type.getAnnotation(Entity.class);
		if (entityAnnotation == null) {
			throw new IllegalArgumentException("Non entiry class " + type.getSimpleName() + " not allowed in database");
		}
		String table = entityAnnotation.table();
		String query = String.format(Locale.US, "select * from %s where _id = %d", table, id);
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			try {
				T result = (T) type.newInstance();
				setFields(result, cursor);
				result.onAfterLoad();
				return result;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public void beginBatchUpdate() {
		// commitBatchUpdate must follow to mark the transaction successful and end it.
		database.beginTransaction();
	}

	public void commitBatchUpdate() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	protected abstract void createDb();

	protected abstract void dropDb();

}
