/*
 * Runs the app's main screen: a date header, the stored alarms as a list, a slide-in panel for
 * test playback with a ring-type picker and a volume bar, a slide-in feedback panel, and an update
 * check that can download and install a new package. On every resume, alarms are read from AlarmDB
 * into alarmList, which AlarmAdapter renders. Toggling or deleting an alarm writes to the database
 * and then calls updateNotifi to refresh the application's next-alarm notification. CheckVersion,
 * FeedbackTask_ and the download thread report back only through messages to MyHandler, which
 * shows dialogs, toasts, the progress notification and the installer on the main thread.
 */
package com.zensaro.cloud.alarm.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zensaro.adpter.OnSeekBarChangeListenerEx;
import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.alarm.RingType;
import com.zensaro.cloud.alarm.main.alarm.Version;
import com.zensaro.cloud.alarm.main.db.AlarmDB;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.media.PlayerEngineListener;
import com.zensaro.cloud.alarm.main.task.CheckVersion;
import com.zensaro.cloud.alarm.main.task.FeedbackTask_;
import com.zensaro.cloud.alarm.main.task.StopTask;
import com.zensaro.cloud.alarm.main.util.mulThreadDownload.down.DownloadProgressListener;
import com.zensaro.cloud.alarm.main.util.mulThreadDownload.down.DownloadRealURL;
import com.zensaro.cloud.alarm.main.util.mulThreadDownload.down.FileDownloader;
import com.zensaro.cloud.alarm.main.widget.CustomGallery;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Main_ extends Activity {
	/**
	 * View references start null and are filled by viewAdapter in onCreate; any listener or helper
	 * that touches them assumes onCreate has run.
	 */
	private TextView title_date = null;
	private LinearLayout linearLayout_main_btn_table = null;
	private ImageButton ibtn_player_test = null;
	private ImageButton ibtn_add_alarm = null;
	private ImageButton ibtn_feedback = null;
	private LinearLayout linearLayout_play_test = null;
	private LinearLayout linearLayout_feedback = null;

	private ListView lv_alarm = null;
	private ProgressBar pb_loading = null;
	private CustomGallery cgRingType = null;
	/**
	 * Holds the two ring types built in iniRingType; gallery positions map onto it with position %
	 * size.
	 */
	private List<RingType> ringTypeList;
	private ImageButton ibtn_ring_type_pre;
	private ImageButton ibtn_ring_type_next;
	private GalleryAdapter galleryAdapter;

	private Animation animationPlayerTestAppear = null;
	private Animation animationPlayerTestDismiss = null;

	private Animation animationFeedbackAppear = null;
	private Animation animationFeedbackDismiss = null;

	private ImageButton ibtn_play_test = null;
	private SeekBar sb_volume = null;
	private Button btn_feedback = null;
	private EditText edit_feedback = null;
	private Handler handler;

	/**
	 * alarmDb and cursor are shared by every database helper below; each helper opens a fresh
	 * AlarmDB and closes it again before returning.
	 */
	private AlarmDB alarmDb = null;
	private Cursor cursor = null;
	private AlarmAdapter alarmAdapter = null;
	/**
	 * Rebuilt on every onResume; adapter row positions index straight into this list, so removals
	 * must be mirrored here before notifyDataSetChanged.
	 */
	private List<Alarm_> alarmList = new ArrayList<Alarm_>();
	private Alarm_ alarm = null;

	/**
	 * Both are cached lazily; a maxVolume of 0 means the stream maximum has not been read yet.
	 */
	private AudioManager mAudioManager = null;
	private int maxVolume = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must run before any listener wiring below, because every view field is null until
		// viewAdapter binds it.
		viewAdapter();

		// Both panels share the same two listeners: the appear listener does nothing, and the
		// dismiss listener hides whichever panel is still visible once the slide-out ends.
		animationPlayerTestAppear = AnimationUtils.loadAnimation(this,
				R.anim.translate_play_test_appear);
		animationPlayerTestAppear
				.setAnimationListener(animationFeedbackAppearListener);
		animationPlayerTestDismiss = AnimationUtils.loadAnimation(this,
				R.anim.translate_play_test_dismiss);
		animationPlayerTestDismiss
				.setAnimationListener(animationFeedbackDismissListener);
		animationFeedbackAppear = AnimationUtils.loadAnimation(this,
				R.anim.translate_feedback_appear);
		animationFeedbackAppear
				.setAnimationListener(animationFeedbackAppearListener);
		animationFeedbackDismiss = AnimationUtils.loadAnimation(this,
				R.anim.translate_feedback_dismiss);
		animationFeedbackDismiss
				.setAnimationListener(animationFeedbackDismissListener);
		btn_feedback.setOnClickListener(onClickListener);
		ibtn_player_test.setOnClickListener(onClickListener);
		ibtn_play_test.setOnClickListener(onClickListener);
		ibtn_ring_type_pre.setOnClickListener(onClickListener);
		ibtn_ring_type_next.setOnClickListener(onClickListener);
		ibtn_add_alarm.setOnClickListener(onClickListener);
		ibtn_feedback.setOnClickListener(onClickListener);
		// The touch listener only swaps the button strip to a pressed background and returns false
		// so the click still fires; each click case then restores the default background.
		ibtn_player_test.setOnTouchListener(onTouchListener);
		ibtn_add_alarm.setOnTouchListener(onTouchListener);
		ibtn_feedback.setOnTouchListener(onTouchListener);
		lv_alarm.setOnItemClickListener(listItemOnClick);
		lv_alarm.setOnItemLongClickListener(listItemOnLongClick);

		sb_volume.setOnSeekBarChangeListener(changeListener);
		iniRingType();

		// The engine reports track events through this listener, which drives the loading spinner
		// and the play button image.
		RingCallApplication.getInstance().setPlayerTestEngineListener(
				mPlayerTestEngineListener);

		// update time event
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		// Unregistered in onDestroy; the two calls must stay paired or the receiver leaks or the
		// unregister throws.
		registerReceiver(mainBroadcastReceiver, filter);

		// The handler has to exist before checkVersion, since CheckVersion posts its result to it,
		// and before the gallery listener below, which posts SELECT_CHANGE.
		handler = new MyHandler();
		checkVersion();

		// Debounces gallery scrolling during playback: each selection drops any pending
		// SELECT_CHANGE and posts a new one 1000 ms later, so scrolling past three items in quick
		// succession replays once, a second after the last. When nothing is playing, the selection
		// is read on the next play click instead.
		cgRingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (getPlayerTestEngine().isPlaying()) {
					handler.removeMessages(SELECT_CHANGE);
					handler.sendEmptyMessageDelayed(SELECT_CHANGE, 1000);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		System.out.println(200);
		System.out.println(100);
		System.out.println(1);
		System.out.println(1);
		System.out.println(700);
		System.out.println(800);
		System.out.println(802);
		System.out.println(801);
	}

	/**
	 * Binds every view field from the main layout by id.
	 */
	private void viewAdapter() {

		edit_feedback = (EditText) findViewById(R.id.edit_feedback);
		btn_feedback = (Button) findViewById(R.id.btn_feedback);
		ibtn_play_test = (ImageButton) findViewById(R.id.ibtn_play_test);
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);

		title_date = (TextView) findViewById(R.id.textView_date);
		linearLayout_main_btn_table = (LinearLayout) findViewById(R.id.linearLayout_main_btn_table);
		ibtn_player_test = (ImageButton) findViewById(R.id.ibtn_player_test);
		ibtn_add_alarm = (ImageButton) findViewById(R.id.ibtn_add_alarm);
		ibtn_feedback = (ImageButton) findViewById(R.id.ibtn_feedback);

		linearLayout_play_test = (LinearLayout) findViewById(R.id.linearLayout_play_test);
		linearLayout_feedback = (LinearLayout) findViewById(R.id.linearLayout_feedback);
		lv_alarm = (ListView) findViewById(R.id.lv_alarm);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		cgRingType = (CustomGallery) findViewById(R.id.cgRingType);
		ibtn_ring_type_pre = (ImageButton) findViewById(R.id.ibtn_ring_type_pre);
		ibtn_ring_type_next = (ImageButton) findViewById(R.id.ibtn_ring_type_next);
	}

	/**
	 * Builds the two entries (type 1 news, type 2 music). The gallery reports Integer.MAX_VALUE
	 * items and shows entry position % 2, so the starting selection Integer.MAX_VALUE / 2 =
	 * 1073741823 is odd and shows the music entry first.
	 */
	private void iniRingType() {
		this.ringTypeList = new ArrayList<RingType>();
		RingType ringType = new RingType();
		ringType.setName(RingType.TYPE_NEWS_TEXT);
		ringType.setType(1);
		ringTypeList.add(ringType);
		ringType = new RingType();
		ringType.setName(RingType.TYPE_MUSIC_TEXT);
		ringType.setType(2);
		ringTypeList.add(ringType);

		this.galleryAdapter = new GalleryAdapter(this);
		this.cgRingType.setAdapter(galleryAdapter);
		// start in the middle so the gallery can scroll both ways
		this.cgRingType.setSelection(Integer.MAX_VALUE / 2);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(mainBroadcastReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first matters because getAllAlarm only appends; without it, each return from
		// EditAlarm_ would duplicate every row.
		alarmList.clear();
		getAllAlarm();
		// A new adapter is set on each resume so the list shows the freshly loaded alarmList.
		alarmAdapter = new AlarmAdapter(this);
		alarmAdapter.notifyDataSetChanged();
		lv_alarm.setDividerHeight(0);
		lv_alarm.setAdapter(alarmAdapter);
		lv_alarm.setDividerHeight(0);
		lv_alarm.setFadingEdgeLength(0);
		updateTime();
		// When the static ISALERT flag is set, the alert activity is brought back to the front so
		// a ringing alert is not left hidden behind this screen.
		if (AlarmAlert_.ISALERT) {
			Intent intent = new Intent(Main_.this, AlarmAlert_.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Appends one Alarm_ per row in cursor order and does not clear the list itself; with zero
	 * rows, alarmList is left unchanged.
	 */
	private void getAllAlarm() {
		alarmDb = new AlarmDB(this);
		alarmDb.openAlarmTB();

		cursor = alarmDb.queryAllAlarm();
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				alarm = new Alarm_(cursor);
				alarmList.add(alarm);
			}
		}

		alarmDb.close();
		cursor.close();
	}

	/**
	 * Returns the number of rows deleted; the long-press dialog treats only a result of exactly 1
	 * as success.
	 */
	private int deleteAlarm(String alarmID) {
		alarmDb = new AlarmDB(this);
		alarmDb.openAlarmTB();

		int row = alarmDb.deleteAlarm(alarmID);

		alarmDb.close();
		cursor.close();
		return row;
	}

	/**
	 * Recomputes and stores nextTime only when the stored value is at or before now, so an alarm
	 * being switched back on after its time has passed gets a future time; a pending future time
	 * is kept.
	 */
	private void updateNextTime(String alarmID) {
		alarmDb = new AlarmDB(this);
		alarmDb.openAlarmTB();

		cursor = alarmDb.queryAlarmById(alarmID);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			Alarm_ alarm = new Alarm_(cursor);
			long currentTime = System.currentTimeMillis();
			if (alarm.nextTime <= currentTime) {
				long nextTime = 0;
				// If getNextTime throws, nextTime stays 0 and 0 is what gets written.
				try {
					nextTime = RingCallApplication.getInstance()
							.getNextTime(alarm.daysOfWeek.getDays(),
									alarm.hour, alarm.minutes);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				alarmDb.setNextTime(alarm.id + "", nextTime);

			}
		}

		alarmDb.close();
		cursor.close();
	}

	/**
	 * Asks the database for the next alarm relative to the current time and shows its tag and time
	 * in the application notification, or cancels that notification when no row comes back. If
	 * getCurrentTime throws, the query runs with 0.
	 */
	private void updateNotifi() {
		alarmDb = new AlarmDB(this);
		alarmDb.openAlarmTB();

		long currentTime = 0;
		try {
			currentTime = RingCallApplication.getInstance().getCurrentTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		cursor = alarmDb.queryNextAlarm(currentTime);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			alarm = new Alarm_(cursor);
			RingCallApplication.getInstance().showNotifi(alarm.tag,
					alarm.nextTime);
		} else {
			RingCallApplication.getInstance().notifiCancel();
		}

		alarmDb.close();
		cursor.close();

	}

	/**
	 * Renders alarmList rows. getItem returns the position rather than the alarm, and each row's
	 * tag carries the alarm id, which the click and long-click listeners read back.
	 */
	class AlarmAdapter extends BaseAdapter {
		private String inflater = Context.LAYOUT_INFLATER_SERVICE;
		private LayoutInflater layoutInflater;
		private Context context;

		public AlarmAdapter(Context context) {

			this.context = context;
			this.layoutInflater = (LayoutInflater) context
					.getSystemService(inflater);
		}

		@Override
		public int getCount() {
			return alarmList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			LinearLayout itemLayout = (LinearLayout) layoutInflater
					.inflate(R.layout.alarm_list_, null);
			TextView tvTime = (TextView) itemLayout
					.findViewById(R.id.textView_time);
			TextView textTag = (TextView) itemLayout
					.findViewById(R.id.textView_tag);
			TextView tv_weekdays = (TextView) itemLayout
					.findViewById(R.id.textView_weekdays);
			final ImageView ivRingCallState = (ImageView) itemLayout
					.findViewById(R.id.ivRingCallState);

			itemLayout.setTag(alarmList.get(position).id);
			tvTime.setText(RingCallApplication.getInstance().ringCallToString(
					alarmList.get(position).hour,
					alarmList.get(position).minutes));
			// An empty tag or an empty weekday string hides that view as INVISIBLE, so the row
			// keeps its layout space.
			if (alarmList.get(position).tag.equals(""))
				textTag.setVisibility(View.INVISIBLE);
			else {
				textTag.setVisibility(View.VISIBLE);
				textTag.setText(alarmList.get(position).tag);
			}

			if (alarmList.get(position).daysOfWeek.weekDaysToString(context,
					false).equals(""))
				tv_weekdays.setVisibility(View.INVISIBLE);
			else {
				tv_weekdays.setVisibility(View.VISIBLE);
				tv_weekdays.setText(alarmList.get(position).daysOfWeek
						.weekDaysToString(context, false));
			}
			ivRingCallState.setVisibility(View.VISIBLE);
			if (alarmList.get(position).state)
				ivRingCallState.setImageResource(R.drawable.alarm_btn_on_);
			else
				ivRingCallState.setImageResource(R.drawable.alarm_btn_off_);

			// The position is copied into a final local so the toggle's click closure can use it.
			final int alarmStateId = position;
			ivRingCallState.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching off writes 0 and updates the icon, the in-memory state and the
					// notification only when a row actually changed. Switching on writes 1, then
					// recomputes the next time and refreshes the notification even if no row
					// changed.
					if (alarmList.get(alarmStateId).state) {
						if (setAlarmState(
								alarmList.get(alarmStateId).id + "", 0) > 0) {
							ivRingCallState
									.setImageResource(R.drawable.alarm_btn_off_);
							alarmList.get(alarmStateId).state = false;
							updateNotifi();
						}
					} else {
						if (setAlarmState(
								alarmList.get(alarmStateId).id + "", 1) > 0) {
							ivRingCallState
									.setImageResource(R.drawable.alarm_btn_on_);
							alarmList.get(alarmStateId).state = true;
						}
						updateNextTime(alarmList.get(alarmStateId).id + "");
						updateNotifi();
					}
				}
			});

			return itemLayout;
		}

		/**
		 * Writes the on/off state (1 or 0) for one alarm id and returns the number of rows
		 * updated.
		 */
		private int setAlarmState(String AlarmID, int ringState) {
			alarmDb = new AlarmDB(context);
			alarmDb.openAlarmTB();

			int row = alarmDb.setAlarmState(AlarmID, ringState);

			alarmDb.close();
			cursor.close();
			return row;
		}

	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7, so w - 1
	 * indexes the seven weekday strings with Sunday first; a Wednesday gives w = 4 and dayList[3],
	 * weekday_third.
	 */
	private void updateTime() {
		int m = Calendar.getInstance().get(Calendar.MONTH) + 1;
		int d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String[] dayList = { getText(R.string.weekday_zone).toString(),
				getText(R.string.weekday_one).toString(),
				getText(R.string.weekday_two).toString(), 
				getText(R.string.weekday_third).toString(),
				getText(R.string.weekday_four).toString(),
				getText(R.string.weekday_five).toString(),
				getText(R.string.weekday_six).toString() };

		String data = this.getResources().getString(R.string.txt_title_date);
		// The title resource is a format string filled with month, day of month and weekday name,
		// in that order.
		data = String.format(data, m, d, dayList[w - 1]);

		title_date.setText(data);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// The arrow buttons feed DPAD key presses to the gallery so it moves one item left or
			// right.
			case R.id.ibtn_ring_type_pre:
				cgRingType.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
				break;
			case R.id.ibtn_ring_type_next:
				cgRingType.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				break;
			// Toggles test playback. The selected item is its Integer position, reduced modulo the
			// list size: position 1073741824 gives index 0, type 1. PLAY_TEST_RING_TYPE is set
			// before play() is called.
			case R.id.ibtn_play_test:
				if (getPlayerTestEngine().isPlaying()) {
					getPlayerTestEngine().pause();
				} else {
					Log.v("ringType",
							ringTypeList
									.get((Integer) cgRingType.getSelectedItem()
											% ringTypeList.size()).getType()
									+ "");
					Log.v("name",
							ringTypeList.get(
									(Integer) cgRingType.getSelectedItem()
											% ringTypeList.size()).getName());
					PLAY_TEST_RING_TYPE = ringTypeList.get((Integer) cgRingType
							.getSelectedItem() % ringTypeList.size()).getType();
					getPlayerTestEngine().play();
				}
				break;
			case R.id.btn_feedback:
				// Non-empty text is sent by FeedbackTask_, which reports to the handler;
				// FEEDBACK_SUCCESS then clears the field and slides the panel out. Empty text only
				// shows a toast.
				if (edit_feedback.getText().toString().length() != 0) {
					new FeedbackTask_(edit_feedback.getText().toString(),
							handler).execute();
					closeInput();
				} else {
					Toast.makeText(Main_.this,
							Main_.this.getText(R.string.no_input),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.ibtn_player_test:
				linearLayout_main_btn_table
						.setBackgroundResource(R.drawable.alarm_main_btn_default_);
				// Hiding the panel slides it out, stops the engine and, when the application holds
				// a non-zero test log id, sends a StopTask with that id and the test time count.
				// Showing it first hides the feedback panel and the keyboard, so only one panel is
				// visible at a time.
				if (linearLayout_play_test.getVisibility() == View.VISIBLE) {
					linearLayout_play_test
							.startAnimation(animationPlayerTestDismiss);
					getPlayerTestEngine().stop();

					if (RingCallApplication.getInstance().getTestLogId() != 0) {
						new StopTask(RingCallApplication.getInstance()
								.getTestLogId(), RingCallApplication
								.getInstance().getTestTimeCount(), "testLogId")
								.execute();
					}
				} else {
					linearLayout_feedback.setVisibility(View.GONE);
					closeInput();
					linearLayout_play_test.setVisibility(View.VISIBLE);
					linearLayout_play_test
							.startAnimation(animationPlayerTestAppear);
				}
				break;
			case R.id.ibtn_add_alarm:
				linearLayout_main_btn_table
						.setBackgroundResource(R.drawable.alarm_main_btn_default_);
				Intent intent = new Intent(Main_.this, EditAlarm_.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			case R.id.ibtn_feedback:
				linearLayout_main_btn_table
						.setBackgroundResource(R.drawable.alarm_main_btn_default_);
				// Mirrors the play-test case: the feedback panel slides out if it is shown;
				// otherwise the play-test panel is hidden and the keyboard is closed before the
				// feedback panel slides in.
				if (linearLayout_feedback.getVisibility() == View.VISIBLE) {
					linearLayout_feedback
							.startAnimation(animationFeedbackDismiss);
				} else {
					linearLayout_play_test.setVisibility(View.GONE);
					closeInput();
					linearLayout_feedback.setVisibility(View.VISIBLE);
					linearLayout_feedback
							.startAnimation(animationFeedbackAppear);
				}
				break;
			}
		}
	};

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.ibtn_player_test:
				linearLayout_main_btn_table
						.setBackgroundResource(R.drawable.main_btn_play_test_pressed_);
				break;

			case R.id.ibtn_add_alarm:
				linearLayout_main_btn_table
						.setBackgroundResource(R.drawable.main_btn_add_alarm_pressed_);
				break;

			case R.id.ibtn_feedback:
				linearLayout_main_btn_table
						.setBackgroundResource(R.drawable.main_btn_feedback_pressed_);
				break;
			default:
				break;
			}
			return false;
		}
	};

	Animation.AnimationListener animationFeedbackAppearListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	Animation.AnimationListener animationFeedbackDismissListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs after either slide-out animation ends; hiding both panels here is what removes
			// them from the layout once the animation has finished.
			if (linearLayout_feedback.getVisibility() == View.VISIBLE)
				linearLayout_feedback.setVisibility(View.GONE);
			if (linearLayout_play_test.getVisibility() == View.VISIBLE) {
				linearLayout_play_test.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	};
	/**
	 * The bar runs from 0 to 100 as a percentage of the music stream's maximum; with a maximum of
	 * 15 and progress 50, the volume becomes 15 * 50 / 100 = 7 after integer division. Only user
	 * drags change the volume, so the setProgress call in onKeyDown does not feed back into
	 * AudioManager. getAudioManager is called first because getMaxVolume reads mAudioManager
	 * directly.
	 */
	SeekBar.OnSeekBarChangeListener changeListener = new OnSeekBarChangeListenerEx() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			mAudioManager = getAudioManager();
			maxVolume = getMaxVolume();
			if (fromUser) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume * progress / 100, 0);
			}

		}

	};
	AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long rowId) {
			// Rows without a tag are ignored; otherwise the alarm id from the row tag is passed to
			// the editor as the "alarmID" extra.
			if (view.getTag() != null) {
				Intent intent = new Intent(Main_.this, EditAlarm_.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("alarmID", String.valueOf(view.getTag()));
				startActivity(intent);
			}
		}

	};
	AdapterView.OnItemLongClickListener listItemOnLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				final int position, long rowId) {
			// Builds the confirmation text from delete_alarm_txt with a line break and the alarm's
			// formatted time. On confirm, the row is removed from alarmList and the list and
			// notification are refreshed only when exactly one database row was deleted.
			final String deleteRingCallId = String.valueOf(view.getTag());
			String data = Main_.this.getResources().getString(
					R.string.delete_alarm_txt);
			data = String.format(data, "\n", RingCallApplication.getInstance()
					.ringCallToString(alarmList.get(position).hour,
							alarmList.get(position).minutes));

			new AlertDialog.Builder(Main_.this)
					.setTitle(getText(R.string.delete_alarm_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(data)
					.setPositiveButton(getText(R.string.btn_sure),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (deleteAlarm(deleteRingCallId) == 1) {
										alarmList.remove(position);
										alarmAdapter.notifyDataSetChanged();
										updateNotifi();
									}
								}
							})
					.setNegativeButton(getText(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();

			return true;// consume the long press so no click follows
		}
	};

	private BroadcastReceiver mainBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_TIME_TICK arrives every minute, so the date header rolls over at midnight;
			// manual clock and time-zone changes also refresh it.
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_TIME_TICK.equals(intent.getAction())
					|| Intent.ACTION_TIMEZONE_CHANGED
							.equals(intent.getAction())) {
				updateTime();
			}
		}

	};

	/**
	 * Creates the AudioManager on first use and caches it in the shared field.
	 */
	private AudioManager getAudioManager() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * Requires mAudioManager to be set already, so callers go through getAudioManager first. A
	 * reported maximum of 0 would be queried again on every call, because 0 is also the
	 * not-yet-read value.
	 */
	private int getMaxVolume() {
		if (maxVolume == 0) {
			maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		return maxVolume;
	}

	/**
	 * Reads the current music stream volume, used with getMaxVolume to place the seek bar.
	 */
	private int getIniVolume() {
		mAudioManager = getAudioManager();
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Hides the soft keyboard only when some view has focus, since the window token comes from
	 * that view.
	 */
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The test player engine belongs to the application object, so playback state outlives this
	 * activity's views.
	 */
	private PlayerEngine getPlayerTestEngine() {
		return RingCallApplication.getInstance().getPlayerTestEngineInterface();
	}

	/**
	 * onTrackStart shows the spinner and hides the play button; onTrackChanged and
	 * onTrackChangedMsg reverse that. While the engine is playing the button shows
	 * alarm_player_test_play_, and otherwise it shows alarm_player_test_pause_.
	 */
	private PlayerEngineListener mPlayerTestEngineListener = new PlayerEngineListener() {
		@Override
		public boolean onTrackStart() {
			pb_loading.setVisibility(View.VISIBLE);
			ibtn_play_test.setVisibility(View.GONE);
			ibtn_play_test.setImageResource(R.drawable.alarm_player_test_play_);
			return true;
		}

		@Override
		public void onTrackProgress(int currentSeconds, int TotalSeconds) {
			if (getPlayerTestEngine() != null) {
				if (getPlayerTestEngine().isPlaying()) {
					ibtn_play_test
							.setImageResource(R.drawable.alarm_player_test_play_);
				} else {
					ibtn_play_test
							.setImageResource(R.drawable.alarm_player_test_pause_);
				}
			}
		}

		@Override
		public void onTrackChanged() {
			pb_loading.setVisibility(View.GONE);
			ibtn_play_test.setVisibility(View.VISIBLE);
			if (getPlayerTestEngine() != null) {
				if (getPlayerTestEngine().isPlaying()) {
					ibtn_play_test
							.setImageResource(R.drawable.alarm_player_test_play_);
				} else {
					ibtn_play_test
							.setImageResource(R.drawable.alarm_player_test_pause_);
				}
			}
		}

		@Override
		public void onTrackChangedMsg() {
			pb_loading.setVisibility(View.GONE);
			ibtn_play_test.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTrackPause() {
			ibtn_play_test.setImageResource(R.drawable.alarm_player_test_pause_);
		}

		@Override
		public void onTrackBuffering(int percent) {

		}

		@Override
		public void onTrackStop() {
			// Clears the application's test link and error flag when playback stops.
			RingCallApplication.getInstance().setPlayerTestLink(null);
			RingCallApplication.getInstance().setPlayerTestError(false);
			ibtn_play_test.setImageResource(R.drawable.alarm_player_test_pause_);
		}

		@Override
		public void onTrackStreamError() {
			// On a stream error, this restores the button, reports a connection error and clears
			// the application's error flag.
			pb_loading.setVisibility(View.GONE);
			ibtn_play_test.setVisibility(View.VISIBLE);
			Toast.makeText(Main_.this, Main_.this.getText(R.string.connetion_error),Toast.LENGTH_SHORT).show();
			ibtn_play_test.setImageResource(R.drawable.alarm_player_test_pause_);
			RingCallApplication.getInstance().setPlayerTestError(false);
			
		}

	};

	/**
	 * Reports Integer.MAX_VALUE items so the gallery can scroll in either direction, and each
	 * position shows entry position % ringTypeList.size() as a freshly built TextView. The int
	 * argument of notifyDataSetChanged(int) is ignored.
	 */
	public class GalleryAdapter extends BaseAdapter {
		private Context context;

		public GalleryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void notifyDataSetChanged(int albumId) {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(context);
			String type = ringTypeList.get(position % ringTypeList.size())
					.getName();
			tv.setText(type);
			tv.setTextSize(20);
			tv.setPadding(30, 0, 30, 0);
			tv.setTextColor(Color.argb(200, 0x04, 0x67, 0x8A));
			return tv;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity only on the first press, not on auto-repeat. For the volume
		// keys, the seek bar is re-synced from the stream volume: 7 of 15 gives 7 * 100 / 15 = 46.
		// Returning false leaves every key to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sb_volume.setProgress(getIniVolume() * 100 / getMaxVolume());
		}
		return false;
	}

	/**
	 * Message codes handled by MyHandler, next to Version.CHECK_UPDATE from the update check.
	 */
	public static final int FEEDBACK_SUCCESS = 1;
	public static final int UPDATE_APP = 3;
	public static final int UPDATE_DOWLOAD_SIZE = 2;
	public static final int CONNECT_ERROR = -1;
	public static final int SELECT_CHANGE = 4;
	public static final int DOWNLOAD_ERROR = 5;
	public static final int DOWNLOAD_SUCCESS = 6;
	/**
	 * Directory where the update package is stored; the package file inside it is named appName +
	 * ".apk".
	 */
	private static final File file = new File(Environment
			.getExternalStorageDirectory().getPath()
			+ "/Zensaro/Alarm/Update/");
	/**
	 * Set when the update dialog is offered, and used afterwards to build the package path for the
	 * size check and the installer.
	 */
	private String appName;
	/**
	 * Static and public, set to the selected ring type before each test play.
	 */
	public static int PLAY_TEST_RING_TYPE;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there; the background tasks
	 * and the download thread reach the UI only through these messages.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				// A finished download removes the progress notification, clears the download flag
				// and hands the package to the system installer.
				downloadNotifiCancel();
				isDownload=false;
				Toast.makeText(Main_.this,
						Main_.this.getText(R.string.download_success),Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(file, appName + ".apk")), "application/vnd.android.package-archive");
				startActivity(intent);
				break;
			case DOWNLOAD_ERROR:
				// msg.obj carries the text to show.
				Toast.makeText(Main_.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				break;
			case SELECT_CHANGE:
				// Replays only when the newly selected type differs from the one the application
				// is currently playing.
				PLAY_TEST_RING_TYPE = ringTypeList.get(
						(Integer) cgRingType.getSelectedItem()
								% ringTypeList.size()).getType();
				if(PLAY_TEST_RING_TYPE != RingCallApplication.getInstance().getPlayTestRingType())
				{
					getPlayerTestEngine().play();
				}
				break;
			case UPDATE_APP:
				// Sent when the package on disk already has the remote size, so it is installed
				// without downloading again.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(file, appName + ".apk")),
						"application/vnd.android.package-archive");
				Main_.this.startActivity(i);
				break;
			case FEEDBACK_SUCCESS:
				edit_feedback.setText("");
				if (linearLayout_feedback.getVisibility() == View.VISIBLE)
					linearLayout_feedback
							.startAnimation(animationFeedbackDismiss);
				Toast.makeText(Main_.this, Main_.this.getText(R.string.send_success).toString(), Toast.LENGTH_SHORT).show();
				break;
			case CONNECT_ERROR:
				// A download that failed takes its progress down; one still running posts it again.
				downloadNotifiCancel();
				isDownload = false;
				Toast.makeText(Main_.this,
						Main_.this.getText(R.string.connetion_error).toString(),Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_DOWLOAD_SIZE:
				// The first progress message marks a download as running, which stops later update
				// checks from offering the dialog again.
				if (!isDownload) {
					isDownload = true;
				}
				showDownLoadUpdateNotifi(msg.getData().getInt("max"),
						msg.getData().getInt("size"));
				break;
			case Version.CHECK_UPDATE:
				final Version version = (Version) msg.obj;
				// The dialog is offered only when the server's version code is higher than the
				// installed one, no download is running, and the activity is not finishing, since
				// a dialog cannot be shown for a window that is going away.
				if (version.getVersionCode() > Version.getAppVerCode(Main_.this)){
					
					if(!isDownload){
						appName = version.getName();
					if(!Main_.this.isFinishing())
					{
						new AlertDialog.Builder(Main_.this)
						.setTitle(Main_.this.getText(R.string.update_app_title).toString())
								.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(Main_.this.getText(R.string.check_new_version_txt).toString()+ version.getName())
						.setPositiveButton(
						Main_.this.getText(R.string.btn_update).toString(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
								downApp(version.getPath());
							}
						})
						.setNegativeButton(Main_.this.getText(R.string.btn_cancel).toString(),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																		}
																	}).show();
					}
					}
				}
				break;
			}
		}

	}

	/**
	 * Runs the version check asynchronously; its result arrives as a Version.CHECK_UPDATE message
	 * carrying a Version.
	 */
	private void checkVersion() {
		new CheckVersion(handler).execute();
	};

	/**
	 * True from the first progress message until DOWNLOAD_SUCCESS or CONNECT_ERROR; written and
	 * read on the main thread through the handler.
	 */
	private boolean isDownload = false;

	/**
	 * Downloads the update package in the background.
	 * */
	private void downApp(final String url) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// resolve the redirected url
				final DownloadRealURL d = new DownloadRealURL(url);
				Log.v("url", d.getRealURL());
				final String realURL = d.getRealURL();
				// An empty resolved URL is reported as DOWNLOAD_ERROR, with the text in msg.obj.
				if ("".equals(realURL)) {
					Message msg = new Message();
					msg.obj = "网络连接错误!";
					msg.what = DOWNLOAD_ERROR;
					handler.sendMessage(msg);
				} else {
					// Downloads into the update directory; the same appName.apk path is rebuilt
					// below as tempFile for the size comparison.
					final FileDownloader loader = new FileDownloader(Main_.this,
							d.getRealURL(), file, 3);
					File tempFile=new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/Zensaro/Alarm/Update/"+appName+".apk");
					final int max = loader.getFileSize();
					Log.v("tempFile.length()", tempFile.length() + "");
					Log.v("max", max + "");
					// If the file already on disk has exactly the remote size, the download is
					// skipped and UPDATE_APP installs it directly.
					if (tempFile.length() == max) {
						handler.sendEmptyMessage(UPDATE_APP);
					} else {

						try {
							loader.download(new DownloadProgressListener() {
								public void onDownloadSize(int size) {
									// Progress is posted to the handler rather than applied here:
									// a size equal to max signals success, and any smaller size
									// becomes an UPDATE_DOWLOAD_SIZE message whose bundle carries
									// "size" and "max".
									if (size == max) {
										handler.sendEmptyMessage(DOWNLOAD_SUCCESS);									

									} else if (max > size) {
										Message msg = new Message();
										msg.what = UPDATE_DOWLOAD_SIZE;
										msg.getData().putInt("size", size);
										msg.getData().putInt("max", max);
										handler.sendMessage(msg);
									}
								}
							});

						} catch (Exception e) {
							// download failed, report a connection error
							handler.obtainMessage(CONNECT_ERROR).sendToTarget();
						}
					}
				}

			}
		};
		thread.start();

	}

	private NotificationManager mNotificationManager;
	/**
	 * A fixed id makes each progress update replace the same notification and lets
	 * downloadNotifiCancel remove it.
	 */
	private static final int DOWNLOAD_NOTIFY_ID = 666666;

	/**
	 * Builds a new notification for every progress message, with a RemoteViews progress bar filled
	 * to size out of max and both numbers as text. The ongoing flag keeps it from being swiped
	 * away, and the pending intent wraps an empty Intent.
	 */
	public void showDownLoadUpdateNotifi(int max, int size) {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.notify_icon_small_, "new", 0);

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_update);
		contentView.setProgressBar(R.id.pb_download, max, size, false);
		contentView.setTextViewText(R.id.tv_downloadMax, max + "");
		contentView.setTextViewText(R.id.tv_downloadPosition, size + "");
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, notification);
	}
	
	/**
	 * Cancels only after showDownLoadUpdateNotifi has set the manager, then nulls it so a second
	 * call does nothing.
	 */
	public void downloadNotifiCancel()
	{
		if(mNotificationManager != null)
		{
			mNotificationManager.cancel(DOWNLOAD_NOTIFY_ID);
			mNotificationManager = null;
		}
	}
}
