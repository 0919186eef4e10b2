/*
 * Runs the main player engine as a started service. onCreate builds a PlayerEngineImpl, connects
 * its callbacks to mLocalEngineListener and publishes it to RingCallApplication, where
 * AlarmReceiver_ fetches it. Each start intent carries the alarm extras and an action that binds a
 * listener, downloads, plays or stops. Engine callbacks are forwarded to the listener fetched from
 * the application, and a track change also posts an ongoing notification built from the latest
 * extras. A phone-state listener pauses playback during calls and resumes it afterwards.
 */
package com.zensaro.cloud.alarm.main.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.activity.Player_;
import com.zensaro.cloud.alarm.main.alarm.RingType;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.media.PlayerEngineImpl;
import com.zensaro.cloud.alarm.main.media.PlayerEngineListener;

public class PlayerService extends Service {

	private NotificationManager mNotificationManager = null;
	/**
	 * A fixed id, so onTrackStop can cancel the notification that displayNotification posted.
	 */
	public final static int PLAYING_NOTIFY_ID = 677677;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Filled from each start intent; displayNotification reads these fields whenever a track
	 * changes.
	 */
	private String alarmTag = null;
	private String alarmTime = null;
	private int alarmID = 0;
	private int ringType;

	public static final String ACTION_PLAY = "play";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	public static final String ACTION_DOWNLOAD = "download";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("PlayerService", "onCreate");
		super.onCreate();
		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(mLocalEngineListener);

		// Until onDestroy clears it, the application hands this engine to callers such as the
		// alarm receiver.
		RingCallApplication.getInstance().setConcretePlayerEngine(mPlayerEngine);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			// Set only when this listener paused playback, so the end of a call does not restart
			// music the user had paused.
			private boolean isPhonePause = false;
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (isPhonePause()) {
						if (mPlayerEngine != null) {
							mPlayerEngine.play();
							setPhonePause(false);
						}
					}
				} else {
					// Both the ringing and the off-hook state pause a playing engine.
					if (mPlayerEngine != null) {
						if (mPlayerEngine.isPlaying()) {
							mPlayerEngine.pause();
							setPhonePause(true);
						}
					}
				}
			}

			public void setPhonePause(boolean isPhonePause) {
				this.isPhonePause = isPhonePause;
			}

			public boolean isPhonePause() {
				return this.isPhonePause;
			}

		};
		// The listener is registered here until onDestroy.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		RingCallApplication.getInstance().setConcretePlayerEngine(null);
		mPlayerEngine.stop();
		mPlayerEngine = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if(intent != null) {
			// Extras are read for every action, so a stop or bind intent without them resets
			// alarmID to 0 and the text fields to null.
			alarmID = intent.getIntExtra("alarmID", 0);
			alarmTag = intent.getStringExtra("alarmTag");	
			ringType = intent.getIntExtra("ringType", 0);
			alarmTime = intent.getStringExtra("alarmTime");
	
			String action = intent.getAction();
			if (action.equals(ACTION_BIND_LISTENER)) {
				// The listener is fetched from the application, not carried in the intent.
				mRemoteEngineListener = RingCallApplication.getInstance().fetchPlayerEngineListener();
			} else { 
				// After a download, the stop and play checks below cannot match the same action.
				if (action.equals(ACTION_DOWNLOAD)) {
					Log.v("DownLoadLinkTask", "ACTION download");
					mPlayerEngine.download();
				}
				if (action.equals(ACTION_STOP)) {
					// Stops the service only if startId is the most recent start request.
					stopSelfResult(startId);
				} else if (action.equals(ACTION_PLAY)) {
					// The alarm id from the extras is given to the engine before it plays.
					mPlayerEngine.setAlarmID(alarmID);
					mPlayerEngine.setReCreate(true);
					mPlayerEngine.play();
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void displayNotification() {
		Intent intent = new Intent(this, Player_.class);

		Notification notification = new Notification(R.drawable.notify_icon_small_, alarmTag, System.currentTimeMillis());

		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 and flags 0, so repeated calls match and reuse the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notifycation_);
		contentView.setImageViewResource(R.id.image, R.drawable.notify_icon);
		
		// 获取字符串
		String content = getResources().getString(R.string.txt_notifi_content);
		
		// 拼凑内容
		content = String.format(content, alarmTag,RingType.getRingTypeText(ringType));
		contentView.setTextViewText(R.id.text, content);
		contentView.setTextViewText(R.id.ring_time, alarmTime);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		// The ongoing flag keeps the user from dismissing the notification while it shows.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
	}

	private PlayerEngine mPlayerEngine;
	private PlayerEngineListener mRemoteEngineListener;

	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackProgress(int currentSeconds, int totalSeconds) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackProgress(currentSeconds, totalSeconds);
			}
		}

		@Override
		public boolean onTrackStart() {
			// Returns true when no remote listener is bound.
			return mRemoteEngineListener == null? true : mRemoteEngineListener.onTrackStart();
		}

		@Override
		public void onTrackChangedMsg() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChangedMsg();
			}
		}
		
		@Override
		public void onTrackChanged() {
			// The notification is posted on every track change, even when no remote listener is
			// bound.
			displayNotification();
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged();
			}
		}

		@Override
		public void onTrackStop() {
			if (mNotificationManager != null) {
				mNotificationManager.cancel(PLAYING_NOTIFY_ID);
				// Nulled here and lazily fetched again in displayNotification.
				mNotificationManager = null;
			}
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}

		@Override
		public void onTrackBuffering(int percent) {

		}

		@Override
		public void onTrackPause() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged();
			}
		}

		@Override
		public void onTrackStreamError() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStreamError();
			}
		}

	};
}
