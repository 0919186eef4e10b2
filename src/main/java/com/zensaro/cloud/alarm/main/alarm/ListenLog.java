package com.zensaro.cloud.alarm.main.alarm;

import android.database.Cursor;

import com.zensaro.cloud.alarm.main.db.LogDB;

/**
 * A stop report kept in the log table until it can be re-sent: row id, server log id and the
 * seconds listened.
 */
public class ListenLog {
    private int id;
    private int logId;
    private int timeCount;

    /**
     * An empty report. id stays 0 because there is no setter for it.
     */
    public ListenLog() {
    }

    /**
     * The cursor must already sit on a row of the log table; only the current row is read.
     */
    public ListenLog(Cursor c) {
        id = c.getInt(LogDB.LOG_ID_INDEX);
        logId = c.getInt(LogDB.LOG_LOG_ID_INDEX);
        timeCount = c.getInt(LogDB.LOG_TIME_COUNT_INDEX);
    }

    public int getId() {
        return id;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public int getTimeCount() {
        return timeCount;
    }

    public void setTimeCount(int timeCount) {
        this.timeCount = timeCount;
    }
}
