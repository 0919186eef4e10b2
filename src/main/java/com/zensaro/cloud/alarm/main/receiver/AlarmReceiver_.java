/*
 * Drives the alarm clock from broadcasts. Clock, time-zone and boot broadcasts recompute each
 * stored alarm's next time and restart RingCallService. Every other broadcast is the minute tick,
 * which rings due alarms, starts a link download for alarms one to five minutes ahead, and on
 * quarter hours fades out the playing music to play a spoken-time clip. The static
 * RingCallService.ALARM_CALL flag makes the first tick after a restart only refresh the
 * notification. The database, cursor, alarm and context fields are shared by the helper methods
 * within one onReceive call, and the handler and media callbacks keep using them after it returns.
 */
package com.zensaro.cloud.alarm.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.activity.AlarmAlert_;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.db.AlarmDB;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.services.RingCallService;
import com.zensaro.cloud.alarm.main.task.DownLoadLinkTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver_ extends BroadcastReceiver{
	private AlarmDB alarmDb = null;
	private Cursor cursor = null;
	private Alarm_ alarm = null;
	private Context context = null;
	/**
	 * Id of the alarm about to ring, passed to the alert activity as the "alarmId" extra.
	 */
	private int alarmId = 0;
	private AudioManager mAudioManager = null;
	/**
	 * Music-stream volume read when a quarter-hour fade starts; the fade restores it, and the
	 * later ramp-up climbs back to it.
	 */
	private int iniVolume = 0;
	/**
	 * Current step of the fade: it counts down to 0 while fading out, then up to iniVolume while
	 * fading back in.
	 */
	private int startVolume = 0;
	private Handler mHandler = null;
	private MediaPlayer mMediaPlayer = null;
	private final static int HANDLE_SETVOLUME = 1;
	private final static int HANDLE_SETVOLUME_BIG = 2;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Clock, time-zone and boot broadcasts invalidate the stored next times; any other action
		// is handled as the minute tick scheduled by RingCallService.
		if(intent.getAction().equals("android.intent.action.TIME_SET")
				|| intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")
				|| intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			updateAllNextTimes(context);
			RingCallService.ALARM_CALL = false;
			Intent i = new Intent(Intent.ACTION_RUN);
			i.setClass(context, RingCallService.class);
			context.startService(i);
		}else{
			alarmDb = new AlarmDB(context);
			alarmDb.openAlarmTB();
			// ALARM_CALL is false right after RingCallService is restarted, so that first tick
			// only sets the flag and refreshes the notification; later ticks check alarms.
			if(RingCallService.ALARM_CALL){
				this.context = context;
				// On minutes 0, 15, 30 and 45, if the shared player is playing an alarm whose
				// ringQuarter is set, the music stream starts fading down.
				if(checkQuarter(Calendar.getInstance().get(Calendar.MINUTE))){
					if(getPlayerEngine().isPlaying()){
						cursor = alarmDb.queryAlarmById(String.valueOf(getPlayerEngine().getAlarmID()));
						if(cursor.getCount()>0){
							cursor.moveToFirst();
							alarm = new Alarm_(cursor);
							if(alarm.ringQuarter){
								iniVolume = getIniVolume();
								startVolume = iniVolume;
								mHandler = new MyHandler();
								mHandler.sendEmptyMessage(HANDLE_SETVOLUME);
							}
						}
					}
				}
				// Due alarms are checked on every tick, whether or not it is a quarter hour.
				checkAlarm(context);
			}else{
				RingCallService.ALARM_CALL = true;
				updateNotifi(context);
			}
			alarmDb.close();
			if(cursor !=null){
				cursor.close();
			}
		}
	}

	
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case HANDLE_SETVOLUME:
				// Fading out lowers the volume one step every 250 ms; from 5 it sets 5, 4, 3, 2,
				// 1, then restores 5, pauses the player and plays the time clip instead.
				if(startVolume<=0){
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,iniVolume, 0);
					getPlayerEngine().pause();
					iniMediaPlay();
				}else{
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,startVolume--, 0);
					mHandler.sendEmptyMessageDelayed(HANDLE_SETVOLUME, 250);
				}
				break;
			case HANDLE_SETVOLUME_BIG:
				// Fading back in after the clip starts from startVolume reset to 0, setting 1, 2
				// and so on every 250 ms up to iniVolume, then it stops posting.
				if(startVolume<iniVolume){
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,++startVolume, 0);
					mHandler.sendEmptyMessageDelayed(HANDLE_SETVOLUME_BIG, 250);
				}
				break;
			}
		}
	}
	
	private boolean checkQuarter(int min){
		// True only for minutes 0, 15, 30 and 45.
		return min%15==0;
	}
	
	private int getIniVolume(){
		// Also caches the AudioManager in mAudioManager, which the handler then uses directly.
		mAudioManager = getAudioManager();
		iniVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return iniVolume;
	}
	private AudioManager getAudioManager(){
		if(mAudioManager==null){
			// Needs context, which onReceive sets only on the minute-tick path.
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}
	
	private PlayerEngine getPlayerEngine(){
		return RingCallApplication.getInstance().getPlayerEngineInterface();
	}
	
	private PlayerEngine getPlayerTestEngine(){
		return RingCallApplication.getInstance().getPlayerTestEngineInterface();
	}
	
	/**
	 * 时区改变后重新设置时间
	 * @param context
	 */
	private void updateAllNextTimes(Context context){
		// Opens its own database connection and closes it before returning.
		alarmDb = new AlarmDB(context);
		alarmDb.openAlarmTB();
		cursor = alarmDb.queryAllAlarm();
		if(cursor.getCount()>0){
			while(cursor.moveToNext()){
				Alarm_ alarm = new Alarm_(cursor);
				updateNextTime(alarm);
			}
			// The notification is refreshed only when at least one alarm is stored.
			updateNotifi(context);
		}
		alarmDb.close();
		cursor.close();
	}	
	
	/**
	 * 更新下次时间
	 * @param alarm
	 */
	private void updateNextTime(Alarm_ alarm){
		long nextTime = 0;
		try {
			nextTime = RingCallApplication.getInstance().getNextTime(alarm.daysOfWeek.getDays(),alarm.hour,alarm.minutes);
		} catch (ParseException e) {
			// If parsing fails, nextTime stays 0 and that 0 is still written to the alarm.
			e.printStackTrace();
		}
		alarmDb.setNextTime(alarm.id+"", nextTime);
	}
	
	/**
	 * 更新通知栏状态
	 * @param context
	 */
	private void updateNotifi(Context context){
		long currentTime = 0;
		try {
			currentTime = RingCallApplication.getInstance().getCurrentTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Shows the tag and next time of the first alarm the query returns for the current time,
		// or clears the notification when none is returned; a parse failure leaves currentTime at
		// 0.
		cursor = alarmDb.queryNextAlarm(currentTime);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			alarm = new Alarm_(cursor);
			RingCallApplication.getInstance().showNotifi(alarm.tag, alarm.nextTime);
		}else{
			RingCallApplication.getInstance().notifiCancel();
		}
	}
	
	/**
	 * 设置闹铃
	 * @param context
	 */
	private void checkAlarm(Context context){
		boolean hasAlarm = false;
		Alarm_ due = null;
		// For alarms set at the current hour and minute, a one-shot alarm (no days) rings and has
		// its state set to 0, while a repeating one rings only if today is one of its days.
		cursor = alarmDb.queryAlarm(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE),1);
		if(cursor.getCount()>0){
			while(cursor.moveToNext()){
				alarm = new Alarm_(cursor);
				if(alarm.daysOfWeek.getDays()==0){
					hasAlarm = true;
					due = alarm;
					alarmDb.setAlarmState(String.valueOf(alarm.id), 0);
				}else{
					if(alarm.daysOfWeek.checkWeekDays(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))){
						hasAlarm = true;
						due = alarm;
					}
				}
			}
			if(hasAlarm){
				// Rings the alarm that matched today, not just the last row the loop read.
				alarm = due;
				alarmId = alarm.id;
				startRingCall();
				// After the alert starts, the alarm's next time is recomputed, the notification
				// refreshed, the main player paused and the test player stopped.
				updateNextTime(alarm);
				updateNotifi(context);
				if(getPlayerEngine().isPlaying()){
					getPlayerEngine().pause();
				}
				if(getPlayerTestEngine().isPlaying()){
					getPlayerTestEngine().stop();
				}
			}
		}
		
		boolean hasMinsAlarm = false;
		// Looks one to five minutes ahead; the first matching alarm, one-shot or due today, gets a
		// DownLoadLinkTask.
		cursor = alarmDb.queryAlarm(alarmHour(), alarmMinute(),1);
		if(cursor.getCount()>0){
			while(cursor.moveToNext()){
				alarm = new Alarm_(cursor);
				if(alarm.daysOfWeek.getDays()==0){
					hasMinsAlarm = true;
					break;
				}else{
					if(alarm.daysOfWeek.checkWeekDays(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))){
						hasMinsAlarm = true;
						break;
					}
				}
			}
			if(hasMinsAlarm){
				DownLoadLinkTask mTask = new DownLoadLinkTask(context, alarm);
				mTask.execute();
			}
		}
		
	}
	
	/**
	 * 获取预下载小时
	 * @return
	 */
	private int[] alarmHour(){
		// Paired index by index with alarmMinute; at 10:57 it gives hours 11, 11, 11, 10, 10 to go
		// with minutes 2, 1, 0, 59, 58.
		int[] h = new int[5];
		for(int i=0;i<h.length;i++){
			if(Calendar.getInstance().get(Calendar.MINUTE)<55+i){
				h[i] = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			}else{
				// the minute wrapped past the hour, so the target lies in the next hour
				h[i] = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1)%24;
			}
		}
		return h;
	}
	
	/**
	 * 获取预下载分钟
	 * @return
	 */
	private int[] alarmMinute(){
		int[] m = new int[5];
		for(int i=0;i<m.length;i++){
			// Minutes five down to one ahead, wrapping at 60; at 10:57 it gives 2, 1, 0, 59, 58.
			m[i] = (Calendar.getInstance().get(Calendar.MINUTE)+5-i)%60;
		}
		return m;
	}
	
	
	/**
	 * 启动RingCall
	 */
	private void startRingCall(){
		Intent intent = new Intent(context,AlarmAlert_.class);
		intent.putExtra("alarmId", alarmId);
		// NEW_TASK is required because a receiver's context is not an Activity; CLEAR_TOP clears
		// any activities above an existing alert instance in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	
	private void iniMediaPlay(){
		// Drops any earlier clip player, then opens the asset named by the current time, so at
		// 07:30 it plays "0730.mp3".
		mediaPlayRelease();
		mMediaPlayer = new MediaPlayer();
		try {
			Date d= new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
			AssetFileDescriptor afd = RingCallApplication.getInstance().getAssets()
					.openFd(sdf.format(d)+".mp3");
			mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			// Prepared asynchronously; playback begins in onPrepared.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mMediaPlayer.start();
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayRelease();
					// When the clip ends, the music player resumes unless it was stopped, and the
					// volume ramps up from 0 to iniVolume.
					if(!getPlayerEngine().isPlaying()){
						startVolume = 0;
						if(!getPlayerEngine().isStop()){
							getPlayerEngine().play();
						}
						mHandler.sendEmptyMessage(HANDLE_SETVOLUME_BIG);
					}
				}
			});
		} catch (IOException e) {
			// A missing or unreadable asset ends here, so the clip does not play and the music
			// stays paused.
			e.printStackTrace();
		}
	}
	
	private void mediaPlayRelease(){
		if(mMediaPlayer!=null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
}
