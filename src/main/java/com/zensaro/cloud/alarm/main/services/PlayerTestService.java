/*
 * Runs the test player engine the same way the main player service runs its engine. onCreate
 * builds a PlayerTestEngineImpl, registers it with RingCallApplication as the test engine and
 * connects its callbacks to a forwarding listener. Start intents bind the remote listener, play or
 * stop; they carry no extras and no notification is shown. It pauses the engine when a call rings
 * or is active and resumes it when the phone goes idle.
 */
package com.zensaro.cloud.alarm.main.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.media.PlayerEngineListener;
import com.zensaro.cloud.alarm.main.media.PlayerTestEngineImpl;

public class PlayerTestService extends Service {

	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_BIND_LISTENER = "bind_listener";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayerEngine = new PlayerTestEngineImpl();
		mPlayerEngine.setListener(mLocalEngineListener);
		RingCallApplication.getInstance().setConcretePlayerTestEngine(mPlayerEngine);

		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			// Set only when this listener paused the engine, so the end of a call resumes only
			// what a call interrupted.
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
					// Any state other than idle, ringing or off-hook, pauses a playing engine.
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
		// The listener is registered for call state until onDestroy.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Clears the published reference before the engine is stopped and dropped.
		RingCallApplication.getInstance().setConcretePlayerTestEngine(null);
		mPlayerEngine.stop();
		mPlayerEngine = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals(ACTION_BIND_LISTENER)) {
				// The remote listener comes from the application; until it is bound, callbacks are
				// dropped.
				mRemoteEngineListener = RingCallApplication.getInstance().fetchPlayerTestEngineListener();
			} else if (action.equals(ACTION_STOP)) {
				// Stops the service only when startId is the latest start request.
				stopSelfResult(startId);
			} else if (action.equals(ACTION_PLAY)) {
				// Unlike the main service, play sets no alarm id first.
				mPlayerEngine.play();
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	private PlayerEngine mPlayerEngine;
	private PlayerEngineListener mRemoteEngineListener;

	/**
	 * Each callback is passed straight through when a remote listener is bound; buffering updates
	 * are ignored.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackChanged() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged();
			}
		}

		@Override
		public void onTrackStop() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}
		
		@Override
		public void onTrackBuffering(int percent) {
			
		}

		@Override
		public boolean onTrackStart() {
			// Returns true when no remote listener is bound.
			return mRemoteEngineListener == null ? true : mRemoteEngineListener.onTrackStart();
		}

		@Override
		public void onTrackPause() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackPause();
			}
		}

		@Override
		public void onTrackProgress(int currentSeconds, int totalSeconds) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackProgress(currentSeconds, totalSeconds);
			}
		}

		@Override
		public void onTrackStreamError() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStreamError();
			}
		}

		@Override
		public void onTrackChangedMsg() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChangedMsg();
			}
		}
	};
}
