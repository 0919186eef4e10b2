package com.zensaro.cloud.alarm.main.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the table classes: one open database, its helper and the cursor of the last query.
 * AlarmDB, LogDB and RingTypeDB share the file "db.Alarm" (version 4); each creates its own table
 * lazily in its open...TB method.
 */
public abstract class DB {

	/**
	 * Subclasses must open db before calling tabbleIsExist or close.
	 */
	protected SQLiteDatabase db;
	protected MyDbHelper myDbHelper;
	/**
	 * One cursor is shared by every query of an instance, so queries on one instance must not
	 * overlap.
	 */
	protected Cursor cursor;

	/**
	 * onCreate and onUpgrade do nothing; each table is created lazily by its subclass's open...TB
	 * method instead. Raising the version therefore changes no schema.
	 */
	static class MyDbHelper extends SQLiteOpenHelper {
		public MyDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Returns false for a null name or when the lookup throws. The name is trimmed and bound as a
	 * parameter.
	 */
	public boolean tabbleIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		try {
			// Sqlite_master still matches sqlite_master, because SQLite table names are
			// case-insensitive.
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ?";
			// This reuses the shared cursor field, so it also replaces any cursor a caller still
			// holds from an earlier query.
			cursor = db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				// count(*) always yields one row, and a positive count means the table exists.
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
		}

		cursor.close();
		return result;
	}

	/**
	 * Closes the shared cursor as well, so any cursor returned earlier becomes unusable.
	 */
	public void close() {
		cursorClose();
		// The shared cursor is closed before the database it was read from.
		db.close();
	}

	public void cursorClose() {
		// cursor stays null until the first query, so closing before any query is allowed.
		if (cursor != null) {
			cursor.close();
		}
	}
}
