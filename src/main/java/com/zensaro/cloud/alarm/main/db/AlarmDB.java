/*
 * Stores alarms in the ringCall table of the "db.Alarm" SQLite database, using the helper,
 * database and cursor fields inherited from DB. openAlarmTB creates the table if it is missing and
 * should be called before any query or write. Each query method calls cursorClose and then keeps
 * its result in the shared cursor field while also returning it. Write methods flatten Alarm_
 * fields into ContentValues, storing booleans as 1 or 0.
 */
package com.zensaro.cloud.alarm.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.zensaro.cloud.alarm.main.alarm.Alarm_;

public class AlarmDB extends DB{

    private static final String KEY_ID = "_id";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_STATE = "state";
    public static final String KEY_DAYS_OF_WEEK = "daysofweek";
    public static final String KEY_TAG = "tag";
    private static final String KEY_VIBRATOR = "vibrate";
    private static final String KEY_ALARMRINGTYPE = "alarmringtype";
    private static final String KEY_ALARMRING = "alarmring";
    private static final String KEY_ALARMRING_VOLSTRONGGER = "volstrongger";
    private static final String KEY_ALARMRING_VOLUME = "volume";
    private static final String KEY_RINGDUR_TYPE = "ringdur";
    private static final String KEY_RINGDUR_SECS = "secs";
    private static final String KEY_ALARMING_QUARTER = "querter";
    private static final String KEY_ALARMING_NEXTTIME = "nexttime";
    private static final String KEY_ALARM_RING_TYPE  = "ringtype";
    
    private static final String TABLE_NAME = "ringCall";
    
    /**
     * Alarm_(Cursor) reads these columns by position, so this order must match the ALARM_*_INDEX
     * constants below, e.g. ringtype is last at 15.
     */
    private static final String[] KEY_QUERY_COLUMNS = new String[] {
        KEY_ID, KEY_HOUR, KEY_MINUTE, KEY_STATE, KEY_DAYS_OF_WEEK, KEY_TAG, KEY_VIBRATOR, KEY_ALARMRINGTYPE,
        KEY_ALARMRING, KEY_ALARMRING_VOLSTRONGGER, KEY_ALARMRING_VOLUME, KEY_RINGDUR_TYPE, KEY_RINGDUR_SECS,
        KEY_ALARMING_QUARTER, KEY_ALARMING_NEXTTIME, KEY_ALARM_RING_TYPE
    };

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
    public static final int ALARM_ALARMRING_QUARTER_INDEX= 13;
    public static final int ALARM_NEXTTIME_INDEX= 14;
    public static final int ALARM_RING_TYPE_INDEX= 15;
    
    /**
     * Opens the same file name and schema version as LogDB, so both classes work on one database.
     */
    public AlarmDB(Context context) {
        myDbHelper = new MyDbHelper(context, "db.Alarm", null, 4);
        db = myDbHelper.getWritableDatabase();
    }
    
    //创建表
    private void createTable(){
        String CREATE_RINGCALL_TABLE = "Create TABLE MAIN.[ringCall]("
                + "[_id] integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "[hour] integer NOT NULL,"
                + "[minute] integer NOT NULL,"
                + "[state] integer,"
                + "[daysofweek] integer,"
                + "[tag] varchar(50),"
                + "[vibrate] integer,"
                + "[alarmringtype] integer,"
                + "[alarmring] varchar(50),"
                + "[volstrongger] integer,"
                + "[volume] integer,"
                + "[ringdur] integer,"
                + "[secs] integer,"
                + "[querter] integer,"
                + "[nexttime] integer,"
                + "[ringtype] integer"
                + ")";
        db.execSQL(CREATE_RINGCALL_TABLE);
    }
    
    //判断是否存在
    public AlarmDB openAlarmTB() throws SQLException{
        // Creates the table only when it is absent, and never changes the columns of an existing
        // one.
        if(!tabbleIsExist(TABLE_NAME)){
             createTable();
        }
        return this;
    }
    
    //指定时间闹钟查询
    public Cursor queryAlarm(int hour, int minute, int state){
        cursorClose();
        // Numbers are compared as quoted text; SQLite's integer affinity on these columns converts
        // '7' to 7, so the comparison still matches.
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_HOUR + "='"+ hour + "' and " + KEY_MINUTE + "='" + minute + "' and " + KEY_STATE + "='" + state + "'", null,
                null, null, null);
        return cursor;
    }
    
    //指定时间闹钟查询
    public Cursor queryAlarm(int[] hour, int[] minute, int state){
        // minute needs at least hour.length entries; e.g. hours {7,8} and minutes {0,30} give
        // "(hour='7' and minute='0' or hour='8' and minute='30') and state='…'", where AND binds
        // before OR and the parentheses make state apply to every pair.
        cursorClose();
        String where = "(";
        for(int i = 0; i < hour.length; i++){
            if(i == hour.length -1){
                where = where + KEY_HOUR + "='" + hour[i] + "' and " + KEY_MINUTE + "=" + "'" +minute[i] + "'";
            }
            else{
                where = where + KEY_HOUR + "='" + hour[i] + "' and " + KEY_MINUTE + "=" + "'"+ minute[i] + "' or ";
            }
        } 
        where = where +")";
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, where + " and " + KEY_STATE  + "=" + "'" + state + "'", null,
                null, null, null);
        return cursor;
    }
    
    //查询全部
    public Cursor queryAllAlarm(){
        cursorClose();
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, null, null,
                null, null, KEY_HOUR + " asc," + KEY_MINUTE + " asc");
        return cursor;
    }
    
    //按照id查找
    public Cursor queryAlarmById(String alarmID) {
        cursorClose();
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_ID + "=?"
                , new String[] {alarmID}, null, null, null);
        return cursor;
    }
    
    //查询最小的闹钟时间
    public Cursor queryNextAlarm(long currentTim){
        cursorClose();
        // Keeps only enabled alarms (state 1) whose nexttime is strictly after currentTim, in
        // ascending order, so the first row is the soonest alarm.
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_STATE  + "=" + "'" + 1 + "'"
                + " and " + KEY_ALARMING_NEXTTIME + ">" + currentTim, null, null, null, 
                KEY_ALARMING_NEXTTIME);
        return cursor;
    }
    
    //添加闹钟
    public int addAlarm(Alarm_ alarm){
        // The state is always written as 1 whatever alarm.state holds, and _id is left to
        // AUTOINCREMENT; returns the new row id cast to int, or -1 if insert fails.
        ContentValues cv = new ContentValues();
        cv.put(KEY_HOUR, alarm.hour);
        cv.put(KEY_MINUTE, alarm.minutes);
        cv.put(KEY_DAYS_OF_WEEK,alarm.daysOfWeek.getDays());
        cv.put(KEY_TAG, alarm.tag);
        cv.put(KEY_STATE, 1);
        if(alarm.vibrate){
            cv.put(KEY_VIBRATOR, 1);
        }
        else{
            cv.put(KEY_VIBRATOR, 0);
        }
        cv.put(KEY_ALARMRING, alarm.alarmRing);
        cv.put(KEY_ALARMRINGTYPE,alarm.alarmRingType);
        if(alarm.ringVolstrongger){
            cv.put(KEY_ALARMRING_VOLSTRONGGER, 1);
        }
        else{
            cv.put(KEY_ALARMRING_VOLSTRONGGER, 0);
        }
        cv.put(KEY_ALARMRING_VOLUME, alarm.volume);
        cv.put(KEY_RINGDUR_TYPE, alarm.ringdurType);
        cv.put(KEY_RINGDUR_SECS,alarm.ringdurSecs);
        if(alarm.ringQuarter){
            cv.put(KEY_ALARMING_QUARTER, 1);
        }
        else{
            cv.put(KEY_ALARMING_QUARTER, 0); 
        }
        cv.put(KEY_ALARMING_NEXTTIME, alarm.nextTime);
        cv.put(KEY_ALARM_RING_TYPE, alarm.ringType);
        int row = (int)db.insert(TABLE_NAME, null, cv);
        return row;
    }
    
    //更新闹钟
    public int updateAlarm(Alarm_ alarm){
        // Matches the row by alarm.id and also forces state to 1; returns the number of rows
        // changed, which is 0 when no row has that id.
        ContentValues cv = new ContentValues();
        cv.put(KEY_HOUR, alarm.hour);
        cv.put(KEY_MINUTE, alarm.minutes);
        cv.put(KEY_DAYS_OF_WEEK,alarm.daysOfWeek.getDays());
        cv.put(KEY_TAG, alarm.tag);
        cv.put(KEY_STATE, 1);
        if(alarm.vibrate){
            cv.put(KEY_VIBRATOR, 1);
        }
        else{
            cv.put(KEY_VIBRATOR, 0);
        }
        cv.put(KEY_ALARMRING, alarm.alarmRing);
        cv.put(KEY_ALARMRINGTYPE,alarm.alarmRingType);
        if(alarm.ringVolstrongger){
            cv.put(KEY_ALARMRING_VOLSTRONGGER, 1);
        }
        else{
            cv.put(KEY_ALARMRING_VOLSTRONGGER, 0);
        }
        cv.put(KEY_ALARMRING_VOLUME, alarm.volume);
        cv.put(KEY_RINGDUR_TYPE, alarm.ringdurType);
        cv.put(KEY_RINGDUR_SECS,alarm.ringdurSecs);
        if(alarm.ringQuarter){
            cv.put(KEY_ALARMING_QUARTER, 1);
        }
        else{
            cv.put(KEY_ALARMING_QUARTER, 0);
        }
        cv.put(KEY_ALARMING_NEXTTIME, alarm.nextTime);
        cv.put(KEY_ALARM_RING_TYPE, alarm.ringType);
        int row = db.update(TABLE_NAME, cv, KEY_ID + "=" + "'" + alarm.id + "'", null);
        return row;
    }
    
    //设置闹钟运行或者放置
    public int setAlarmState(String AlarmID, int ringState){
        // Changes only the state column and leaves the other settings of the row as they are.
        ContentValues cv = new ContentValues();
        cv.put(KEY_STATE, ringState);
        int row = db.update(TABLE_NAME, cv, KEY_ID + "=?", new String[] {AlarmID});
        return row; 
    }
    
    //设置闹钟下次运行时间
    public int setNextTime(String alarmId, long nextTime){
        // Changes only nexttime, which queryNextAlarm filters and sorts on.
        ContentValues cv = new ContentValues();
        cv.put(KEY_ALARMING_NEXTTIME, nextTime);
        int row = db.update(TABLE_NAME, cv, KEY_ID + "=?", new String[] {alarmId});
        return row; 
    }
    
    //删除闹钟
    public int deleteAlarm(String alarmID){
        // Returns the number of rows removed, which is 0 when the id is not found.
        int row = db.delete(TABLE_NAME, KEY_ID + "=?", new String[] {alarmID});
        return row;
    }
    
}
