/*
 * Resolves a play link for a ring type and stores the link and ring type on the application
 * singleton. It then starts PlayerService with the play action, passing the alarm's tag, id, time
 * and ring type as extras. The service is started whatever the lookup's outcome, so it must read
 * the stored link itself.
 */
package com.zensaro.cloud.alarm.main.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.server.AlarmServer;
import com.zensaro.cloud.alarm.main.services.PlayerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLinkTask extends AsyncTask<Void, Void, Integer> {
	private int ringType;
	private AlarmServer alarmServer;
	private String alarmTag;
	private Context context;
	private int alarmID;
	private String alarmTime;

	public PlayerLinkTask(Context context, String alarmTag, int alarmID, String alarmTime, int ringType) {
		this.context = context;
		this.alarmTag = alarmTag;
		this.alarmID = alarmID;
		this.alarmTime = alarmTime;
		this.ringType = ringType;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		alarmServer = new AlarmServer();
		JSONArray result = alarmServer.getNewsLink(ringType);
		if (result != null) {
			try {
				JSONObject pathObject = result.getJSONObject(0);
				if (pathObject.getInt("result") == 1) {
					RingCallApplication.getInstance().setLink(pathObject.get("msg").toString());
					RingCallApplication.getInstance().setPlayRingType(ringType);
					return 1;
				}
				// Only a parsed reply whose result is not 1 clears the link. A null reply or a
				// JSONException leaves whatever link was stored before, unlike DownLoadLinkTask,
				// which clears the link first.
				RingCallApplication.getInstance().setLink(null);
				return -1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		startAction();
	}

	private void startAction() {
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction("play");
		intent.putExtra("alarmTag", alarmTag);
		intent.putExtra("ringType", ringType);
		intent.putExtra("alarmTime", alarmTime);
		intent.putExtra("alarmID", alarmID);
		context.startService(intent);
	}

}
