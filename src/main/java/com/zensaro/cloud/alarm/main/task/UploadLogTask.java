/*
 * Resends each listed listen log to the server as a stop message. A log's database row is deleted
 * once the server answers with result 1. Entries that fail stay in the table. One database handle
 * is opened before the loop and closed after it.
 */
package com.zensaro.cloud.alarm.main.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.alarm.ListenLog;
import com.zensaro.cloud.alarm.main.db.LogDB;
import com.zensaro.cloud.alarm.main.server.AlarmServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传日志记录的异步线程任务类
 */
public class UploadLogTask extends AsyncTask<Void, Void, Void> {
	private List<ListenLog> list;

	public UploadLogTask(List<ListenLog> list) {
		this.list = list;
	}

	@Override
	protected Void doInBackground(Void... params) {
		LogDB logDb = new LogDB(RingCallApplication.getInstance().getApplicationContext());
		logDb.openLogTB();
		for (int i = 0; i < list.size(); i++) {
			Log.v("log", list.get(i).getLogId() + ":" + list.get(i).getTimeCount());
			AlarmServer alarmServer = new AlarmServer();
			JSONArray result = alarmServer.sendStopMsg(list.get(i).getLogId(), list.get(i).getTimeCount());
			if (result != null) {
				try {
					JSONObject json_data = result.getJSONObject(0);
					if (json_data.getInt("result") == 1) {
						// The row is deleted by the local id from getId, not by the logId that was
						// sent to the server.
						logDb.deleteLog(list.get(i).getId());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		logDb.close();
		return null;
	}

}
