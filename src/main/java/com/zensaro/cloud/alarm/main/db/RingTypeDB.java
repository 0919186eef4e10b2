/*
 * Keeps ring type records (type, name, description) in a table inside the "db.Alarm" database. The
 * constructor opens the database, openRingTypeTB creates the table when it is absent, and then
 * queryAllRingType and addRingType read and write it. Column positions for reading cursors are
 * fixed by the *_INDEX constants, which follow KEY_QUERY_COLUMNS.
 */
package com.zensaro.cloud.alarm.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.zensaro.cloud.alarm.main.alarm.RingType;

public class RingTypeDB extends DB {
	private static final String TABLE_NAME = "ringtype";
	private static final String KEY_ID = "_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCRIPTION = "description";

	public static final int ID_INDEX = 0;
	public static final int TYPE_INDEX = 1;
	public static final int NAME_INDEX = 2;
	public static final int DESCRIPTION_INDEX = 3;

	private static final String[] KEY_QUERY_COLUMNS = { KEY_ID, KEY_TYPE,
			KEY_NAME, KEY_DESCRIPTION };

	public RingTypeDB(Context context) {
		// Opens "db.Alarm" at schema version 4 and takes a writable handle straight away.
		myDbHelper = new MyDbHelper(context, "db.Alarm", null, 4);
		db = myDbHelper.getWritableDatabase();
	}

	private void createTable() {
		final String CREATE_RINGTYPE_SQL = "Create TABLE MAIN.[" + TABLE_NAME
				+ "](" 
				+ "["+ KEY_ID+ "]"+ " integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "["+ KEY_TYPE+ "]"+ " integer NOT NULL,"
				+ "["+ KEY_NAME+ "]"+ " varchar(50),"
				+ "["+ KEY_DESCRIPTION+ "]"+ " varchar(255))";
				

		db.execSQL(CREATE_RINGTYPE_SQL);
	}

	/**
	 * Creates the table only if it is missing, so existing rows survive repeated calls.
	 */
	public RingTypeDB openRingTypeTB() throws SQLException {
		if (!tabbleIsExist(TABLE_NAME)) {
			createTable();
		}
		return this;
	}

	/**
	 * No ordering clause, so rows come back in whatever order SQLite returns them.
	 */
	public Cursor queryAllRingType() {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, null, null, null,
				null, null);
		return cursor;
	}

	public int addRingType(RingType data) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_TYPE, data.getType());
		cv.put(KEY_NAME, data.getName());
		cv.put(KEY_DESCRIPTION, data.getDescription());
		// The long row id from insert is narrowed to int; -1 still signals a failed insert.
		int row = (int) db.insert(TABLE_NAME, null, cv);
		return row;
	}
}
