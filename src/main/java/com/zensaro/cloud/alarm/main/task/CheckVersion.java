/*
 * Asks the server for version data off the main thread. When it can build a Version, it posts that
 * Version to the caller's handler as a CHECK_UPDATE message. When there is no reply, or the reply
 * is refused, it sends nothing.
 */
package com.zensaro.cloud.alarm.main.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zensaro.cloud.alarm.main.alarm.Version;
import com.zensaro.cloud.alarm.main.server.AlarmServer;

import org.json.JSONObject;

public class CheckVersion extends AsyncTask<Void, Void, Version> {
	private Handler handler;
	
	public CheckVersion(Handler handler)
	{
		this.handler=handler;
	}
	@Override
	protected Version doInBackground(Void... params) {
		AlarmServer alarmServer=new AlarmServer();
		JSONObject json_data=alarmServer.checkVersion();
		if(json_data!=null)
		{
			// A reply that contains a "result" field means no update. Any other object is parsed
			// into a Version.
			if(json_data.has("result"))
			{
				return null;
			}
			else
			{
				return new Version(json_data);
			}
		}
		else
		{
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Version result)
	{
		super.onPostExecute(result);
		if(result!=null)
		{
			//检测到更新
			Message msg=new Message();
			msg.what=Version.CHECK_UPDATE;
			msg.obj=result;
			handler.sendMessage(msg);
		}
	}

}
