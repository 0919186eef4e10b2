/*
 * Looks up a link for the given ring type and stores it as the player-test link. When the task has
 * finished, it flags a test error if no link was obtained. In every case it then asks the test
 * engine to play.
 */
package com.zensaro.cloud.alarm.main.task;

import android.os.AsyncTask;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.server.AlarmServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadTestLinkTask extends AsyncTask<Void, Void, Integer> {
	private int ringType;
	private AlarmServer alarmServer;

	public DownLoadTestLinkTask(int downLoadType) {
		this.ringType = downLoadType;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		alarmServer = new AlarmServer();
		JSONArray result = alarmServer.getNewsLink(ringType);
		RingCallApplication.getInstance().setPlayerTestLink(null);

		if (result != null) {
			try {
				JSONObject pathObject = result.getJSONObject(0);
				// The result field is compared as text, so both a numeric 1 and the string "1"
				// count as success.
				if (pathObject.get("result").toString().equals("1")) {
					RingCallApplication.getInstance().setPlayerTestLink(pathObject.get("msg").toString());
					return 1;
				} else {
					return -1;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Each return path of doInBackground yields 1 or -1, and only -1 marks the test as failed
		// before play is called.
		if (result.intValue() == -1) {
			RingCallApplication.getInstance().setPlayerTestError(true);
		}
		RingCallApplication.getInstance().getPlayerTestEngineInterface().play();
	}

}
