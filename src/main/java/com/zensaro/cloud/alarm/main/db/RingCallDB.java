/*
 * Stores alarm entries in a SQLite table and gives callers cursors, insert, update and delete
 * operations over it. The constructor opens the database file and openRingCallTB creates the table
 * on first use, so it should run before any query or write. Every query selects the same column
 * list, so callers read values through the ALARM_*_INDEX constants. Query methods share the
 * inherited cursor field: each one calls cursorClose and then stores the new cursor there before
 * returning it.
 */
package com.zensaro.cloud.alarm.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class RingCallDB extends DB {

	private static final String DATABASE_NAME = "RingCall.db";
	private static final String TABLE_NAME = "ringCall";
	private static final int DATABASE_VERSION = 1;
	private static final String KEY_ID = "_id";
	private static final String KEY_HOUR = "hour";
	private static final String KEY_MINUTE = "minute";
	public static final String KEY_DAYS_OF_WEEK = "daysofweek";
	public static final String KEY_TAG = "tag";
	private static final String KEY_STATE = "state";
	private static final String KEY_VIBRATOR = "vibrate";
	private static final String KEY_ALARMRING = "alarmring";
	private static final String KEY_ALARMRINGTYPE = "alarmringtype";
	private static final String KEY_ALARMRING_VOLSTRONGGER = "volstrongger";
	private static final String KEY_ALARMRING_VOLUME = "volume";
	private static final String KEY_RINGDUR_TYPE = "ringdur";
	private static final String KEY_RINGDUR_SECS = "secs";

	private static final String KEY_ALARMING_QUARTER = "querter";
	private static final String KEY_ALARMING_NEXTTIME = "nexttime";

	/**
	 * Column order for every query; each ALARM_*_INDEX constant below is the position of its
	 * column in this array, so reordering one requires changing the other.
	 */
	private static final String[] KEY_QUERY_COLUMNS = { KEY_ID, KEY_HOUR,
			KEY_MINUTE, KEY_STATE, KEY_DAYS_OF_WEEK, KEY_TAG, KEY_VIBRATOR,
			KEY_ALARMRINGTYPE, KEY_ALARMRING, KEY_ALARMRING_VOLSTRONGGER,
			KEY_ALARMRING_VOLUME, KEY_RINGDUR_TYPE, KEY_RINGDUR_SECS,
			KEY_ALARMING_QUARTER, KEY_ALARMING_NEXTTIME };

	public static final int ALARM_ID_INDEX = 0;
	public static final int ALARM_HOUR_INDEX = 1;
	public static final int ALARM_MINUTES_INDEX = 2;
	public static final int ALARM_STATE_INDEX = 3;
	public static final int ALARM_DAYS_OF_WEEK_INDEX = 4;
	public static final int ALARM_TAG_INDEX = 5;
	public static final int ALARM_VIBRATOR_INDEX = 6;
	public static final int ALARM_ALARMRINGTYPE_INDEX = 7;
	public static final int ALARM_ALARMRING_INDEX = 8;
	public static final int ALARM_ALARMRING_VOLSTRONGGER_INDEX = 9;
	public static final int ALARM_ALARMRING_VOLUME_INDEX = 10;
	public static final int ALARM_RINGDUR_TYPE_INDEX = 11;
	public static final int ALARM_RINGDUR_SECS_INDEX = 12;
	public static final int ALARM_ALARMRING_QUARTER_INDEX = 13;
	public static final int ALARM_NEXTTIME_INDEX = 14;

	/**
	 * Opens "RingCall.db" at schema version 1 and takes a writable handle at once, so every method
	 * can use db without reopening it.
	 */
	public RingCallDB(Context context) {
		myDbHelper = new MyDbHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		db = myDbHelper.getWritableDatabase();
	}

	private void createTable() {
		// Builds the table in the MAIN schema with bracket-quoted names; only id, hour and minute
		// are NOT NULL, and the column order matches KEY_QUERY_COLUMNS.
		final String CREATE_RINGCALL_SQL = "Create TABLE MAIN.["
				+ TABLE_NAME
				+ "]("
				+ "["
				+ KEY_ID
				+ "]"
				+ " integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "["
				+ KEY_HOUR
				+ "]"
				+ " integer NOT NULL,"
				+ "["
				+ KEY_MINUTE
				+ "]"
				+ " integer NOT NULL,"
				+ "["
				+ KEY_STATE
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_DAYS_OF_WEEK
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_TAG
				+ "]"
				+ " varchar(50),"
				+ "["
				+ KEY_VIBRATOR
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_ALARMRINGTYPE
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_ALARMRING
				+ "]"
				+ " varchar(50),"
				+ "["
				+ KEY_ALARMRING_VOLSTRONGGER
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_ALARMRING_VOLUME
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_RINGDUR_TYPE
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_RINGDUR_SECS
				+ "]"
				+ " integer,"
				+ "["
				+ KEY_ALARMING_QUARTER
				+ "]"
				+ " integer,"
				+ "[" + KEY_ALARMING_NEXTTIME + "]" + " integer)";

		db.execSQL(CREATE_RINGCALL_SQL);
	}

	/**
	 * Creates the table only when tabbleIsExist reports it missing, so calling this on every open
	 * leaves existing rows in place; returns this for chaining.
	 */
	public RingCallDB openRingCallTB() throws SQLException {
		if (!tabbleIsExist(TABLE_NAME)) {
			createTable();
		}
		return this;
	}

	/**
	 * Matches rows with exactly this hour and minute, whatever their state.
	 */
	public Cursor queryRingCall(int hour, int minute) {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_HOUR + "='"
				+ hour + "' and " + KEY_MINUTE + "='" + minute + "'", null,
				null, null, null);
		return cursor;
	}

	/**
	 * Returns enabled alarms (state 1) whose next ring time is later than time, soonest first, so
	 * the first row is the next alarm due. Example: time 1000 with rows at 900, 1500 and 1200
	 * yields 1200, then 1500.
	 */
	public Cursor queryNextRingCall(long time) {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_STATE + "='1' and "
				+ KEY_ALARMING_NEXTTIME + ">" + time, null, null, null,
				KEY_ALARMING_NEXTTIME);
		return cursor;
	}

	public Cursor queryRingCall(int hour, int minute, int status) {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_HOUR + "='"
				+ hour + "' and " + KEY_MINUTE + "='" + minute + "' and "
				+ KEY_STATE + "='" + status + "'", null, null, null, null);
		return cursor;
	}

	/**
	 * Expects a non-empty hour array and a minute array at least as long, paired by index.
	 */
	public Cursor queryRingCall(int[] hour, int[] minute, int status) {
		cursorClose();
		// For hour {7, 8} and minute {30, 0} this builds (hour='7' and minute='30' or hour='8' and
		// minute='0'); since AND binds tighter than OR, each pair stays together, and the outer
		// parentheses make the state test below apply to every pair.
		String sqlStr = "(";
		for (int i = 0; i < hour.length; i++) {
			if (i == hour.length - 1) {
				sqlStr = sqlStr + KEY_HOUR + "='" + hour[i] + "' and "
						+ KEY_MINUTE + "='" + minute[i] + "'";
			} else {
				sqlStr = sqlStr + KEY_HOUR + "='" + hour[i] + "' and "
						+ KEY_MINUTE + "='" + minute[i] + "' or ";
			}
		}
		sqlStr = sqlStr + ")";
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, sqlStr + " and "
				+ KEY_STATE + "='" + status + "'", null, null, null, null);
		return cursor;
	}

	/**
	 * Passes the id as a bound argument rather than splicing it into the SQL.
	 */
	public Cursor queryRingCallById(String id) {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_ID + "=?",
				new String[] { id }, null, null, null);
		return cursor;
	}

	/**
	 * Returns every alarm sorted by time of day, earliest hour then minute first.
	 */
	public Cursor queryAllRingCall() {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, null, null, null,
				null, KEY_HOUR + " asc," + KEY_MINUTE + " asc");
		return cursor;
	}

	public Cursor queryAllOnRingCall() {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_STATE + "=1",
				null, null, null, KEY_HOUR + " asc," + KEY_MINUTE + " asc");
		return cursor;
	}

	/**
	 * Selects the same rows as queryRingCall(hour, minute), with an ordering clause added.
	 */
	public Cursor queryNearRingCall(int hour, int min) {
		cursorClose();
		cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_HOUR + "='"
				+ hour + "' and " + KEY_MINUTE + "='" + min + "'", null, null,
				null, KEY_HOUR + " asc," + KEY_MINUTE + " asc");
		return cursor;
	}

	/**
	 * Returns the new row id that SQLiteDatabase.insert gives, or -1 if the insert fails.
	 */
	public long insertRingCall(int hour, int minute, int status, int days,
			String msg, int check, String ring, int ringtype, int stronger,
			int volume, int ringdur, int secs, int quarter, long nexttime) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_HOUR, hour);
		cv.put(KEY_MINUTE, minute);
		cv.put(KEY_STATE, status);
		cv.put(KEY_DAYS_OF_WEEK, days);
		cv.put(KEY_TAG, msg);
		cv.put(KEY_VIBRATOR, check);
		cv.put(KEY_ALARMRING, ring);
		cv.put(KEY_ALARMRINGTYPE, ringtype);
		cv.put(KEY_ALARMRING_VOLSTRONGGER, stronger);
		cv.put(KEY_ALARMRING_VOLUME, volume);
		cv.put(KEY_RINGDUR_TYPE, ringdur);
		cv.put(KEY_RINGDUR_SECS, secs);
		cv.put(KEY_ALARMING_QUARTER, quarter);
		cv.put(KEY_ALARMING_NEXTTIME, nexttime);
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}

	/**
	 * Changes only the state column of one row; returns the number of rows updated, 0 when no row
	 * has that id.
	 */
	public int updateRingCallState(String id, int status) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_STATE, status);
		int row = db.update(TABLE_NAME, cv, KEY_ID + "=?",
				new String[] { id });
		return row;
	}

	public int updateRingCall(int hour, int minute, int days, String msg,
			int check, String ring, int ringtype, int stronger, int volume,
			int ringdur, int secs, int quarter, long nexttime, String id) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_HOUR, hour);
		cv.put(KEY_MINUTE, minute);
		cv.put(KEY_DAYS_OF_WEEK, days);
		cv.put(KEY_TAG, msg);
		// Saving an edit always sets state to 1, so an alarm that was switched off becomes enabled
		// again.
		cv.put(KEY_STATE, 1);
		cv.put(KEY_VIBRATOR, check);
		cv.put(KEY_ALARMRING, ring);
		cv.put(KEY_ALARMRINGTYPE, ringtype);
		cv.put(KEY_ALARMRING_VOLSTRONGGER, stronger);
		cv.put(KEY_ALARMRING_VOLUME, volume);
		cv.put(KEY_RINGDUR_TYPE, ringdur);
		cv.put(KEY_RINGDUR_SECS, secs);
		cv.put(KEY_ALARMING_QUARTER, quarter);
		cv.put(KEY_ALARMING_NEXTTIME, nexttime);
		int row = db.update(TABLE_NAME, cv, KEY_ID + "=?",
				new String[] { id });
		return row;
	}

	/**
	 * Rewrites only the stored next ring time, which queryNextRingCall filters and sorts on.
	 */
	public int updateNextTime(String id, long nexttime) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_ALARMING_NEXTTIME, nexttime);
		int row = db.update(TABLE_NAME, cv, KEY_ID + "=?",
				new String[] { id });
		return row;
	}

	/**
	 * Removes the whole row with this id and returns how many rows were deleted.
	 */
	public int deleteRingCallState(String id) {
		int row = db.delete(TABLE_NAME, KEY_ID + "=?",
				new String[] { id });
		return row;
	}

}
