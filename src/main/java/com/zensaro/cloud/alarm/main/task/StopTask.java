/*
 * Sends a stop message with a log id and the listened time count. If the reply is missing or its
 * result is not 1, the pair is written to the local log table instead. With DEBUG set, nothing is
 * sent or stored. Afterwards, on the main thread, the caller's preference key is removed unless
 * the task was built as a pause.
 */
package com.zensaro.cloud.alarm.main.task;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.alarm.ListenLog;
import com.zensaro.cloud.alarm.main.db.LogDB;
import com.zensaro.cloud.alarm.main.server.AlarmServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送停止信息的异步线程类
 */
public class StopTask extends AsyncTask<Void, Void, Void> {
	private AlarmServer alarmServer = null;
	private int logId;
	private int timeCount;
	private String key;
	/**
	 * Defaults to false, so the three-argument constructor always clears the key after the send.
	 */
	private boolean isPause = false;

	public StopTask(int logId, int timeCountTime, String key) {
		this.logId = logId;
		this.timeCount = timeCountTime;
		this.key = key;
	}

	public StopTask(int logId, int timeCountTime, String key, boolean isPause) {
		this.logId = logId;
		this.timeCount = timeCountTime;
		this.key = key;
		this.isPause = isPause;
	}

	@Override
	protected Void doInBackground(Void... params) {
		alarmServer = new AlarmServer();
		if (!RingCallApplication.DEBUG) {
			JSONArray result = alarmServer.sendStopMsg(logId, timeCount);
			if (result != null) {
				try {
					JSONObject json_data = result.getJSONObject(0);
					if (json_data.getInt("result") != 1) {
						addLog(logId, timeCount);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {// 如果返回为空将信息存入数据库
				addLog(logId, timeCount);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!isPause) {
			SharedPreferences sp = RingCallApplication.getInstance().getSharedPreferences();
			SharedPreferences.Editor edit = sp.edit();
			edit.remove(key);
			edit.commit();
		}
	}

	private void addLog(int logId, int timeCountTime) {
		LogDB logDb = new LogDB(RingCallApplication.getInstance().getApplicationContext());
		logDb.openLogTB();
		ListenLog log = new ListenLog();
		log.setLogId(logId);
		log.setTimeCount(timeCountTime);
		// Each row that checkLog finds for this log is passed to updateLog along with the new
		// entry. With no match, a new row is added, so repeated failures do not insert duplicates.
		Cursor cursor = logDb.checkLog(log);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ListenLog logTemp = new ListenLog(cursor);
				logDb.updateLog(logTemp, log);
			}
		} else {
			logDb.addLog(log);
		}
		logDb.close();
	}

}
