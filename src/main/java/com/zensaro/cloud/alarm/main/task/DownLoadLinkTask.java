/*
 * Fetches a download link for the alarm's ring type in the background and stores it, with that
 * ring type, on the application singleton. It then starts PlayerService twice: first with the
 * bind_listener action, then with download. The service is started whatever the outcome of the
 * lookup.
 */
package com.zensaro.cloud.alarm.main.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.server.AlarmServer;
import com.zensaro.cloud.alarm.main.services.PlayerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadLinkTask extends AsyncTask<Void, Void, Integer> {
	private AlarmServer alarmServer;
	private Alarm_ alarm;
	private Context context;

	public DownLoadLinkTask(Context context, Alarm_ alarm) {
		this.context = context;
		this.alarm = alarm;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		alarmServer = new AlarmServer();
		Log.v("alarm.ringType", alarm.ringType + "");
		JSONArray result = alarmServer.getNewsLink(alarm.ringType);
		// The link is cleared before the reply is checked, so a missing, refused or malformed
		// reply leaves the service a null link instead of a stale one from an earlier run.
		RingCallApplication.getInstance().setLink(null);
		if (result != null) {
			try {
				JSONObject pathObject = result.getJSONObject(0);
				if (pathObject.getInt("result") == 1) {
					RingCallApplication.getInstance().setLink(pathObject.get("msg").toString());
					RingCallApplication.getInstance().setDownLoadRingType(alarm.ringType);
					return 1;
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
		downloadService();
	}

	private void downloadService() {
		Intent i = new Intent(context, PlayerService.class);
		// The same Intent is reused, and each startService call carries the action set just before
		// it, so bind_listener is sent ahead of download.
		i.setAction("bind_listener");
		context.startService(i);
		i.setAction("download");
		context.startService(i);
	}

}
