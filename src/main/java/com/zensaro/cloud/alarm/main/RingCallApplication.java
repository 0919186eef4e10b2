/*
 * Application-wide hub for the alarm app: onCreate records the singleton and starts
 * RingCallService, and other components reach shared state through getInstance(). Two PlayerEngine
 * proxies (main and test) forward calls to concrete engines registered through
 * setConcretePlayerEngine/setConcretePlayerTestEngine; until one is registered, they send action
 * intents to PlayerService or PlayerTestService instead. It also works out the next alarm time
 * from an hour, a minute and a weekday bit mask, and shows or cancels the ongoing alarm
 * notification. Other duties are toggling the keyguard, reading ids from the "user" preferences
 * and uploading stored listen logs.
 */
package com.zensaro.cloud.alarm.main;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.alarm.ListenLog;
import com.zensaro.cloud.alarm.main.db.LogDB;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.media.PlayerEngineListener;
import com.zensaro.cloud.alarm.main.services.PlayerService;
import com.zensaro.cloud.alarm.main.services.PlayerTestService;
import com.zensaro.cloud.alarm.main.services.RingCallService;
import com.zensaro.cloud.alarm.main.task.UploadLogTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RingCallApplication extends Application {

	/**
	 * Both showNotifi overloads post under this id, so a new notification replaces the previous
	 * one and notifiCancel removes whichever is showing.
	 */
	public static final int ALARM_NOTIFY_ID = 776776;
	public static final String BASEURL = "http://nr.alarmhost.example/";
	public static final String KEY_USERID = "userId";
	public static final String KEY_LOGID = "logId";
	public static final String KEY_TEST_LOGID = "testLogId";

	public static TelephonyManager mTelephonyManager;

	public static final int PHONE_TYPE = 1; // 1-铃声；2-来电

	public static boolean DEBUG = true;

	public int timeCount = 0;
	public int testTimeCount = 0;

	private static final String PREFERENCE_USER = "user";

	/**
	 * Assigned in onCreate; getInstance returns null before the application object has been
	 * created.
	 */
	private static RingCallApplication instance;

	public static RingCallApplication getInstance() {
		return instance;
	}

	private SharedPreferences mySharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		instance = this;
		startMainService();
	}

	/**
	 * IntentPlayerEngine forwards to the engine stored here; while it is null, play sends a "play"
	 * intent to PlayerService instead.
	 */
	public void setConcretePlayerEngine(PlayerEngine engine) {
		mServicePlayerEngine = engine;
	}

	public void setConcretePlayerTestEngine(PlayerEngine engine) {
		mServicePlayerTestEngine = engine;
	}

	/**
	 * Lazily creates one proxy and returns that same object on every later call, so the listener
	 * set through it stays in one place.
	 */
	public PlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}

	public PlayerEngine getPlayerTestEngineInterface() {
		if (mPlayerTestEngine == null) {
			mPlayerTestEngine = new PlayerTestEngine();
		}
		return mPlayerTestEngine;
	}

	/**
	 * The proxy stores the listener (returned later by fetchPlayerEngineListener) and may send a
	 * "bind_listener" intent.
	 */
	public void setPlayerEngineListener(PlayerEngineListener listener) {
		getPlayerEngineInterface().setListener(listener);
	}

	public void setPlayerTestEngineListener(PlayerEngineListener listener) {
		getPlayerTestEngineInterface().setListener(listener);
	}

	public PlayerEngineListener fetchPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public PlayerEngineListener fetchPlayerTestEngineListener() {
		return mPlayerTestEngineListener;
	}

	/**
	 * Each call sends a new start request; if PlayerService is already running, it receives the
	 * intent again with the given action.
	 */
	private void startAction(String action) {
		Intent intent = new Intent(this, PlayerService.class);
		intent.setAction(action);
		startService(intent);
	}

	private void startPlayTestAction(String action) {
		Intent intent = new Intent(this, PlayerTestService.class);
		intent.setAction(action);
		startService(intent);
	}

	/**
	 * Zero-pads both parts and puts spaces around the colon, e.g. (7, 5) gives "07 : 05" and (14,
	 * 30) gives "14 : 30".
	 */
	public String ringCallToString(int hour, int min) {
		String text = "";

		if (hour < 10) {
			text += "0" + hour;
		} else {
			text += hour;
		}

		text += " : ";

		if (min < 10) {
			text += "0" + min;
		} else {
			text += min;
		}

		return text;
	}

	/**
	 * Pads only single-digit values: 3 gives "03", while 12 and 123 are left as they are.
	 */
	public String timeToString(int time) {
		String text = "";
		if (time < 10) {
			text += "0" + time;
		} else {
			text += time;
		}
		return text;
	}

	/**
	 * Current time truncated to the whole minute (seconds forced to 00), in epoch milliseconds
	 * like getNextTime.
	 */
	public long getCurrentTime() throws ParseException {

		String timeText = "";
		Calendar nextDate = Calendar.getInstance();

		timeText += nextDate.get(Calendar.YEAR) + "-";// 指返回日期年
		timeText += timeToString(nextDate.get(Calendar.MONTH) + 1) + "-";// 指返回日期月份（0-11表示1-12月）
		timeText += timeToString(nextDate.get(Calendar.DATE)) + " "; // 1-31表示天
		timeText += timeToString(nextDate.get(Calendar.HOUR_OF_DAY)) + ":";
		timeText += timeToString(nextDate.get(Calendar.MINUTE)) + ":";
		timeText += "00";

		// Parsed like getNextTime, so both results can be compared directly.
		Date dateNext = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.parse(timeText);

		// Example: at 08:30:47 this returns the epoch milliseconds for 08:30:00 today.
		return dateNext.getTime();

	}

	/**
	 * Formats in the default time zone and drops the seconds that getNextTime sets to 00.
	 */
	public String nextTimeToString(long time) {
		SimpleDateFormat fm1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return fm1.format(time);
	}

	public long getNextTime(int alarmRepeat, int hour, int minute)
			throws ParseException {

		// index of today in the repeat bit mask: 0 = Monday ... 6 = Sunday
		int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday as 1 and Saturday as 7, so Sunday becomes 6 and every other day
		// shifts down by 2, e.g. Wednesday (4) becomes 2.
		if (week == 1) {
			week = 6;
		} else {
			week -= 2;
		}

		String timeText = "";
		Calendar nextDate = Calendar.getInstance();
		// One-shot alarm: a time equal to or earlier than the current minute moves to tomorrow. At
		// 08:30, an alarm for 08:30 goes to tomorrow and one for 08:31 stays today.
		if (alarmRepeat == 0) {
			if (hour * 60 + minute <= Calendar.getInstance().get(
					Calendar.HOUR_OF_DAY)
					* 60
					+ Calendar.getInstance().get(Calendar.MINUTE)) {
				nextDate.add(Calendar.DAY_OF_YEAR, 1);
			}
		} else {
			// i counts days ahead of today and tests bit (i + week) % 7. Example: on Friday (week
			// 4) with only Monday's bit set (mask 1), i = 3 gives bit 0, so three days are added.
			// When only today's bit is set and its time has passed, i = 7 tests the same bit again
			// and adds a full week. A mask with none of bits 0–6 set adds no days.
			for (int i = 0; i < 8; i++) {
				if (((1 << ((i + week) % 7)) & alarmRepeat) != 0) {
					if (i != 0) {
						nextDate.add(Calendar.DAY_OF_YEAR, i);
						break;
					} else if (hour * 60 + minute > Calendar.getInstance().get(
							Calendar.HOUR_OF_DAY)
							* 60
							+ Calendar.getInstance().get(Calendar.MINUTE)) {
						// Today's bit is set and its time is still ahead, so the date stays today.
						break;
					}
				}
			}
		}
		// The date comes from nextDate, but the hour and minute come from the arguments, not from
		// the clock.
		timeText += nextDate.get(Calendar.YEAR) + "-";// 指返回日期年
		timeText += timeToString(nextDate.get(Calendar.MONTH) + 1) + "-";// 指返回日期月份（0-11表示1-12月）
		timeText += timeToString(nextDate.get(Calendar.DATE)) + " "; // 1-31表示天
		timeText += timeToString(hour) + ":";
		timeText += timeToString(minute) + ":";
		timeText += "00";

		// Parsed in the default time zone, which gives epoch milliseconds in any zone.
		Date dateNext = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.parse(timeText);

		return dateNext.getTime();
	}

	/**
	 * Set on every showNotifi and cleared by notifiCancel, so a cancel does nothing unless a
	 * notification was shown after the previous cancel.
	 */
	private NotificationManager mNotificationManager = null;

	/**
	 * Shows the alarm tag with the "HH : mm" time as the title. The ongoing flag keeps the user
	 * from dismissing it, and tapping it opens Main_ with the custom SHOW action.
	 */
	public void showNotifi(String ringTag, int hour, int min) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, Main_.class);
		PendingIntent contentIntent;
		Notification notification;
		notification = new Notification(R.drawable.main_alarm_sign, "新闹钟", 0);
		intent.setAction("com.zensaro.ring.SHOW");
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, ringTag + " "
				+ ringCallToString(hour, min), "", contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(ALARM_NOTIFY_ID, notification);
	}

	/**
	 * Builds the same ongoing notification with a custom layout. The text is the txt_next_time
	 * resource formatted with ringTag and the "yyyy-MM-dd HH:mm" next time, and the ring_time view
	 * is hidden.
	 */
	public void showNotifi(String ringTag, long nextTime) {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, Main_.class);
		PendingIntent contentIntent;
		Notification notification;

		notification = new Notification(R.drawable.notify_icon_small_, "new", 0);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews contentViews = new RemoteViews(getPackageName(),
				R.layout.notifycation_);
		contentViews.setImageViewResource(R.id.image, R.drawable.notify_icon);

		String str = getResources().getString(R.string.txt_next_time);

		// The resource string serves as the format, with ringTag as the first argument and the
		// formatted time as the second.
		str = String.format(str, ringTag, nextTimeToString(nextTime));

		contentViews.setTextViewText(R.id.text, str);

		contentViews.setViewVisibility(R.id.ring_time, View.GONE);

		notification.contentView = contentViews;
		notification.contentIntent = contentIntent;

		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(ALARM_NOTIFY_ID, notification);
	}

	public void notifiCancel() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(ALARM_NOTIFY_ID);
			mNotificationManager = null;
		}
	}

	/**
	 * Holds the lock from the last disableKeyguard call; enableKeyguard re-enables it and clears
	 * it, so a second enableKeyguard does nothing.
	 */
	private KeyguardManager.KeyguardLock kl = null;

	/**
	 * A new lock is created and stored on every call, but the keyguard is disabled only when the
	 * device is currently in restricted input mode.
	 */
	public void disableKeyguard() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("NewsAlarm");

		if (km.inKeyguardRestrictedInputMode()) {
			kl.disableKeyguard();
		}
	}

	public void enableKeyguard() {
		if (kl != null) {
			kl.reenableKeyguard();
			kl = null;
		}
	}

	/**
	 * Each of these id getters returns 0 when the key has never been written.
	 */
	public int getUserId() {
		return getSharedPreferences().getInt(KEY_USERID, 0);
	}

	public int getLogId() {
		return getSharedPreferences().getInt(KEY_LOGID, 0);
	}

	public int getTestLogId() {
		return getSharedPreferences().getInt(KEY_TEST_LOGID, 0);
	}

	/**
	 * This no-argument overload opens the private "user" preferences file once and caches it; the
	 * two-argument call inside goes to the Context method.
	 */
	public SharedPreferences getSharedPreferences() {
		if (mySharedPreferences == null) {
			mySharedPreferences = getSharedPreferences(PREFERENCE_USER,
					Context.MODE_PRIVATE);
		}
		return mySharedPreferences;
	}

	public void setTimeCount(int seconds) {
		timeCount = seconds;
	}

	public int getTimeCount() {
		return timeCount;
	}

	public int getTestTimeCount() {
		return testTimeCount;
	}

	public void setTestTimeCount(int testTimeCount) {
		this.testTimeCount = testTimeCount;
	}

	private PlayerEngine mIntentPlayerEngine;

	private PlayerEngine mPlayerTestEngine;

	/**
	 * Concrete engines registered from outside; each proxy checks for null before forwarding.
	 */
	private PlayerEngine mServicePlayerEngine;
	private PlayerEngine mServicePlayerTestEngine;

	private PlayerEngineListener mPlayerEngineListener;

	private PlayerEngineListener mPlayerTestEngineListener;

	/**
	 * Forwards pause, isPlaying, play and stop to the registered test engine. Without one, play
	 * starts PlayerTestService with "play" while pause and stop do nothing. getAlarmID always
	 * returns 0 and isStop always returns false.
	 */
	private class PlayerTestEngine implements PlayerEngine {

		@Override
		public boolean isReCreate() {
			return false;
		}

		@Override
		public void setReCreate(boolean b) {

		}

		@Override
		public int getAlarmID() {
			return 0;
		}

		@Override
		public void download() {

		}

		@Override
		public void pause() {
			if (mServicePlayerTestEngine != null) {
				mServicePlayerTestEngine.pause();
			}
		}

		@Override
		public boolean isPlaying() {
			return mServicePlayerTestEngine == null ? false
					: mServicePlayerTestEngine.isPlaying();
		}

		@Override
		public void play() {
			if (mServicePlayerTestEngine != null) {
				mServicePlayerTestEngine.play();
			} else {
				startPlayTestAction("play");
			}
		}

		@Override
		public void setListener(PlayerEngineListener listener) {
			mPlayerTestEngineListener = listener;
			// Calling it with a null listener and no registered engine sends nothing; with an
			// engine registered, the intent is sent even for null.
			if (mServicePlayerTestEngine != null
					|| mPlayerTestEngineListener != null) {
				startPlayTestAction("bind_listener");
			}

		}

		@Override
		public void stop() {
			if (mServicePlayerTestEngine != null) {
				mServicePlayerTestEngine.stop();
			}
		}

		@Override
		public void setAlarmID(int alarmID) {

		}

		@Override
		public boolean isStop() {
			return false;
		}

	}

	/**
	 * Proxy for the main player. isReCreate, getAlarmID and isStop fall back to false, 0 and true
	 * when no concrete engine is registered.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		@Override
		public boolean isReCreate() {
			return mServicePlayerEngine == null ? false : mServicePlayerEngine
					.isReCreate();
		}

		@Override
		public void setReCreate(boolean b) {

		}

		@Override
		public int getAlarmID() {
			return mServicePlayerEngine != null ? mServicePlayerEngine
					.getAlarmID() : 0;
		}

		@Override
		public void download() {

		}

		@Override
		public void pause() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.pause();
			}
		}

		@Override
		public boolean isPlaying() {
			return mServicePlayerEngine == null ? false : mServicePlayerEngine
					.isPlaying();
		}

		@Override
		public void play() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.play();
			} else {
				startAction("play");
			}
		}

		@Override
		public void setListener(PlayerEngineListener listener) {
			mPlayerEngineListener = listener;
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
				startAction("bind_listener");
			}
		}

		@Override
		public void stop() {
			// Unlike pause and play, stop always goes through a "stop" intent to PlayerService,
			// even when a concrete engine is registered.
			startAction("stop");

		}

		@Override
		public void setAlarmID(int alarmID) {

		}

		@Override
		public boolean isStop() {
			return mServicePlayerEngine == null ? true : mServicePlayerEngine
					.isStop();
		}

	}

	private int downLoadRingType = 1;

	private int playRingType = 1; // 0-铃声还未播； 1-铃声在播放；
									// 2-铃声播完了

	private int playTestRingType = 1; // 0-铃声还未播； 1-铃声在播放； 2-铃声播完了

	private String link = null;

	private String playerTestLink = null;

	private boolean playerTestError = false;

	public int getDownLoadRingType() {
		return downLoadRingType;
	}

	public void setDownLoadRingType(int downLoadRingType) {
		this.downLoadRingType = downLoadRingType;
	}

	public int getPlayRingType() {
		return playRingType;
	}

	public void setPlayRingType(int playRingType) {
		this.playRingType = playRingType;
	}

	public int getPlayTestRingType() {
		return playTestRingType;
	}

	public void setPlayTestRingType(int playTestRingType) {
		this.playTestRingType = playTestRingType;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPlayerTestLink() {
		return playerTestLink;
	}

	public void setPlayerTestLink(String playerTestLink) {
		this.playerTestLink = playerTestLink;
	}

	public boolean isPlayerTestError() {
		return playerTestError;
	}

	public void setPlayerTestError(boolean playerTestError) {
		this.playerTestError = playerTestError;
	}

	/**
	 * Starts RingCallService with ACTION_RUN only when its static SERVICES_START flag is false,
	 * and clears RingCallService.ALARM_CALL before the start request is sent.
	 */
	private void startMainService() {
		if (!RingCallService.SERVICES_START) {
			Intent i = new Intent(Intent.ACTION_RUN);
			i.setClass(this, RingCallService.class);
			RingCallService.ALARM_CALL = false;
			startService(i);
		}
	}

	/**
	 * Reads every row of the log table into ListenLog objects and hands the list to UploadLogTask.
	 * When the table is empty, no task is created, but the database and cursor are still closed.
	 */
	public void uploadLog() {
		LogDB logDb = new LogDB(this);
		logDb.openLogTB();
		Cursor cursor = logDb.queryAllLog();
		Log.v("cursor.getCount()", String.valueOf(cursor.getCount()));
		List<ListenLog> list = new ArrayList<ListenLog>();
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ListenLog log = new ListenLog(cursor);
				list.add(log);
				Log.v("LogId:", String.valueOf(log.getLogId()));
			}
			new UploadLogTask(list).execute();
		}
		logDb.close();
		cursor.close();
	}

}
