/*
 * Plays a test ring streamed from the application's player test link through one MediaPlayer,
 * reporting to a PlayerEngineListener and logging sessions with PlayerTask and StopTask under the
 * test log id. With no link held, play() starts DownLoadTestLinkTask instead, or reports a stream
 * error if the application flags a test error. Preparation is asynchronous; preparing and
 * playAfterPrepare live on the engine, and onPrepared calls play() again. A one-second Handler
 * loop reports progress and stores the test time count, and stop() and several player callbacks
 * release the player and clear the test link.
 */
package com.zensaro.cloud.alarm.main.media;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.Log;

import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.task.DownLoadTestLinkTask;
import com.zensaro.cloud.alarm.main.task.PlayerTask;
import com.zensaro.cloud.alarm.main.task.StopTask;

import java.io.IOException;

public class PlayerTestEngineImpl implements PlayerEngine {

	private PlayerEngineListener mPlayerEngineListener;
	private MediaPlayer mMediaPlayer;
	/**
	 * Engine-level flags shared by every player built here; preparing is true from prepareAsync()
	 * until onPrepared.
	 */
	private boolean preparing = false;
	public boolean playAfterPrepare = false;
	public boolean stop = false;
	public boolean download = false;
	public int alarmID = 0;
	/**
	 * Set when a player is built and cleared at its first start, so PlayerTask runs once per built
	 * player.
	 */
	public boolean build = false;
	/**
	 * Listen type for PlayerTask; PlayerEngineImpl uses 1.
	 */
	public static final int LISTEN_TYPE = 2;
	
	/**
	 * Same one-second loop as PlayerEngineImpl, writing the test time count; it stops reposting
	 * once the player is nulled.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mPlayerEngineListener != null && mMediaPlayer != null) {
				mPlayerEngineListener.onTrackProgress(mMediaPlayer.getCurrentPosition() / 1000, mMediaPlayer.getDuration() / 1000);
				RingCallApplication.getInstance().setTestTimeCount(mMediaPlayer.getCurrentPosition()/1000);
				mHandler.postDelayed(this, 1000);
			}
		}
	};
	private Handler mHandler = new Handler();
	
	@Override
	public boolean isPlaying() {
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	@Override
	public boolean isStop() {
		return stop;
	}

	/**
	 * Re-creation is not tracked here: the value is ignored and isReCreate() reports false.
	 */
	@Override
	public void setReCreate(boolean reCreate) {
		
	}

	@Override
	public boolean isReCreate() {
		return false;
	}
	
	@Override
	public void setAlarmID(int alarmID) {
		this.alarmID = alarmID;
	}
	
	@Override
	public int getAlarmID() {
		return alarmID;
	}

	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			// Pausing during preparation only cancels the deferred start.
			if(preparing){
				playAfterPrepare = false;
			}else{
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					if(RingCallApplication.getInstance().getTestLogId() != 0){
						new StopTask(RingCallApplication.getInstance().getTestLogId(), RingCallApplication.getInstance().getTestTimeCount(), "testLogId", true).execute();
					}
					mHandler.removeCallbacks(mUpdateTimeTask);
					if (mPlayerEngineListener != null){
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}
	}

	@Override
	public void download() {
	}

	@Override
	public void play() {
		if (mPlayerEngineListener.onTrackStart()) {
			if (mMediaPlayer == null) {
				// Without a link the call ends here: a flagged test error is reported, otherwise
				// DownLoadTestLinkTask starts and nothing plays in this call.
				if(RingCallApplication.getInstance().getPlayerTestLink() == null){
					if(RingCallApplication.getInstance().isPlayerTestError()){
                        if(mPlayerEngineListener != null){
                            mPlayerEngineListener.onTrackStreamError();
                        }
						return;
					}else{
						getNewsPath(Main_.PLAY_TEST_RING_TYPE);
						return;
					}
				}else{
					mMediaPlayer = build("http://ring.example/" + RingCallApplication.getInstance().getPlayerTestLink());
					// A failed build leaves mMediaPlayer null; the error is reported and the start
					// branch later skips the null player.
					if(mMediaPlayer != null ){
						build = true;
					}else{
						mPlayerEngineListener.onTrackStreamError();
					}
					RingCallApplication.getInstance().setPlayTestRingType(Main_.PLAY_TEST_RING_TYPE);
				}
			}
			// A changed test ring type restarts from scratch: stop() clears the test link through
			// cleanUp(), so the recursive play() takes the no-link branch.
			if(RingCallApplication.getInstance().getPlayTestRingType() != Main_.PLAY_TEST_RING_TYPE){
				if(RingCallApplication.getInstance().getTestLogId() != 0){
					new StopTask(RingCallApplication.getInstance().getTestLogId(), RingCallApplication.getInstance().getTestTimeCount(), "testLogId").execute();
				}
				stop();
				play();
			}else{
				if(!preparing){
					if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
						// Posted without delay, so the first progress report comes at once rather
						// than after a second.
						mHandler.post(mUpdateTimeTask);
						mMediaPlayer.start();
						if(build){
							new PlayerTask(RingCallApplication.getInstance().getPlayTestRingType(), LISTEN_TYPE, "testLogId").execute();
							build = false;
						}
						stop = false;
						if (mPlayerEngineListener != null){
							mPlayerEngineListener.onTrackChanged();
							mPlayerEngineListener.onTrackChangedMsg();
						}
					}
				}else{
					playAfterPrepare = true;
				}
			}
		}
	}

	@Override
	public void setListener(PlayerEngineListener playerEngineListener) {
		mPlayerEngineListener = playerEngineListener;
	}

	@Override
	public void stop() {
		stop = true;
		cleanUp();
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mPlayerEngineListener != null){
			mPlayerEngineListener.onTrackStop();
		}
	}

	private void cleanUp() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
			}finally{
				// Clearing the test link here makes the next play() obtain a new one.
				RingCallApplication.getInstance().setPlayerTestLink(null);
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
	
	/**
	 * Returns a player already preparing, or null for an empty url or when the data source or
	 * prepareAsync() throws.
	 */
	private MediaPlayer build(String url) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if (url.length() == 0) {
				return null;
			} else {
				// 设置将要播放的资源
				mediaPlayer.setDataSource(url);
				// 设置完成监听器
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stop();
						Log.v("Completion", "Completion");
						if(RingCallApplication.getInstance().getTestLogId() != 0){
							new StopTask(RingCallApplication.getInstance().getTestLogId(), RingCallApplication.getInstance().getTestTimeCount(), "testLogId").execute();
						}
					}
				});
				// 设置准备完成监听器
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						preparing = false;
						if(playAfterPrepare){
							playAfterPrepare = false;
							if (mPlayerEngineListener != null){
								mPlayerEngineListener.onTrackChangedMsg();
							}
							play();
						}
					}
				});
				mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						Log.d("onBufferingUpdate", percent + "");
					}
				});
				mediaPlayer.setOnInfoListener(new OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// A buffering stall ends playback: stop() releases the player and clears
						// the link, and the session is logged.
						if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
							stop();
							if(RingCallApplication.getInstance().getTestLogId() != 0){
								new StopTask(RingCallApplication.getInstance().getTestLogId(), RingCallApplication.getInstance().getTestTimeCount(), "testLogId").execute();
							}
						}
						return false;
					}
				});
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.v("onError", "onError");
						// Zero duration means nothing loaded, so only a stream error is reported
						// and the player is kept.
						if(mMediaPlayer.getDuration() != 0){
							stop();
							if(RingCallApplication.getInstance().getTestLogId() != 0){
								new StopTask(RingCallApplication.getInstance().getTestLogId(), RingCallApplication.getInstance().getTestTimeCount(), "testLogId").execute();
							}
						}else{
							mPlayerEngineListener.onTrackStreamError();
						}
						return false;
					}
				});
				
				preparing = true;
				mediaPlayer.prepareAsync();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return mediaPlayer;
	}
	
	/**
	 * Returns nothing; it only starts DownLoadTestLinkTask for the given ring type.
	 */
	private void getNewsPath(int playTestRingType) {
		new DownLoadTestLinkTask(playTestRingType).execute();
	}

	
}
