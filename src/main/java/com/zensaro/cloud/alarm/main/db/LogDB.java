/*
 * Keeps a log table in the same "db.Alarm" database, each row pairing a logid with a timecount
 * taken from a ListenLog. openLogTB creates the table if it is missing and should be called first.
 * Query methods call cursorClose and then keep the new cursor in the shared field inherited from
 * DB. Writes go straight through the shared database handle.
 */
package com.zensaro.cloud.alarm.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.zensaro.cloud.alarm.main.alarm.ListenLog;

public class LogDB extends DB {

    private static final String KEY_ID = "_id";
    private static final String KEY_LOG_ID = "logid";
    private static final String KEY_TIME_COUNT = "timecount";

    
    private static final String TABLE_NAME = "log";
    
    private static final String[] KEY_QUERY_COLUMNS = new String[] {KEY_ID, KEY_LOG_ID, KEY_TIME_COUNT
        };

    public static final int LOG_ID_INDEX = 0;
    public static final int LOG_LOG_ID_INDEX = 1;
    public static final int LOG_TIME_COUNT_INDEX = 2;

    
    public LogDB(Context context) {
        // Same file name and version as AlarmDB, so the log table sits beside ringCall in one
        // database.
        myDbHelper = new MyDbHelper(context, "db.Alarm", null, 4);
        db = myDbHelper.getWritableDatabase();
    }
    
    //创建表
    private void createTable(){
        String CREATE_RINGCALL_TABLE = "Create TABLE MAIN.[log]("
                + "[_id] integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "[logid] integer NOT NULL,"
                + "[timecount] integer)";
        db.execSQL(CREATE_RINGCALL_TABLE);
    }
    
    //判断是否存在
    public LogDB openLogTB() throws SQLException{
        if(!tabbleIsExist(TABLE_NAME)){
             createTable();
        }
        return this;
    }
    
    
    
    //查询全部
    public Cursor queryAllLog(){
        cursorClose();
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, null, null,
                null, null, null);
        return cursor;
    }

    
    //添加log
    public int addLog(ListenLog log){
        ContentValues cv = new ContentValues();
        cv.put(KEY_LOG_ID, log.getLogId());
        cv.put(KEY_TIME_COUNT, log.getTimeCount());
        int row = (int)db.insert(TABLE_NAME, null, cv);
        return row;
    }
    
    //检查log
    public Cursor checkLog(ListenLog log){
        cursorClose();
        // Finds existing rows whose logid equals the given log's id.
        cursor = db.query(TABLE_NAME, KEY_QUERY_COLUMNS, KEY_LOG_ID + "='" + log.getLogId() + "'", null,
                null, null, null);
        return cursor;
    }
    
    //更新log
    public int updateLog(ListenLog updateLog, ListenLog log){
        
        // updateLog uses two logs: updateLog only picks the row by its _id, while log supplies the
        // new logid and timecount.
        Log.v("id", String.valueOf(updateLog.getId()));
        Log.v("time", String.valueOf(log.getTimeCount()));
        ContentValues cv = new ContentValues();
        cv.put(KEY_LOG_ID, log.getLogId());
        cv.put(KEY_TIME_COUNT, log.getTimeCount());
        int row = db.update(TABLE_NAME, cv, KEY_ID + "=" + "'" + updateLog.getId() + "'", null);
        return row;
    }
    
    /**
     * Deletes by the row's _id, not by its logid, and returns the number of rows removed.
     */
    public int deleteLog(int id){
        int row = db.delete(TABLE_NAME, KEY_ID + "=" + "'" + id + "'", null);
        return row;
    }
    
}
