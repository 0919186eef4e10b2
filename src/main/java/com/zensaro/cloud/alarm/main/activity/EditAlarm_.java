/*
 * Screen for creating or editing one alarm and saving it to the alarm database. onCreate binds the
 * views and sets up the hour and minute wheels. It fills four parallel ring-choice lists (the
 * built-in default, system alarm tones, then external audio files), and then either loads the
 * alarm named by the "alarmID" extra or starts a new one at the current time. Saving reads the
 * wheels, computes the next ring time, and then updates or inserts the row. It may start a
 * download task, refreshes the next-alarm notification and returns to Main_. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, keeps the header date current.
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
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.alarm.RingType;
import com.zensaro.cloud.alarm.main.db.AlarmDB;
import com.zensaro.cloud.alarm.main.task.DownLoadLinkTask;
import com.zensaro.cloud.alarm.main.widget.NumericWheelAdapter;
import com.zensaro.cloud.alarm.main.widget.WheelView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditAlarm_ extends Activity {

	
	/**
	 * Alarm being edited. iniActivity replaces it when the screen opens, the dialogs and
	 * onNewIntent change its fields, and updateNotifi overwrites it with the next upcoming alarm
	 * read from the database.
	 */
	public static Alarm_ alarm = null;
	
	/**
	 * The default ring is stored as the decimal string of the raw resource id, which is also what
	 * setAlarmRing returns for the default type.
	 */
	private static final String DEFAULT_RING = String.valueOf(R.raw.ring_default);
	
	/**
	 * Type codes kept in typeArr; they choose how setAlarmRing builds a ring path.
	 */
	private static final int DEFAULT_RINGINDEX = 0;
	private static final int SYSTEM_RINGINDEX = 1;
	private static final int LOCAL_RINGINDEX = 2;
	
	
	private TextView title_date = null;
	private TextView tv_weekdays_value = null;
	private TextView tv_tag_value = null;
	private TextView tv_ring_value = null;
	private TextView tv_news_value = null;
	
	private ImageButton ibtn_save = null;
	private ImageButton ibtn_cancel = null;
	
	private WheelView hours = null;
	private WheelView mins = null;
	
	private LinearLayout linearLayout_news_type = null;
	private LinearLayout linearLayout_ring_setting = null;
	private LinearLayout linearLayout_repeat = null;
	private LinearLayout linearLayout_tag = null;
	
	private ListView lv = null;
	
	private AlarmDB alarmDb = null;
	private Cursor cursor = null;
	
	/**
	 * Parallel lists where position i in all four describes one ring choice: display title, path
	 * or URI base, row id and type code. Position 0 is always the default ring because
	 * iniSysRingTone adds it first.
	 */
	private List<String> resArr=new ArrayList<String>();
	private List<String> uriArr=new ArrayList<String>();	
	private List<Integer> idArr=new ArrayList<Integer>();
	private List<Integer> typeArr=new ArrayList<Integer>();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_alarm);
        
        // Views must be bound first because the wheel setup and iniActivity use them. The ring
        // lists must be filled before iniActivity, which matches the stored ring against them.
        viewAdapter();
        
        initWheelView();
        iniSysRingTone(RingtoneManager.TYPE_ALARM);
        iniLocRingTone();
        iniActivity();
               
        ibtn_save.setOnClickListener(onClickListener);
		ibtn_cancel.setOnClickListener(onClickListener);
		
		linearLayout_news_type.setOnClickListener(onClickListener);
		linearLayout_ring_setting.setOnClickListener(onClickListener);
		linearLayout_repeat.setOnClickListener(onClickListener);
		linearLayout_tag.setOnClickListener(onClickListener);

		// Minute ticks and clock or time zone changes all trigger updateTime through
		// editBroadcastReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
	    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	    filter.addAction(Intent.ACTION_TIME_TICK);
	    
		registerReceiver(editBroadcastReceiver, filter);
    }
	
	private void viewAdapter(){
		title_date = (TextView)findViewById(R.id.textView_date);
		tv_weekdays_value = (TextView)findViewById(R.id.tv_weekdays_value);
		tv_ring_value = (TextView)findViewById(R.id.tv_ring_value);
		tv_tag_value = (TextView)findViewById(R.id.tv_tag_value);
		tv_news_value = (TextView)findViewById(R.id.tv_news_value);
		ibtn_save = (ImageButton)findViewById(R.id.ibtn_save);
		ibtn_cancel = (ImageButton)findViewById(R.id.ibtn_cancel);
				
		hours = (WheelView)findViewById(R.id.wv_edit_hour);
		mins = (WheelView)findViewById(R.id.wv_edit_mins);
		
		linearLayout_news_type = (LinearLayout)findViewById(R.id.linearLayout_news_type);
		linearLayout_ring_setting = (LinearLayout)findViewById(R.id.linearLayout_ring_setting);
		linearLayout_repeat = (LinearLayout)findViewById(R.id.linearLayout_repeat);
		linearLayout_tag = (LinearLayout)findViewById(R.id.linearLayout_tag);
	}
	
	private void initWheelView(){
		// Both adapters start at 0, so a wheel's item index equals the hour or minute value; the
		// code relies on this when reading and setting the wheels. Minutes use "%02d", so 5 shows
		// as "05".
		hours.setAdapter(new NumericWheelAdapter(0,23));
    	hours.setCyclic(true);
		mins.setAdapter(new NumericWheelAdapter(0,59,"%02d"));
		mins.setCyclic(true);
		
		DisplayMetrics metric=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.densityDpi;		
		// Only exact high, medium and low densities are matched; any other density keeps the
		// wheel's own default size, padding and visible item count.
		if (density == DisplayMetrics.DENSITY_HIGH) {
			hours.setVisibleItems(5);
			mins.setVisibleItems(5);
			hours.setTextSize(40);
			hours.setPadding(20);
			mins.setTextSize(40);
			mins.setPadding(20);
		}

		if (density == DisplayMetrics.DENSITY_MEDIUM) {
			hours.setVisibleItems(5);
			mins.setVisibleItems(5);
			hours.setTextSize(18);
			hours.setPadding(10);
			mins.setTextSize(18);
			mins.setPadding(10);
		}

		if (density == DisplayMetrics.DENSITY_LOW) {
			hours.setVisibleItems(3);
			mins.setVisibleItems(3);
			hours.setTextSize(18);
			hours.setPadding(10);
			mins.setTextSize(18);
			mins.setPadding(10);
		}
		
		hours.setLabel("H");
		mins.setLabel("M");
	}

	private void iniActivity(){
		Intent intent = getIntent();
		
		// An "alarmID" extra means an existing alarm is edited; without it a blank alarm is
		// started.
		if (null != intent.getStringExtra("alarmID")){
			
			alarmDb = new AlarmDB(EditAlarm_.this);
			alarmDb.openAlarmTB();
						
			cursor = alarmDb.queryAlarmById(intent.getStringExtra("alarmID"));		
			// If no row matches the id, a fresh Alarm_ is used and the wheels and labels keep
			// their defaults.
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				alarm = new Alarm_(cursor);
				
				hours.setCurrentItem(alarm.hour);
				mins.setCurrentItem(alarm.minutes);
	
				tv_weekdays_value.setText(alarm.daysOfWeek.weekDaysToString(this, true));
				
				boolean choose = false;			
				// Rebuilds each choice's ring path with setAlarmRing and compares it to the stored
				// alarm.alarmRing; the first match supplies the label. If none matches, the
				// default title at position 0 is shown.
				for(int i = 0; i < idArr.size(); i++){
					
					if(alarm.alarmRing.equals(setAlarmRing(typeArr.get(i), i))){				
						tv_ring_value.setText(resArr.get(i));
						choose = true;
						break;
					}		
				}
				if(choose == false){
					tv_ring_value.setText(resArr.get(0));
				}
		
				tv_tag_value.setText(alarm.tag);
				
				Log.v("alarm.ringType", alarm.ringType+"");
				tv_news_value.setText(RingType.getRingTypeText(alarm.ringType));
				
			}else{
				alarm = new Alarm_();
			}
			
			// The Alarm_ has already been built from the cursor, so the database and cursor can be
			// closed here.
			alarmDb.close();
			cursor.close();
				
		}else{
			alarm = new Alarm_();
			
			// A new alarm starts at the current time; at 14:07 the hour wheel moves to item 14 and
			// the minute wheel to item 7.
			hours.setCurrentItem(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			mins.setCurrentItem(Calendar.getInstance().get(Calendar.MINUTE));
		}
	}
	
	private void iniSysRingTone(int type){
		resArr.add(getText(R.string.ring_default_txt).toString());
		idArr.add(DEFAULT_RINGINDEX);
		uriArr.add(DEFAULT_RING);
		typeArr.add(DEFAULT_RINGINDEX);
		
		
		// RingtoneManager's cursor puts the row id in column 0, the title in column 1 and the base
		// content URI in column 2. setAlarmRing later appends "/" and the id to form the full tone
		// URI.
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(type);		
		Cursor cursor = manager.getCursor();		
		if(cursor.moveToFirst()){
			do{
				resArr.add(cursor.getString(1));
				idArr.add(cursor.getInt(0));
				uriArr.add(cursor.getString(2));
				typeArr.add(SYSTEM_RINGINDEX);
			}while(cursor.moveToNext());
		  }
		
		cursor.close();
	 }
	
	private void iniLocRingTone(){
		// Local files are listed only while external storage is mounted; otherwise the lists hold
		// just the default and system tones.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			final String[] columns = new String[] {
											MediaStore.Audio.Media.TITLE,
											MediaStore.Audio.Media.DURATION,
											MediaStore.Audio.Media.ARTIST,
											MediaStore.Audio.Media._ID,
											MediaStore.Audio.Media.DISPLAY_NAME,
											MediaStore.Audio.Media.DATA
											};
			Cursor c = 	getContentResolver().query(
															MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
															columns, 
															null, 
															null, null);
			if (c.getCount()>0) {
				// The cursor starts before the first row, so moveToNext visits every row. Column
				// indexes follow the columns array: 0 is the title, 3 the id and 5 the file path.
				while (c.moveToNext()) {	
					resArr.add(c.getString(0));
					idArr.add(c.getInt(3));
					// Drops the first four characters of the file path, so "/mnt/sdcard/a.mp3" is
					// stored as "/sdcard/a.mp3".
					uriArr.add(c.getString(5).substring(4));
					typeArr.add(LOCAL_RINGINDEX);
				}
			}
			c.close();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(editBroadcastReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v("onNewIntent", "onNewIntent");
		
		// Handles an intent delivered to this running instance. A missing or empty
		// "alarmRingTitle" leaves the label unchanged, and a given one changes only the label, not
		// alarm.alarmRing.
		if(intent.getStringExtra("alarmRingTitle") != null && !intent.getStringExtra("alarmRingTitle").equals("")){
			tv_ring_value.setText(intent.getStringExtra("alarmRingTitle"));
		}
		
		// A ring type title is shown as the news value and also replaces the alarm's tag and its
		// label.
		if(intent.getStringExtra("ringTypeTitle") != null && !intent.getStringExtra("ringTypeTitle").equals("")){
			
			String title = intent.getStringExtra("ringTypeTitle");
			
			tv_news_value.setText(title);
			
			alarm.tag = title;
			tv_tag_value.setText(title);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.v("onResume", "onResume");
		
		// Refreshes the header each time the screen returns to the foreground.
		updateTime();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	
	}
	
	private void updateTime(){
		// Calendar.MONTH is zero-based, so March gives 2 and becomes 3 here.
		int month = Calendar.getInstance().get(Calendar.MONTH)+1;
		int date = Calendar.getInstance().get(Calendar.DATE);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day - 1 indexes the seven names,
		// with weekday_zone used for Sunday.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String weekdays[] = {getText(R.string.weekday_zone).toString(),getText(R.string.weekday_one).toString(),
									getText(R.string.weekday_two).toString(),getText(R.string.weekday_third).toString(),
									getText(R.string.weekday_four).toString(),getText(R.string.weekday_five).toString(),
									getText(R.string.weekday_six).toString()};

		String data = this.getResources().getString(R.string.txt_title_date);
		data = String.format(data, month, date, weekdays[day - 1]);

		title_date.setText(data);
	}
	
	private BroadcastReceiver editBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Repeats the filter's action check, so only the three time actions refresh the
                // date.
                if (Intent.ACTION_TIME_CHANGED.equals(action)
                                || Intent.ACTION_TIME_TICK.equals(action)
                                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                	updateTime();
                }
        }

	};
	
	
	private void showRepeatListDialog(){
		final String[] repeat = {getText(R.string.repeat_weekday_txt).toString(),
									getText(R.string.repeat_weekend_txt).toString(),
									getText(R.string.repeat_forever_txt).toString(),
									getText(R.string.repeat_none_txt).toString(),
									getText(R.string.repeat_self_txt).toString()};
		
		new AlertDialog.Builder(this)
			.setTitle(getText(R.string.repeat_title_txt).toString())
			.setItems(repeat, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// Day masks use bit 0 for Monday through bit 6 for Sunday, matching the custom
	            	// dialog. 0x1f sets Monday to Friday, 0x60 Saturday and Sunday, 0x7f every day
	            	// and 0x00 none. Item 4 opens the custom picker without changing the days
	            	// here.
	            	switch(which){
	            	case 0:
	            		alarm.daysOfWeek.setDays(0x1f);
	            		tv_weekdays_value.setText(repeat[which]);
	            		break;
	            	case 1:
	            		alarm.daysOfWeek.setDays(0x60);
	            		tv_weekdays_value.setText(repeat[which]);
	            		break;
	            	case 2:
	            		alarm.daysOfWeek.setDays(0x7f);
	            		tv_weekdays_value.setText(repeat[which]);
						break;
	            	case 3:
	            		alarm.daysOfWeek.setDays(0x00);
						tv_weekdays_value.setText(repeat[which]);
						break;
	            	case 4:
		            	showRepeatWeekDayListDialog();		
	            		break;
	            	}
	            }
	        })		        
			.setNegativeButton(getText(R.string.btn_cancel).toString(), null)
			.show();
	}
		
	private void showRepeatWeekDayListDialog () {
		
			
			final DateFormatSymbols symbols = new DateFormatSymbols();
			// getWeekdays is indexed by the Calendar day constants, so the names are reordered to
			// start with Monday, matching the bit order used when the selection is saved.
			String[] weekdays = symbols.getWeekdays();			
			final String[] values = {weekdays[Calendar.MONDAY],
										weekdays[Calendar.TUESDAY],
										weekdays[Calendar.WEDNESDAY],
										weekdays[Calendar.THURSDAY],
										weekdays[Calendar.FRIDAY],
										weekdays[Calendar.SATURDAY],
										weekdays[Calendar.SUNDAY]};
			
			// The picker always opens with Monday to Friday checked, whatever days the alarm
			// currently has.
			final boolean[] keys = {true,true,true,true,true,false,false};
								
			AlertDialog ad = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.repeat_self_txt).toString())
			.setMultiChoiceItems(values, keys, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton,
						boolean isChecked) {					
				}
			})
			.setPositiveButton(getText(R.string.btn_sure).toString(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					int repeat = 0;
					for(int i = 0; i < values.length; i++){
						// Reads the check state from the dialog's list view, which lv holds once
						// create has run. Checked position i adds 2 to the power i, so Monday,
						// Wednesday and Sunday give 1 + 4 + 64 = 69. The double from Math.pow is
						// narrowed back to int by the compound assignment.
						if(lv.getCheckedItemPositions().get(i)){
							repeat += Math.pow(2, i);
						}
					}
				    
					// The days are written only when the list has recorded at least one position.
					if(lv.getCheckedItemPositions().size() > 0){
						alarm.daysOfWeek.setDays(repeat);
						tv_weekdays_value.setText(alarm.daysOfWeek.weekDaysToString(EditAlarm_.this, true));
					}	
				}
			})
			.setNegativeButton(getText(R.string.btn_cancel).toString(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	
					// Cancelling returns to the preset repeat list instead of closing.
					showRepeatListDialog();		
				}
			}).create();
								
			lv = ad.getListView();
			ad.show();	
	}
	
	
	private void showTagListDialog(){
		LinearLayout tagLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.setalarmtag,null);

		final EditText etTag = (EditText)tagLayout.findViewById(R.id.etTag);
		etTag.setText(alarm.tag);
		
		new AlertDialog.Builder(this)
			.setTitle(getText(R.string.tag_title_txt).toString())
			.setView(tagLayout)
			.setPositiveButton(getText(R.string.btn_sure).toString(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	
					
					// An empty entry stores the default tag text, so the tag is never left blank
					// by this dialog.
					if(etTag.getText() == null || etTag.getText().toString().equals("")){
						tv_tag_value.setText(getText(R.string.text_alarm_tag_default).toString());
						alarm.tag = getText(R.string.text_alarm_tag_default).toString();
					}else{
						tv_tag_value.setText(etTag.getText().toString());
						alarm.tag = etTag.getText().toString();
					}
				}
			})
			.setNegativeButton(getText(R.string.btn_cancel).toString(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	
				}
			})
		.show();
	}
	
	
	private void editRingCall(){
					
		// The database stays open until after updateNotifi, which queries it.
		alarmDb = new AlarmDB(EditAlarm_.this);
		alarmDb.openAlarmTB();
			
		long nextTime = 0;
		try {
			// If parsing fails, nextTime stays 0 and is saved as is.
			nextTime = RingCallApplication.getInstance().getNextTime(
					alarm.daysOfWeek.getDays(), alarm.hour, alarm.minutes);
		} catch (ParseException e) {
			e.printStackTrace();
		}
				
		alarm.nextTime = nextTime;
		
		// The update counts as done only if at least one row changed; only then do the download,
		// notification and return to Main_ happen.
		int row = alarmDb.updateAlarm(alarm);
		if(row > 0){
			
			if(isDownload(alarm.hour, alarm.minutes)){
			 	new DownLoadLinkTask(EditAlarm_.this,alarm).execute();
			}
			
			updateNotifi();
			
			Intent intent = new Intent(EditAlarm_.this,Main_.class);
			// CLEAR_TOP brings an existing Main_ to the front and removes the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finish();	
		}
		
		alarmDb.close();
		
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ibtn_save:
				
				// Wheel indexes equal the hour and minute values because both adapters start at 0.
				alarm.hour = hours.getCurrentItem();
				alarm.minutes = mins.getCurrentItem();
				
				// An id of -1 means the alarm has no database row yet, so it is inserted; any
				// other id is updated.
				if(alarm.id != -1){
					editRingCall();			
				}else{
					saveRingCall();	
				}
				
				// Closes the screen even when the insert or update changed no row.
				finish();
				
				break;
				
			case R.id.ibtn_cancel:

				
				finish();
				
				break;
				
			case R.id.linearLayout_news_type:
				
				// The ring type and ring tone screens are started as plain activities; any result
				// they return arrives only through an intent to onNewIntent.
				Intent intent = new Intent(EditAlarm_.this, RingTypeSetting_.class);
				startActivity(intent);
				
				break;
				
			case R.id.linearLayout_ring_setting:
				
				Intent ringSettingIntent = new Intent(EditAlarm_.this, RingToneSetting_.class);
				startActivity(ringSettingIntent);
				
				
				break;
				
			case R.id.linearLayout_repeat:
					
				showRepeatListDialog();
				
				break;
				
			case R.id.linearLayout_tag:
					
				showTagListDialog();
				
				break;
				
				default:
					break;
			}
		}
	};
	
	private String setAlarmRing(int type, int index) {
		String ringPath = null;
		switch (type) {
		case -1:
		case DEFAULT_RINGINDEX:
			ringPath = DEFAULT_RING;
			break;
		case SYSTEM_RINGINDEX:
			ringPath = uriArr.get(index) + "/" + idArr.get(index);
			break;
		case LOCAL_RINGINDEX:
			ringPath = uriArr.get(index);
			break;

		default:
			break;
		}
		
		return ringPath;
	}
	
	private void saveRingCall(){

		alarmDb = new AlarmDB(EditAlarm_.this);
		alarmDb.openAlarmTB();
		
		long nextTime = 0;
		try {
			nextTime = RingCallApplication.getInstance().getNextTime(
					alarm.daysOfWeek.getDays(), alarm.hour, alarm.minutes);
		} catch (ParseException e) {
			e.printStackTrace();
		}
				
		alarm.nextTime = nextTime;

		
		// Any nonzero result from addAlarm is treated as a successful insert. Unlike editRingCall,
		// the return intent sets only CLEAR_TOP.
		int row = alarmDb.addAlarm(alarm);
		Log.v("edit ringType", alarm.ringType + "");
		if(row != 0){
			if(isDownload(alarm.hour,alarm.minutes)){
			 	new DownLoadLinkTask(EditAlarm_.this,alarm).execute();
			}
			
			updateNotifi();
			
			Intent intent = new Intent(EditAlarm_.this,Main_.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finish();
		}
		
		alarmDb.close();
		
	}
	
	/**
	 * Returns true only when the alarm is 1 to 5 minutes ahead of now. At 10:00 an alarm at 10:03
	 * gives 3; at 10:57 an alarm at 11:01 gives 1 + 60 - 57 = 4; at 23:58 an alarm at 0:02 gives 2
	 * + 60 - 58 = 4. An alarm at the current minute gives 0 and returns false.
	 */
	private boolean isDownload(int hour,int minutes){
		boolean isDownloadTime = false;
		
		if(hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)){
			isDownloadTime = ((minutes - Calendar.getInstance().get(Calendar.MINUTE)) > 0) && ((minutes - Calendar.getInstance().get(Calendar.MINUTE)) <= 5);
								 
		}else if((hour - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) ==1 ){
			isDownloadTime = ((minutes + 60 - Calendar.getInstance().get(Calendar.MINUTE)) > 0) && ((minutes+60-Calendar.getInstance().get(Calendar.MINUTE)) <= 5);
					
		}else if(hour == 0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23){
			isDownloadTime = ((minutes + 60 - Calendar.getInstance().get(Calendar.MINUTE)) > 0) && ((minutes+60-Calendar.getInstance().get(Calendar.MINUTE)) <= 5);
		}
				
		return isDownloadTime;
	}
	
	
	private void updateNotifi() {
		// currentTime stays 0 if parsing fails, so the query then starts from time 0.
		long currentTime = 0;
		try {
			currentTime = RingCallApplication.getInstance().getCurrentTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Needs alarmDb open, so callers run it before closing the database. The next upcoming
		// alarm replaces the static alarm and supplies the notification's tag and time; with no
		// upcoming alarm the notification is left unchanged.
		cursor = alarmDb.queryNextAlarm(currentTime);
		if (cursor.getCount() > 0) {

			cursor.moveToFirst();
			alarm = new Alarm_(cursor);

			RingCallApplication.getInstance().showNotifi(alarm.tag, alarm.nextTime);
		}
		
		cursor.close();
	}
	
}
