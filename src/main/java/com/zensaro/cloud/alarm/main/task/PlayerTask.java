/*
 * Reports a play event to the server in the background: the user, ring type and listen type. The
 * report is skipped entirely when the application's DEBUG flag is set. When the result is 1, it
 * stores the server's logId in shared preferences under the caller's key. It also saves the
 * returned userId if none was known and asks the application to upload pending logs.
 */
package com.zensaro.cloud.alarm.main.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.server.AlarmServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送播放信息的异步线程类
 */
public class PlayerTask extends AsyncTask<Void, Void, Void> {
	private AlarmServer alarmServer = null;
	private int ringType;
	private int listenType;
	private String key;

	public PlayerTask(int ringType, int listenType, String key) {
		this.ringType = ringType;
		this.listenType = listenType;
		this.key = key;
	}

	@Override
	protected Void doInBackground(Void... params) {
		alarmServer = new AlarmServer();
		JSONArray result = null;
		if (!RingCallApplication.DEBUG) {
			result = alarmServer.sendPlayerMsg(RingCallApplication.getInstance().getUserId(), ringType, listenType);
		}
		if (result != null) {
			try {
				JSONObject json_data = result.getJSONObject(0);
				if (json_data.getInt("result") == 1) {
					SharedPreferences sp = RingCallApplication.getInstance().getSharedPreferences();
					SharedPreferences.Editor edit = sp.edit();
					if (RingCallApplication.getInstance().getUserId() == 0) {
						edit.putInt("userId", json_data.getInt("userId"));
					}
					// The remove and the put go into one editor, and the commit applies both, so
					// the key ends up holding the new logId.
					edit.remove(key);

					edit.putInt(key, json_data.getInt("logId"));
					edit.commit();
					RingCallApplication.getInstance().uploadLog();// 上传播放日志
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

}
