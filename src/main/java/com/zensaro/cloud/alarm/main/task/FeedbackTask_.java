/*
 * Sends the feedback text to the server, together with the current user id and the app version
 * code, and reports success or a connection error to the caller's handler. On success the server's
 * msg value is read as a user id. That id is saved to shared preferences only when the application
 * has no user id yet, meaning the id is 0.
 */
package com.zensaro.cloud.alarm.main.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.alarm.Version;
import com.zensaro.cloud.alarm.main.server.AlarmServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackTask_ extends AsyncTask<Void, Void, Integer>
{
	private AlarmServer alarmServer=null;
	private int userId=0;
	private String feedback=null;
	private Handler handler=null;
	public FeedbackTask_(String feedback,Handler handler)
	{
		this.feedback=feedback;
		this.handler=handler;
	}
	@Override
	protected Integer doInBackground(Void... params) {
		alarmServer=new AlarmServer();
		JSONArray result=alarmServer.sendFeedBack(RingCallApplication.getInstance().getUserId(),Version.getAppVerCode(RingCallApplication.getInstance()), 1, feedback);
		if(result!=null)
		{
			try {
				JSONObject json_data=result.getJSONObject(0);
				// Success means "1" in result, compared as text. A missing key throws
				// JSONException, which falls through to -1 and so reaches the handler as
				// CONNECT_ERROR.
				if(json_data.get("result").toString().equals("1"))
				{
					userId=json_data.getInt("msg");
					return 1;
				}
				else
				{
					return -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return -1;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		System.out.println("result:"+result);
		if(result.intValue()==1)
		{
			// An id the application already holds is never overwritten. Only a first-time user
			// gets the id returned by the server.
			if(RingCallApplication.getInstance().getUserId()==0)
			{
				SharedPreferences sp=RingCallApplication.getInstance().getSharedPreferences();
				SharedPreferences.Editor edit=sp.edit();
				edit.putInt("userId", userId);
				edit.commit();
			}
			handler.sendEmptyMessage(Main_.FEEDBACK_SUCCESS);
		}
		else
		{
			handler.sendEmptyMessage(Main_.CONNECT_ERROR);
		}
	}

}
