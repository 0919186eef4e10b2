/*
 * Streams a ring from a URL built from the application's current link through Android's
 * MediaPlayer, reporting state to one PlayerEngineListener and opening and closing logged sessions
 * through PlayerTask and StopTask. play() creates or reuses an InternalMediaPlayer; if that player
 * is still preparing asynchronously, play() sets playAfterPrepare so the onPrepared callback calls
 * play() again, and download() can start this preparation early. While playing, a Handler runnable
 * reports progress each second and stores the position in the application. Errors release the
 * players and, unless a phone call is ringing or active, play a bundled connect-error sound in a
 * second player that the next play() or cleanUp() releases.
 */
package com.zensaro.cloud.alarm.main.media;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.task.PlayerTask;
import com.zensaro.cloud.alarm.main.task.StopTask;

import java.io.IOException;

public class PlayerEngineImpl implements PlayerEngine {

	private PlayerEngineListener mPlayerEngineListener;
	/**
	 * The current stream player, null until play() or download() builds one and again after
	 * cleanUp(); its flags live on the player, so replacing it resets preparing, playAfterPrepare
	 * and build.
	 */
	private InternalMediaPlayer mMediaPlayer;
    /**
     * Holds the connect-error sound started by onConnectError(), separate from mMediaPlayer so it
     * outlives the stream player's release.
     */
    private MediaPlayer errorMediaPlayer;
	/**
	 * Makes the next play() close the old session and either rebuild for a changed link or rewind;
	 * cleared when play() reaches its start branch.
	 */
	private boolean reCreate = false;
	/**
	 * Set by stop(); reset to false only when play() actually calls start().
	 */
	public boolean stop = false;
	public boolean download = false;
	public int alarmID = 0;
	/**
	 * Passed to PlayerTask as the listen type; PlayerTestEngineImpl uses 2.
	 */
	public static final int LISTEN_TYPE = 1;

	/**
	 * Reposts itself every 1000 ms while both listener and player exist; positions are whole
	 * seconds by integer division, so 2999 ms reports 2. Once cleanUp() nulls the player the next
	 * run does not repost, and the loop ends.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mPlayerEngineListener != null && mMediaPlayer != null) {
				mPlayerEngineListener.onTrackProgress(mMediaPlayer.getCurrentPosition() / 1000, mMediaPlayer.getDuration() / 1000);
				RingCallApplication.getInstance().setTimeCount(mMediaPlayer.getCurrentPosition()/1000);
				mHandler.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * Created without a Looper argument, so it binds to the thread constructing the engine, which
	 * must have one; the progress runnable runs on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Per-player state: path is compared on re-creation to choose rebuild or rewind, ringType goes
	 * to PlayerTask, preparing spans prepareAsync() to onPrepared, and playAfterPrepare records a
	 * play() request made meanwhile.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
        public String path;
        public int ringType;
		public boolean build = false;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	@Override
	public boolean isStop() {
		return stop;
	}

	@Override
	public void setReCreate(boolean reCreate) {
		this.reCreate = reCreate;
	}

	@Override
	public boolean isReCreate() {
		return reCreate;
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
			// A pause during preparation only cancels the deferred start, so onPrepared will not
			// call play().
			if(mMediaPlayer.preparing){
				mMediaPlayer.playAfterPrepare = false;
			}else{
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mHandler.removeCallbacks(mUpdateTimeTask);
					if(RingCallApplication.getInstance().getLogId() != 0){
						// A zero log id means no session to close; unlike the stop and completion
						// paths, this StopTask gets an extra true argument.
						new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId", true).execute();
					}
					if (mPlayerEngineListener != null){
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}
	}
	
	/**
	 * Prepares a player ahead of play() when none exists and a link is set; a later play() then
	 * defers through playAfterPrepare or starts the ready player.
	 */
	public void download(){
		if(mMediaPlayer == null && getNewsPath() != null){
			mMediaPlayer = download(getNewsPath());
		}
	}

	@Override
	public void play() {
		// Any connect-error sound still held is released before a new attempt.
		cleanUpError();
		// The listener can veto playback by returning false, and then nothing changes.
		if (mPlayerEngineListener.onTrackStart()) {
			if (mMediaPlayer == null) {
				// Without a player, a missing link or a failed build both end in onConnectError(),
				// which also plays the error sound.
				if(getNewsPath() == null){
					onConnectError();
					return;
				}else{
					mMediaPlayer = build(getNewsPath());
					if(mMediaPlayer == null){
						onConnectError();
						return;
					}else{
						mMediaPlayer.build = true;
					}
				}
			}
			// reCreate stays true until the start branch clears it, so the re-entry from
			// onPrepared passes this block again; with an unchanged path it then only rewinds.
			if (reCreate) {
				if(RingCallApplication.getInstance().getLogId() != 0){
					new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
				}
				if(getNewsPath() == null){
					onConnectError();
					return;
				}else{
					// A changed link needs a new player; the same link is rewound so the ring
					// restarts from the top.
					if(!getNewsPath().equals(mMediaPlayer.path)){
						cleanUp();
						mMediaPlayer = build(getNewsPath());
						if(mMediaPlayer == null){
							onConnectError();
							return;
						}
						mMediaPlayer.build = true;
					}else{
						mMediaPlayer.seekTo(0);
					}
				}
			}
			// start() is not allowed while preparing, so the request is parked in playAfterPrepare
			// and replayed by onPrepared.
			if(!mMediaPlayer.preparing){
				if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
					// Removing before posting keeps a single progress loop even when play() runs
					// repeatedly.
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 1000);
					if (reCreate) {
						new PlayerTask(mMediaPlayer.ringType, LISTEN_TYPE, "logId").execute();
						reCreate = false;
					}
					if(mMediaPlayer.build){
						mMediaPlayer.build = false;
					}
					// No sound starts while a call is ringing or off hook; the player stays
					// unstarted and stop keeps its value, yet the ticker and listener calls still
					// run.
					if(RingCallApplication.mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING 
							&& RingCallApplication.mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK){
						mMediaPlayer.start();
						stop = false;
					}
					if (mPlayerEngineListener != null){
						mPlayerEngineListener.onTrackChanged();
						mPlayerEngineListener.onTrackChangedMsg();
					}
				}
			}else{
				mMediaPlayer.playAfterPrepare = true;
			}
		}
	}

	public void setListener(PlayerEngineListener playerEngineListener) {
		mPlayerEngineListener = playerEngineListener;
	}

	@Override
	public void stop() {
		stop = true;
		// Releases both players and nulls mMediaPlayer, so the next play() builds a fresh one from
		// the current link.
		cleanUp();
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
	}

	private void cleanUp() {
		if (mMediaPlayer != null) {
			// stop() can throw IllegalStateException in some player states; it is ignored and
			// finally still releases and nulls the player.
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
			}finally{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
        }
        if(errorMediaPlayer != null){
            try {
                errorMediaPlayer.stop();
            } catch (IllegalStateException e) {
            }finally{
                errorMediaPlayer.release();
                errorMediaPlayer = null;
            }
        }
	}
	
	private void cleanUpError(){
		if(errorMediaPlayer != null){
			// The return in the catch still runs the finally block, so the error player is
			// released and nulled either way.
			try {
				errorMediaPlayer.stop();
			} catch (IllegalStateException e) {
				return;
			}finally{
				errorMediaPlayer.release();
				errorMediaPlayer = null;
			}
		}
	}

	/**
	 * Same listeners as build(String), but the ring type comes from getDownLoadRingType(), build
	 * is set at once and the flags are read from the captured player. Returns null if the data
	 * source or prepareAsync() throws, otherwise a player still preparing.
	 */
	private InternalMediaPlayer download(String path) {
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		try {
            mediaPlayer.path = path;
            mediaPlayer.ringType = RingCallApplication.getInstance().getDownLoadRingType();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
					if(RingCallApplication.getInstance().getLogId() != 0){
						new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
					}
				}
			});
			final InternalMediaPlayer player = mediaPlayer;
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					player.preparing = false;
					if(player.playAfterPrepare){
						player.playAfterPrepare = false;
						play();
					}
				}
			});
			mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent){
                    Log.d("download onBufferingUpdate", percent + "");
                }
            });
			mediaPlayer.setOnInfoListener(new OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Buffering start closes the logged session with the time counted so far;
                    // playback itself continues.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						if(RingCallApplication.getInstance().getLogId() != 0){
							new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
						}
					}

					return false;
				}
			});
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// A non-zero duration means media had loaded, so playback and its log end;
					// cleanUp() then releases everything, including the player this listener
					// belongs to.
					if(mMediaPlayer.getDuration() != 0){
						stop();
						if(RingCallApplication.getInstance().getLogId() != 0){
							new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
						}
					}
					cleanUp();
					// A play() waiting for this player hears the error, as with build()'s players.
					if(player.playAfterPrepare){
						onConnectError();
					}
					return false;
				}
			});
			mediaPlayer.preparing = true;
			mediaPlayer.build = true;
			mediaPlayer.prepareAsync();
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
	 * Builds a stream player for play() and starts its preparation; an empty path yields null. The
	 * listener hears onTrackChanged right after prepareAsync(), before preparation completes.
	 */
	private InternalMediaPlayer build(String path) {
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		try {
			if (path.length() == 0) {
				return null;
			} else {
                mediaPlayer.path = path;
                mediaPlayer.ringType = RingCallApplication.getInstance().getPlayRingType();
				mediaPlayer.setDataSource(path);
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stop();
						if(RingCallApplication.getInstance().getLogId() != 0){
							new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
						}
					}
				});
				final InternalMediaPlayer player = mediaPlayer;
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						player.preparing = false;
						if(mMediaPlayer.playAfterPrepare){
							mMediaPlayer.playAfterPrepare = false;
							if (mPlayerEngineListener != null){
								mPlayerEngineListener.onTrackChangedMsg();
							}
							// The deferred request is replayed through play(), which now sees
							// preparing false and starts the player.
							play();
						}
					}
				});
				mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
					}
				});
				mediaPlayer.setOnInfoListener(new OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
							if(RingCallApplication.getInstance().getLogId() != 0){
								new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
							}
						}
						return false;
					}
				});
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Zero duration means nothing loaded, so it is handled as a connection
						// failure with the error sound. Returning false lets MediaPlayer go on to
						// call the completion listener.
						if(mMediaPlayer.getDuration() != 0){
							stop();
							if(RingCallApplication.getInstance().getLogId() != 0){
								new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
							}
						}else{
							onConnectError();
						}
						return false;
					}
				});
				mediaPlayer.preparing = true;
				mediaPlayer.prepareAsync();
				if (mPlayerEngineListener != null){
					mPlayerEngineListener.onTrackChanged();
				}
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
	 * MediaPlayer.create returns a prepared player for the bundled connect_error sound; it is
	 * stopped and prepared again synchronously so start() can follow. Exceptions are logged and
	 * the player is returned as is.
	 */
	private MediaPlayer build(MediaPlayer mMediaPlayer) {
		try {
			mMediaPlayer= MediaPlayer.create(RingCallApplication.getInstance(), R.raw.connect_error);
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			mMediaPlayer.stop();
			mMediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mMediaPlayer;
	}
	
	/**
	 * Returns null when the application has no link, otherwise a fixed base URL followed by the
	 * link.
	 */
	private String getNewsPath() {
		if(RingCallApplication.getInstance().getLink() != null){
			return "http://ring.example/" + RingCallApplication.getInstance().getLink();
		}else{
			return null;
		}
	}
	
	/**
	 * Tells the listener, releases both players, then plays the error sound unless a call is
	 * ringing or off hook; the next play() or cleanUp() releases that sound.
	 */
	private void onConnectError(){
		if (mPlayerEngineListener != null){
			mPlayerEngineListener.onTrackStreamError();
			mPlayerEngineListener.onTrackChanged();
		}
		cleanUp();
		if(RingCallApplication.mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING 
                && RingCallApplication.mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK){
			errorMediaPlayer = build(mMediaPlayer);
            errorMediaPlayer.start();
	    }
	}
	
}
