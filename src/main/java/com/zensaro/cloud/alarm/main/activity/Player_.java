/*
 * Runs the alarm playback screen: a four-image clock, play/pause and stop buttons, and a slider
 * for the music stream volume. Playback lives in a PlayerEngine held by RingCallApplication.
 * onCreate registers mPlayerEngineListener there, and the activity only swaps button images,
 * closes itself and dismisses the loading dialog when the engine calls back. Started with the PLAY
 * action, it shows a loading dialog and runs PlayerLinkTask with the alarm extras from the intent.
 * The clock digits refresh on resume and on the time broadcasts, whose receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.zensaro.cloud.alarm.main.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zensaro.adpter.OnSeekBarChangeListenerEx;
import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.dialog.SimpleLoadingDialog;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.media.PlayerEngineListener;
import com.zensaro.cloud.alarm.main.task.PlayerLinkTask;
import com.zensaro.cloud.alarm.main.task.StopTask;

import java.util.Calendar;

/**
 * 播放器<br>
 * 实时显示当前时间
 *
 */
public class Player_ extends Activity {
	/**
	 * 接收Action
	 */
	public static final String PLAY="com.zensaro.ring.PLAY";
	/**
	 * onCreate compares the intent action only against PLAY, so any other action, this one
	 * included, opens the screen without starting playback.
	 */
	public static final String SHOW="com.zensaro.ring.SHOW";
	private ImageButton ibtn_play_pause = null;
	private ImageButton ibtn_stop = null;
	private LinearLayout linearLayout_main = null;
	/**
	 * 实时显示当前时间<br>
	 * 小时的十位
	 */
	private static ImageView iv_time_hour_fisrt = null;
	/**
	 * 实时显示当前时间<br>
	 * 小时的个位
	 */
	private static ImageView iv_time_hour_second = null;
	/**
	 * 实时显示当前时间<br>
	 * 分钟的十位
	 */
	private static ImageView iv_time_minute_fisrt = null;
	/**
	 * 实时显示当前时间<br>
	 * 分钟的个位
	 */
	private static ImageView iv_time_minute_second = null;
	private SeekBar playSeekBar=null;
	/**
	 * Read from the "ringType" extra, defaulting to 1, and passed unchanged to every
	 * PlayerLinkTask.
	 */
	private int ringType ;
	/**
	 * 对应闹铃的Tag
	 */
	private String alarmTag=null;
	/**
	 * 对应闹铃的闹铃时间
	 */
	private String alarmTime=null;
	/**
	 * 对应闹铃的AlarmID
	 */
	private int alarmID =0;
	/**
	 * 媒体系统最大音量值
	 */
	private int maxVolume=0;
	/**
	 * 媒体系统当前音量值
	 */
	private int iniVolume=0;
	/**
	 * 音频系统管理者
	 */
	private AudioManager mAudioManager=null;
	/**
	 * 加载等待动画框
	 */
	private SimpleLoadingDialog loadingDialog=null;
	/**
	 * 监听器<br>
	 * 视图监听
	 */
	View.OnClickListener onClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ibtn_play_pause:
				// Three outcomes: pause if the engine is playing, resume if the application
				// already holds a link, otherwise fetch one through PlayerLinkTask behind a
				// loading dialog.
				if(getPlayerEngine().isPlaying()){
					//正在播放，暂停
					getPlayerEngine().pause();
				}else{
					// The dialog opened here stays up until onTrackStreamError or
					// onTrackChangedMsg cancels it.
					if(RingCallApplication.getInstance().getLink()==null){
						loadingDialog=new SimpleLoadingDialog(Player_.this);
						loadingDialog.show();
						Log.v("play ringType", ringType+"");
						new PlayerLinkTask(Player_.this, alarmTag, alarmID, alarmTime, ringType).execute();
					}else{
						//继续播放
						getPlayerEngine().play();
					}
				}
				break;
			case R.id.ibtn_stop:
				//停止播放
				getPlayerEngine().stop();
				//统计停止时刻
				if(RingCallApplication.getInstance().getLogId()!=0){
					new StopTask(RingCallApplication.getInstance().getLogId(), RingCallApplication.getInstance().getTimeCount(), "logId").execute();
				}
				finish();
				break;
			case R.id.linearLayout_main:
				// CLEAR_TOP brings Main_ back without stacking a new copy over it; playback is not
				// stopped on this path.
				Intent intent=new Intent(Player_.this, Main_.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Player_.this.startActivity(intent);
				finish();
				break;
			}
		}

	};

	/**
	 * 滑块拖动监听
	 */
	SeekBar.OnSeekBarChangeListener changeListener=new OnSeekBarChangeListenerEx(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// getMaxVolume reads mAudioManager without a null check, so getAudioManager must run
			// first.
			mAudioManager=getAudioManager();
			maxVolume=getMaxVolume();
			// Maps seek bar progress 0..100 back to a stream volume, e.g. progress 60 with max 15
			// gives 15*60/100 = 9. Only a drag sets it: the bar set from the volume itself would
			// round it down a step.
			if(fromUser){
				// Flags of 0 ask the system to show no volume panel while the user drags.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC ,
						maxVolume*progress/100,
						0);
			}

		}

	};

	/**
	 * Engine callbacks arrive on this object because onCreate installs it on the application; only
	 * the start, stop, change and dialog-related callbacks do anything here.
	 */
	private PlayerEngineListener mPlayerEngineListener=new PlayerEngineListener() {


		@Override
		public void onTrackStreamError() {
			// Nulling the dialog after cancelling lets the next play request create a fresh one.
			if(loadingDialog!=null){
				loadingDialog.cancel();
				loadingDialog=null;
			}
		}

		@Override
		public void onTrackStop() {
			ibtn_play_pause.setBackgroundResource(R.drawable.player_pause_background_);
			// Any stop reported by the engine closes the screen, not only the stop button.
			finish();

		}

		@Override
		public void onTrackPause() {
		}

		@Override
		public boolean onTrackStart() {
			ibtn_play_pause.setBackgroundResource(R.drawable.player_play_background_);
			return true;
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackChanged() {
			// Sets the button image from the engine's real state; onResume calls this to resync
			// after the screen was hidden.
			if(getPlayerEngine()!=null){
				if(getPlayerEngine().isPlaying()){
					ibtn_play_pause.setBackgroundResource(R.drawable.player_play_background_);
				}else{
					ibtn_play_pause.setBackgroundResource(R.drawable.player_pause_background_);
				}
			}

		}

		@Override
		public void onTrackChangedMsg() {
			if(loadingDialog!=null){
				loadingDialog.cancel();
				loadingDialog=null;
			}
		}

		@Override
		public void onTrackProgress(int currentSeconds, int totalSeconds) {

		}

	};

	/**
	 * 广播接收者，接收系统时钟调整的消息
	 */
	private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_TIME_TICK arrives once a minute, and only to receivers registered in code,
			// which is why the clock relies on this receiver.
			if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction())||
			Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())||
			Intent.ACTION_TIME_TICK.equals(intent.getAction())
			){
				updateTime();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_);
		viewAdapter();
		//获取传递过来的参数
		alarmTag=this.getIntent().getStringExtra("alarmTag");
		alarmID=this.getIntent().getIntExtra("alarmID", 0);
		ringType=this.getIntent().getIntExtra("ringType", 1);
		alarmTime=this.getIntent().getStringExtra("alarmTime");
		String action=this.getIntent().getAction();
		if(action!=null&&action.equals(PLAY)){
			// On a fresh instance loadingDialog is still null, so the else branch is the one
			// normally taken.
			if(loadingDialog!=null){
				if(!loadingDialog.isShowing()){
					loadingDialog=new SimpleLoadingDialog(this);
					loadingDialog.show();
				 }
			}else{
				loadingDialog=new SimpleLoadingDialog(this);
				loadingDialog.show();
			}
			new PlayerLinkTask(this, alarmTag, alarmID, alarmTime, ringType).execute();
		}


		// The application keeps one listener, so the most recently created player screen receives
		// the callbacks.
		RingCallApplication.getInstance().setPlayerEngineListener(mPlayerEngineListener);

		ibtn_play_pause.setOnClickListener(onClickListener);
		ibtn_stop.setOnClickListener(onClickListener);
		linearLayout_main.setOnClickListener(onClickListener);
		playSeekBar.setOnSeekBarChangeListener(changeListener);
		IntentFilter mIntentFilter=new IntentFilter();
		mIntentFilter.addAction( Intent.ACTION_TIME_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		// Paired with unregisterReceiver in onDestroy; the receiver lives as long as the activity.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	/**
	 * 适配视图组件
	 */
	private void viewAdapter(){
		ibtn_play_pause=(ImageButton)findViewById(R.id.ibtn_play_pause);
		ibtn_stop=(ImageButton)findViewById(R.id.ibtn_stop);
		linearLayout_main=(LinearLayout)findViewById(R.id.linearLayout_main);
		// The digit views sit in static fields so that static updateTime can reach them; they
		// point at whichever instance ran viewAdapter last.
		iv_time_hour_fisrt=(ImageView)findViewById(R.id.iv_time_hour_fisrt);
		iv_time_hour_second=(ImageView)findViewById(R.id.iv_time_hour_second);
		iv_time_minute_fisrt=(ImageView)findViewById(R.id.iv_time_minute_fisrt);
		iv_time_minute_second=(ImageView)findViewById(R.id.iv_time_minute_second);
		playSeekBar=(SeekBar)findViewById(R.id.playSeekBar);

	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();

		// Progress is volume*100/max in integer math, e.g. volume 9 of 15 gives 60. getIniVolume
		// is evaluated first and sets mAudioManager, which getMaxVolume then needs.
		playSeekBar.setProgress(getIniVolume()*100/getMaxVolume());

		updateTime();
		if(getPlayerEngine()!=null){
			mPlayerEngineListener.onTrackChanged();
		}
	}

	protected void onStart() {
		super.onStart();

	}

	protected void onStop() {
		super.onStop();
		// Re-enables the keyguard each time the screen leaves the foreground.
		RingCallApplication.getInstance().enableKeyguard();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false below leaves every key, back and volume included, to the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			finish();
		}
		//动态更换滑块位置
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP){
			// Moves the slider to the stream volume as read when the key event arrives.
			playSeekBar.setProgress(getIniVolume()*100/getMaxVolume());
		}
		return false;
	}

	/**
	 * 获取播放引擎对象
	 */
	private PlayerEngine getPlayerEngine(){
		return RingCallApplication.getInstance().getPlayerEngineInterface();
	}

	/**
	 * 获取音频系统管理者
	 */
	private AudioManager getAudioManager(){
		if(mAudioManager==null){
			mAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * 获取最大音量
	 */
	private int getMaxVolume(){
		// Cached once nonzero; mAudioManager must already be set, as getIniVolume or
		// getAudioManager ensures at each call site.
		if(maxVolume==0){
			maxVolume=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return maxVolume;
	}


	/**
	 * 获取当前音量
	 */
	private int getIniVolume(){
		mAudioManager=getAudioManager();
		// Read fresh on every call, since the user or the volume keys can change it at any time.
		iniVolume=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		return iniVolume;
	}

	/**
	 * 更新当前时间
	 */
	public static void updateTime() {
		//显示小时的十位
		iv_time_hour_fisrt.setBackgroundResource(
				getClockImageId(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)/10));
		//显示小时的个位
		iv_time_hour_second.setBackgroundResource(
				getClockImageId(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)%10));
		//显示分钟的十位
		iv_time_minute_fisrt.setBackgroundResource(
				getClockImageId(Calendar.getInstance().get(Calendar.MINUTE)/10));
		//显示分钟的个位
		iv_time_minute_second.setBackgroundResource(
				getClockImageId(Calendar.getInstance().get(Calendar.MINUTE)%10));

	}

	/**
	 * 根据数字确定时钟图片
	 */
	private static int getClockImageId(int i){
		// Returns 0 for values outside 0 to 9; the callers pass only single digits, e.g. 17:42
		// becomes 1, 7, 4 and 2.
		int id=0;
		switch(i){
		case 1:
			id=R.drawable.player_time_one_;
			break;
		case 2:
			id=R.drawable.player_time_two_;
			break;
		case 3:
			id=R.drawable.player_time_three_;
			break;
		case 4:
			id=R.drawable.player_time_four_;
			break;
		case 5:
			id=R.drawable.player_time_five_;
			break;
		case 6:
			id=R.drawable.player_time_six_;
			break;
		case 7:
			id=R.drawable.player_time_seven_;
			break;
		case 8:
			id=R.drawable.player_time_eight_;
			break;
		case 9:
			id=R.drawable.player_time_nine_;
			break;
		case 0:
			id=R.drawable.player_time_zone_;
			break;
		}
		return id;
	}

}
