/*
 * Schedules the minute tick. Each start cancels the previous repeating alarm and sets a new
 * wake-up broadcast to AlarmReceiver_ every 60 seconds. Its static flags are shared with other
 * classes: SERVICES_START records whether the service exists, and ALARM_CALL tells the receiver
 * whether a tick is the first one since rescheduling.
 */
package com.zensaro.cloud.alarm.main.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zensaro.cloud.alarm.main.receiver.AlarmReceiver_;

public class RingCallService extends Service {

	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent = null;
	public static boolean SERVICES_START = false;
	public static boolean ALARM_CALL = false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		SERVICES_START = true;
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SERVICES_START = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(alarmManager!=null){
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
    	}
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, AlarmReceiver_.class);
		i.setAction("play");
        pendingIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        // A start time of 0 is already past, so the first broadcast fires at once and then repeats
        // every 1000*60 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, 1000*60, pendingIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
