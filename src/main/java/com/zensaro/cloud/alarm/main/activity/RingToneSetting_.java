/*
 * Lets the user edit the ring settings of the alarm being edited: the ring tone, vibration, the
 * two extra checkbox flags, the volume and the ring-duration mode. onCreate fills one list of
 * choices in a set order (a bundled default, the system alarm tones, local audio tracks when
 * external storage is mounted, then a "none" entry) before iniActivity matches the alarm's stored
 * ring string against that list. All edits go to the Alarm_ held in the alarm field, which is
 * assigned to EditAlarm_.alarm only when save is pressed. The tone chooser plays a preview through
 * one MediaPlayer that is released on every exit path. A receiver keeps the date header current
 * while the activity exists.
 */
package com.zensaro.cloud.alarm.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RingToneSetting_ extends Activity{
	// ringtone
	public static final int RINGDUR_CLOSE_DEFAULT = 0;
	public static final int RINGDUR_FOREVER_DEFAULT = 2;
	public static final int RINGDUR_SELF_DEFAULT = 3;

	/**
	 * Category tags kept in each RingTone and in alarm.alarmRingType; setAlarmRing and
	 * iniMediaPlay switch on them. They are not list positions, except that the default entry is
	 * always added first, so DEFAULT_RINGINDEX is also its position.
	 */
	private static final int NONE_RINGINDEX = -1;
	private static final int DEFAULT_RINGINDEX = 0;
	private static final int SYSTEM_RINGINDEX = 1;
	private static final int LOCAL_RINGINDEX = 2;

	/**
	 * The raw resource id written as a decimal string; it is both the stored alarmRing of the
	 * default entry and the value iniActivity compares against.
	 */
	private static final String DEFAULT_RING = String.valueOf(R.raw.ring_default);

	private TextView title_date = null;
	private TextView tvSettingRingtone = null;
	private Button btn_ringdur_close = null;
	private Button btn_ringdur_forever = null;
	private Button btn_ringdur_self = null;
	private CheckBox checkbox_vibrator = null;
	private ImageButton ibtn_ringset_save = null;
	private CheckBox checkboxVolstrongger = null;
	private CheckBox checkboxQuarter = null;

	private LinearLayout linearLayout_setRingTone = null;
	private SeekBar volSeekBar = null;
	private ButtonOnClick btnDialog = null;

	/**
	 * Ordered as default, system tones, local tracks, none; dialog rows and ringIndex use these
	 * positions.
	 */
	private List<RingTone> ringtone = new ArrayList<RingTone>();

	private MediaPlayer mMediaPlayer = null;
	/**
	 * Position of the committed ring; the chooser opens on this row.
	 */
	private int ringIndex = DEFAULT_RINGINDEX;
	// audio setting
	private AudioManager mAudioManager = null;
	/**
	 * Zero means the stream maximum has not been read yet; getMaxVolume caches it.
	 */
	private int maxVolume = 0;

	/**
	 * The Alarm_ built from EditAlarm_.alarm; changes here reach EditAlarm_ only through the save
	 * button.
	 */
	private Alarm_ alarm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ringtone_setting_);
		viewAdapter();

		// Order matters: both lists must be complete before iniActivity searches them, and
		// iniActivity creates btnDialog, which showSystemRingTone needs.
		iniSysRingTone(RingtoneManager.TYPE_ALARM);
		iniLocRingTone();
		initWheelView();

		iniActivity();

		// Listeners are attached after iniActivity, so its setChecked and setProgress calls do not
		// fire them.
		linearLayout_setRingTone.setOnClickListener(onClickListener);
		btn_ringdur_close.setOnClickListener(onClickListener);
		btn_ringdur_forever.setOnClickListener(onClickListener);
		btn_ringdur_self.setOnClickListener(onClickListener);
		ibtn_ringset_save.setOnClickListener(onClickListener);

		checkbox_vibrator.setOnCheckedChangeListener(onCheckedChangeListener);
		checkboxVolstrongger.setOnCheckedChangeListener(onCheckedChangeListener);
		checkboxQuarter.setOnCheckedChangeListener(onCheckedChangeListener);

		volSeekBar.setOnSeekBarChangeListener(changeListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		// Registered once here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(ringToneBroadcastReceiver, filter);
	}
	private void viewAdapter() {
		title_date = (TextView)findViewById(R.id.textView_date);
		tvSettingRingtone = (TextView)findViewById(R.id.tvSettingRingtone);
		btn_ringdur_close = (Button)findViewById(R.id.btn_ringdur_close);
		btn_ringdur_forever = (Button)findViewById(R.id.btn_ringdur_forever);
		btn_ringdur_self = (Button)findViewById(R.id.btn_ringdur_self);
		ibtn_ringset_save = (ImageButton)findViewById(R.id.ibtn_ringset_save);
		checkbox_vibrator = (CheckBox) findViewById(R.id.checkbox_vibrator);
		checkboxVolstrongger = (CheckBox) findViewById(R.id.checkboxVolstrongger);
		checkboxQuarter = (CheckBox) findViewById(R.id.checkboxQuarter);
		linearLayout_setRingTone = (LinearLayout)findViewById(R.id.linearLayout_setRingTone);
		volSeekBar = (SeekBar)findViewById(R.id.volSeekBar);
	}

	private void initWheelView() {
	}

	/**
	 * Adds the default entry first, then one entry per row of the alarm-tone cursor.
	 */
	private void iniSysRingTone(int type) {
		//set system default
		RingTone r_default = new RingTone();
		r_default.setRes(getText(R.string.ring_default_txt).toString());
		r_default.setId(0);
		r_default.setUri(DEFAULT_RING);
		r_default.setType(DEFAULT_RINGINDEX);
		ringtone.add(r_default);

		//set system ringtone
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(type);
		Cursor cursor = manager.getCursor();
		if (cursor.moveToFirst()) {
			do {
				RingTone r = new RingTone();
				r.setRes(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
				r.setId(cursor.getInt(RingtoneManager.ID_COLUMN_INDEX));
				// This is the collection URI of the row, not the tone itself; setAlarmRing and
				// iniMediaPlay append "/" and the id, so uri U with id 12 becomes U/12.
				r.setUri(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
				r.setType(SYSTEM_RINGINDEX);
				ringtone.add(r);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void iniLocRingTone() {
		// set local music
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Cursor c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DURATION,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.DATA }, null, null, null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					RingTone r = new RingTone();
					// Column indexes follow the projection: 0 is TITLE, 3 is _ID, 5 is DATA, so a
					// local entry's uri is its file path.
					r.setRes(c.getString(0));
					r.setId(c.getInt(3));
					r.setUri(c.getString(5));
					r.setType(LOCAL_RINGINDEX);
					ringtone.add(r);
				}
			}
			c.close();
		}

		// Always the last entry; its empty uri matches an alarm whose alarmRing is "".
		RingTone r_none = new RingTone();
		r_none.setRes(getText(R.string.ring_none_txt).toString());
		r_none.setId(0);
		r_none.setUri("");
		r_none.setType(NONE_RINGINDEX);
		ringtone.add(r_none);
	}

	private void iniActivity() {
		alarm = new Alarm_(EditAlarm_.alarm);
		if (alarm.vibrate) {
			checkbox_vibrator.setChecked(true);
		} else {
			checkbox_vibrator.setChecked(false);
		}

		if (alarm.ringVolstrongger) {
			checkboxVolstrongger.setChecked(true);
		} else {
			checkboxVolstrongger.setChecked(false);
		}

		if (alarm.ringQuarter) {
			checkboxQuarter.setChecked(true);
		} else {
			checkboxQuarter.setChecked(false);
		}
		boolean choose = false;
		// Takes the first entry whose stored-ring string equals alarm.alarmRing. If none matches,
		// the label falls back to the default entry and ringIndex stays 0, while alarm.alarmRing
		// itself is left unchanged.
		for (int i = 0; i < ringtone.size(); i++) {
			String alarmRing = setAlarmRing(ringtone.get(i).getType(), i);
			if (alarm.alarmRing.equals(alarmRing)) {
				tvSettingRingtone.setText(ringtone.get(i).getRes());
				btnDialog = new ButtonOnClick(i);
				ringIndex = i;
				choose = true;
				break;
			}
		}
		if (!choose) {
			tvSettingRingtone.setText(ringtone.get(DEFAULT_RINGINDEX).getRes());
			btnDialog = new ButtonOnClick(DEFAULT_RINGINDEX);
		}
		mAudioManager = getAudioManager();
		maxVolume = getMaxVolume();
		// Volume is stored as a percent of the stream maximum, and integer division truncates: a
		// maximum of 15 at 60 percent sets 15*60/100 = 9.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * alarm.volume / 100), 0);
		volSeekBar.setProgress(alarm.volume);

		// Highlights the button of the stored duration mode.
		changeRingdurBackground(alarm.ringdurType);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.linearLayout_setRingTone:
					showSystemRingTone(RingtoneManager.TYPE_ALARM, ringIndex);
					break;
				case R.id.btn_ringdur_close:
					alarm.ringdurType = RINGDUR_CLOSE_DEFAULT;
					changeRingdurBackground(alarm.ringdurType);
					break;
				case R.id.btn_ringdur_forever:
					alarm.ringdurType = RINGDUR_FOREVER_DEFAULT;
					changeRingdurBackground(alarm.ringdurType);
					break;
				case R.id.btn_ringdur_self:
					// Only opens the seconds screen; the mode becomes RINGDUR_SELF_DEFAULT in
					// onNewIntent when a new intent arrives.
					Intent intentRingdur = new Intent(RingToneSetting_.this,RingdurTimeSetting_.class);
					intentRingdur.putExtra("ringdurSecs", alarm.ringdurSecs);
					startActivity(intentRingdur);
					break;
				case R.id.ibtn_ringset_save:
					// Commits every edit by handing this Alarm_ back, then brings the existing
					// EditAlarm_ forward with the chosen ring's label and closes this screen.
					EditAlarm_.alarm = alarm;
					Intent intent = new Intent(RingToneSetting_.this, EditAlarm_.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("alarmRingTitle", tvSettingRingtone.getText().toString());
			        startActivity(intent);
			        RingToneSetting_.this.finish();
					break;
			}
		}
	};

	protected void onDestroy() {
		super.onDestroy();
		// Stops any preview still playing before the activity goes away.
		mediaPlayRelease();

		unregisterReceiver(ringToneBroadcastReceiver);
	}
	protected void onPause() {
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
		// The receiver only reacts to ticks and time changes, so the header is also refreshed on
		// each resume.
		updateTime();
	}
	protected void onStart() {
		super.onStart();
	}
	protected void onStop() {
		super.onStop();
	}
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// Every new intent is treated as a custom-duration result; a missing extra gives 0
		// seconds.
		alarm.ringdurType = RINGDUR_SELF_DEFAULT;
		alarm.ringdurSecs = intent.getIntExtra("ringdurSecs", 0);
		changeRingdurBackground(alarm.ringdurType);
	}

	private void updateTime() {
		// Calendar months start at 0, hence +1; DAY_OF_WEEK runs from 1 (Sunday) to 7, so w-1
		// indexes dayList 0 to 6.
		int m = Calendar.getInstance().get(Calendar.MONTH)+1;
		int d = Calendar.getInstance().get(Calendar.DATE);
		int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String[] dayList = {
				getText(R.string.weekday_zone).toString(),
				getText(R.string.weekday_one).toString(),
				getText(R.string.weekday_two).toString(),
				getText(R.string.weekday_third).toString(),
				getText(R.string.weekday_four).toString(),
				getText(R.string.weekday_five).toString(),
				getText(R.string.weekday_six).toString()
		};
		String data = getResources().getString(R.string.txt_title_date);
		data = String.format(data, m, d, dayList[w-1]);
		title_date.setText(data);
	}

	/**
	 * The same btnDialog handles every dialog: a row tap previews the tone, OK commits it, and
	 * Cancel or dismissal stops the preview.
	 */
	private void showSystemRingTone(int type, int index) {
		// The dialog opens on the committed ring, whatever row an earlier, cancelled one was left on.
		btnDialog.index = index;

		List<String> resArr = new ArrayList<String>();

		for (int i = 0; i < ringtone.size(); i++) {
			String res = ringtone.get(i).getRes();
			resArr.add(res);
		}

		new AlertDialog.Builder(this).setTitle(getText(R.string.choose_ring_title).toString())
        .setSingleChoiceItems(resArr.toArray(new String[resArr.size()]), index, btnDialog)
        .setPositiveButton(getText(R.string.btn_sure).toString(), btnDialog)
        .setNegativeButton(getText(R.string.btn_cancel).toString(), btnDialog)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mediaPlayRelease();
            }
        })
        .show();
	}

	/**
	 * index holds the row currently highlighted in the dialog, which is not necessarily the
	 * committed ringIndex.
	 */
	private class ButtonOnClick implements DialogInterface.OnClickListener{
		private int index;
		public ButtonOnClick(int index) {
			this.index=index;
		}
		public void onClick(DialogInterface dialog, int whichButton) {
			// Non-negative values are row positions; the dialog buttons arrive as negative
			// constants.
			if(whichButton >= 0){
				this.index = whichButton;
				iniMediaPlay(index);
			}else if(whichButton == AlertDialog.BUTTON_POSITIVE){
				mediaPlayRelease();
				// Commit stores the ring string, the label, the committed position and the
				// category tag together.
				alarm.alarmRing = setAlarmRing(ringtone.get(index).getType(),index);
				tvSettingRingtone.setText(ringtone.get(index).getRes());
				ringIndex = index;
				alarm.alarmRingType = ringtone.get(index).getType();
			}else if(whichButton == AlertDialog.BUTTON_NEGATIVE){
				mediaPlayRelease();
			}
		}
	}
	/**
	 * Builds the string stored as alarm.alarmRing for one entry: the resource-id string for
	 * default, collection URI plus "/" plus id for system tones, the file path for local tracks,
	 * "" for none, and null for any other type.
	 */
	private String setAlarmRing(int type, int index) {
		String ringPath = null;
		switch (type) {
			case DEFAULT_RINGINDEX:
				ringPath = DEFAULT_RING;
				break;
			case SYSTEM_RINGINDEX:
				ringPath = ringtone.get(index).getUri() + "/"+ ringtone.get(index).getId();
				break;
			case LOCAL_RINGINDEX:
				ringPath = ringtone.get(index).getUri();
				break;
			case NONE_RINGINDEX:
				ringPath = "";
				break;
		}
		return ringPath;
	}

	/**
	 * Releasing first keeps at most one preview player alive across repeated row taps.
	 */
	private void iniMediaPlay(int index) {
		this.mediaPlayRelease();
		mMediaPlayer = new MediaPlayer();

		// For the none entry, the new player stays unprepared and silent until mediaPlayRelease
		// frees it.
		if (!(ringtone.get(index).getType() == NONE_RINGINDEX)) {
			try {
				if (ringtone.get(index).getType() == DEFAULT_RINGINDEX) {
					// The fresh player is replaced because MediaPlayer.create returns an already
					// prepared player; stopping it puts it in the stopped state, where prepare
					// must run again before start.
					mMediaPlayer.release();
					mMediaPlayer = MediaPlayer.create(this, R.raw.ring_default);
					mMediaPlayer.stop();
				} else if (ringtone.get(index).getType() == SYSTEM_RINGINDEX){
					Uri alarmRingUri = Uri.parse(ringtone.get(index).getUri()+ "/" + ringtone.get(index).getId());
					mMediaPlayer.setDataSource(this, alarmRingUri);
				} else if (ringtone.get(index).getType() == LOCAL_RINGINDEX) {
					Uri alarmRingUri = Uri.parse(ringtone.get(index).getUri());
					mMediaPlayer.setDataSource(this, alarmRingUri);
				}
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Safe to call repeatedly; it does nothing once mMediaPlayer is null.
	 */
	private void mediaPlayRelease() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Fetches the audio service once and reuses it.
	 */
	private AudioManager getAudioManager() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	private int getMaxVolume() {
		if (maxVolume == 0) {
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return maxVolume;
	}

	/**
	 * Progress is stored as the volume percent and applied right away with the same scaling used
	 * in iniActivity.
	 */
	SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			alarm.volume = progress;
			mAudioManager = getAudioManager();
			maxVolume = getMaxVolume();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * progress / 100), 0);
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch(buttonView.getId()){
				case R.id.checkbox_vibrator:
					alarm.vibrate = isChecked;
					break;
				case R.id.checkboxVolstrongger:
					alarm.ringVolstrongger = isChecked;
					break;
				case R.id.checkboxQuarter:
					alarm.ringQuarter = isChecked;
					break;
			}
		}
	};

	/**
	 * Gives exactly one of the three duration buttons its pressed background; any other value
	 * leaves all backgrounds as they were.
	 */
	private void changeRingdurBackground(int btnChoose){
		switch(btnChoose){
			case RINGDUR_CLOSE_DEFAULT:
				btn_ringdur_close.setBackgroundResource(R.drawable.ringdur_table_left_background_pressed_);
				btn_ringdur_forever.setBackgroundResource(R.drawable.ringdur_table_middle_background_default_);
				btn_ringdur_self.setBackgroundResource(R.drawable.ringdur_table_right_background_default_);
				break;
			case RINGDUR_FOREVER_DEFAULT:
				btn_ringdur_close.setBackgroundResource(R.drawable.ringdur_table_left_background_default_);
				btn_ringdur_forever.setBackgroundResource(R.drawable.ringdur_table_middle_background_pressed_);
				btn_ringdur_self.setBackgroundResource(R.drawable.ringdur_table_right_background_default_);
				break;
			case RINGDUR_SELF_DEFAULT:
				btn_ringdur_close.setBackgroundResource(R.drawable.ringdur_table_left_background_default_);
				btn_ringdur_forever.setBackgroundResource(R.drawable.ringdur_table_middle_background_default_);
				btn_ringdur_self.setBackgroundResource(R.drawable.ringdur_table_right_background_pressed_);
				break;
		}

		// Setting a background can replace a view's padding with the drawable's, so the fixed
		// padding is applied again after every switch.
		btn_ringdur_close.setPadding(22,25,22,25);
		btn_ringdur_forever.setPadding(22,25,22,25);
		btn_ringdur_self.setPadding(22,25,22,25);
	}

	private BroadcastReceiver ringToneBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())||
					Intent.ACTION_TIME_TICK.equals(intent.getAction())||
					Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())){
				updateTime();
			}
		}
	};

	/**
	 * One choice in the tone list: res is the shown label, uri and id locate the sound, and type
	 * is one of the category tags.
	 */
	class RingTone {
		private String res = null;
		private String uri = null;
		private int type = 0;
		private int id = 0;

		public String getRes() {
			return res;
		}
		public void setRes(String res) {
			this.res = res;
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
	}

}
