/*
 * Shows the ringing alarm screen: on creation it wakes the CPU and screen, disables the keyguard,
 * loads the alarm row named by the "alarmId" extra, then starts vibration and a looping ring. A
 * Handler drives two messages: one raises the music stream volume in steps, the other stops the
 * alert and hands over to Player_. The play button, the back key and the stop message all run
 * release() and then playerNews(), so the player, vibration, wake locks and queued messages are
 * freed before the hand-over. A clock label is refreshed from system time broadcasts while the
 * screen is registered.
 */
package com.zensaro.cloud.alarm.main.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.db.AlarmDB;

import java.io.IOException;
import java.util.Calendar;

public class AlarmAlert_ extends Activity {

	/**
	 * Message codes understood by MyHandler: a step of the volume ramp and the hand-over to the
	 * player.
	 */
	private static final int HANDLE_SETVOLUME=1,HANDLE_STOPTOPLAY=2;
	
	/**
	 * Static so the static updateTime() can reach it, which means it holds the label of the most
	 * recently created alert screen.
	 */
	private static  TextView time_display= null;

	/**
	 * Set in onCreate and cleared in playerNews, so it is true from creation until the alert hands
	 * over.
	 */
	public static boolean ISALERT = false;
	
	private  TextView alert_tag = null;

	private Button btn_alert_play = null;

	private Alarm_ alarm = null;
	// for back grand cpu running
	private PowerManager powerManager = null;
	/**
	 * Both are acquired in wakeLock() and nulled after release in release(), so a second release()
	 * skips them.
	 */
	private PowerManager.WakeLock cpuWakeLock = null, screenWakeLock = null;

	// make the mobile could go out sound
	private AudioManager mAudioManager = null;
	// get mobile Volume
	private int maxVolume = 0, startVolume = 0, iniVolume = 0;

	// for vibrator
	private Vibrator vibrator = null;
	/**
	 * Filled by setVibrator as off, on, off, on in milliseconds.
	 */
	private long[] pattern = null;

	/**
	 * Stays 0 when the starting intent carries no "alarmId" extra.
	 */
	private int alarmID = 0;

	private AlarmDB alarmDb = null;
	private Cursor cursor = null;
	// Alarm Player
	private MediaPlayer mMediaPlayer=null;

	/**
	 * Replaced by a fresh instance in iniMediaPlayer, so removeHandle() only clears messages on
	 * the current instance.
	 */
	private Handler mHandler = new MyHandler();

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_alert_play:
				release();
				playerNews();
				break;
			default:
				break;
			}

		}
	};// end of onClickListener

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_alert_);
		viewAdapter();
		ISALERT = true;
		// CPU and Screen Waked Lock
		wakeLock();
		// get AudioManager
		mAudioManager = getAudioManager();
		maxVolume = getMaxVolume();

		setVibrator(2000, 1000);

		alarmID = getIntent().getIntExtra("alarmId", 0); // get alarmID from the starting intent
		btn_alert_play.setOnClickListener(onClickListener);	
		alarmAlert(alarmID); // instantiation alarm and set All to play;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		// Unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void viewAdapter() {
		alert_tag  = (TextView)findViewById(R.id.alert_tag);
		time_display= (TextView)findViewById(R.id.time_display);
		btn_alert_play = (Button) findViewById(R.id.btn_alert_play);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any queued handler message is dropped here; fields nulled by an earlier release() make
		// this call skip the player and the wake locks.
		release();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A re-delivered intent for the same alarm is ignored so ringing does not restart; a
		// different id stops pending messages and the player, keeps vibration and wake locks, and
		// loads the new alarm.
		if (alarmID != intent.getIntExtra("alarmId", 0)) {
			removeHandle();
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			alarmID = intent.getIntExtra("alarmId", 0);
			alarmAlert(alarmID);
		}
	}

	private void wakeLock() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial lock keeps the CPU running, ACQUIRE_CAUSES_WAKEUP turns the screen on, and
		// ON_AFTER_RELEASE keeps it lit briefly after release.
		cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "");
		cpuWakeLock.acquire();
		
		screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "");
		screenWakeLock.acquire();
		// Only the home key path in onKeyDown re-enables the keyguard from this screen.
		RingCallApplication.getInstance().disableKeyguard();
	}

	private AudioManager getAudioManager() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	private int getMaxVolume() {
		// Zero marks "not yet read"; mAudioManager must already be set before this runs.
		if (maxVolume == 0) {
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return maxVolume;
	}

	private void setVibrator(int on, int off) {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		pattern = new long[] { off, on, off, on };
	}

	private void vibrator() {
		// Repeat index 2 loops the last off/on pair: with setVibrator(2000, 1000) the pattern is
		// wait 1000, buzz 2000, repeating.
		vibrator.vibrate(pattern, 2);
	}

	private void alarmAlert(int aid) {
		alarm = iniAlarm(aid);

		// iniAlarm opens a new AlarmDB on each call, and it is closed as soon as the row has been
		// read.
		alarmDb.close();
		// With no matching row there is no vibration, sound or handler message; the screen stays
		// until the button or back key is used.
		if (alarm != null) {
			if (alarm.vibrate) {
				vibrator();
			}
			alert_tag.setText(alarm.tag);
			
			time_display.setText(RingCallApplication.getInstance().ringCallToString(alarm.hour, alarm.minutes));
			// Instantiation  Alert  MrdiaPlayer and set up
			iniMediaPlayer(alarm.alarmRingType,alarm.alarmRing,alarm.ringVolstrongger, alarm.volume,
					alarm.ringdurType,alarm.ringdurSecs);
		}

	}

	private Alarm_ iniAlarm(int id) {
		openAlarmDb();
		cursor = alarmDb.queryAlarmById(String.valueOf(id));
		Alarm_ found = null;
		// Only the first matching row is used.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			found = new Alarm_(cursor);
		}
		return found;
	}

	private void openAlarmDb() {
		alarmDb = new AlarmDB(this);
		alarmDb.openAlarmTB();
	}

	/**
	 * Starts the alarm sound, sets the volume and schedules when the alert hands over to the player.
	 */
	private void iniMediaPlayer(int ringType, String ring, boolean strongger, int volume,
			int ringdurType, int ringdurSecs) {
       
		mHandler = new MyHandler();
		// Check to see if a call is coming, if so, don't even try to start media player
		if (RingCallApplication.mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING
				|| RingCallApplication.mTelephonyManager
				.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
			// During a ringing or active call no sound starts and the alert hands over at once.
			mHandler.sendEmptyMessage(HANDLE_STOPTOPLAY);
			return;
		}
		// -1: no ring
		if (ringType != -1) {
			try {
				mMediaPlayer = new MediaPlayer();
				// Type 0 plays the bundled default, 1 and 2 treat ring as a URI, and any other
				// type treats ring as a raw resource id; stop() after create() puts the player in
				// the stopped state so the shared prepare() below is valid.
				switch (ringType) {
					case 0:
						mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(AlarmAlert_.this, R.raw.ring_default);
						mMediaPlayer.stop();
						break;
					case 1:
					case 2:
						mMediaPlayer.setDataSource(this, Uri.parse(ring));
						break;
					default:
						mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(AlarmAlert_.this, Integer.parseInt(ring));
						mMediaPlayer.stop();
						break;
				}

				if (mMediaPlayer != null) {
					mMediaPlayer.prepare();
					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
				}
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				// On a load failure it falls back to the bundled default, which create() returns
				// already prepared, so start() can follow directly.
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlert_.this, R.raw.ring_default);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
				e1.printStackTrace();
			}
			startVolume=0;
			iniVolume=volume;
			if (strongger) {
				mHandler.sendEmptyMessage(HANDLE_SETVOLUME);
			} else {
				// The volume is a percentage of the maximum: maxVolume 15 and volume 60 give
				// 15*60/100 = 9.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume
						* iniVolume/ 100, 0);
			}
			// Type 0 hands over immediately, type 3 after ringdurSecs seconds (30 gives 30000 ms),
			// and other types ring until the user acts.
			switch(ringdurType){
			case 0:
				mHandler.sendEmptyMessage(HANDLE_STOPTOPLAY);
				break;
			case 3:
				mHandler.sendEmptyMessageDelayed(HANDLE_STOPTOPLAY, ringdurSecs*1000);
				break;	
			default:
				break;
			}//end switch(ringdurType)
			
        }else{
        	mHandler.sendEmptyMessage(HANDLE_STOPTOPLAY);
        }//else
	}//End iniMediaPlayer

	
	private void release() {
		// Runs unconditionally, relying on the vibrator set in onCreate.
		vibrator.cancel();
		if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
		if (cpuWakeLock != null) {
			cpuWakeLock.release();
			cpuWakeLock = null;
		}
		if (screenWakeLock != null) {
			screenWakeLock.release();
			screenWakeLock = null;
		}
		removeHandle();
	}

	private void removeHandle() {
		mHandler.removeMessages(HANDLE_SETVOLUME);
		mHandler.removeMessages(HANDLE_STOPTOPLAY);
	}

	private void playerNews() {
		ISALERT = false;
		startVolume = 0;
		// An alert whose alarm is gone has nothing to hand over and only closes.
		if (alarm == null) {
			finish();
			return;
		}
		// Sets the music stream to four fifths of the maximum for the player: maxVolume 15 gives
		// 15 - 15/5 = 12.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume
				- maxVolume / 5, 0);
		Intent intent = new Intent(this, Player_.class);
		// The two flags let the player start from this screen's context and clear any activities
		// above an existing player instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("alarmTag", alarm.tag);
		intent.putExtra("ringType", alarm.ringType);
		intent.putExtra("alarmTime",
				RingCallApplication.getInstance().ringCallToString(alarm.hour, alarm.minutes));
		intent.putExtra("alarmID", alarm.id);
		intent.setAction("com.zensaro.ring.PLAY");
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignoring repeats keeps a held back key from running release and hand-over more than
		// once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) { // ignore repeated key events
			release();
			playerNews();
		}
		// Home brings up the launcher and re-enables the keyguard but leaves ringing, vibration
		// and wake locks in place.
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			RingCallApplication.getInstance().enableKeyguard();
		}
		// Returning false leaves the key to default handling after the code above has run.
		return false ;
	}
	
	/**
	 * this event: when the clock change the time also update ui
	 */
	private BroadcastReceiver mBroadcastReceiver =new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
				||Intent.ACTION_TIME_TICK.equals(intent.getAction())
				||Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				updateTime();
			}
		}
	};
	/**
	 * this method updates time_display with the current time
	 */
	public static void updateTime(){
		
		// Shows the current time, so on the next tick it replaces the alarm time written in
		// alarmAlert.
		time_display.setText(RingCallApplication.getInstance().ringCallToString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
				                                                                Calendar.getInstance().get(Calendar.MINUTE)));
	}
	
	/**
	 * Raises the volume step by step and hands the alert over to the player.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_SETVOLUME:
				// The ramp sets the stream at startVolume, then steps by a tenth of the maximum
				// each second while below the target: maxVolume 15 and iniVolume 60 give target 9,
				// steps of 1, and levels 0 through 8.
				if (startVolume < maxVolume * iniVolume / 100) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							startVolume, 0);
					startVolume += maxVolume / 10;
					mHandler.sendEmptyMessageDelayed(HANDLE_SETVOLUME, 1000);
				}
				break;

			case HANDLE_STOPTOPLAY:
				release();
				playerNews();
				break;
			}
		}
	}
}
