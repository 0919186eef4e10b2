/*
 * Lets the user pick news or music as the ring type of the alarm being edited. Picking writes the
 * type straight into EditAlarm_.alarm, brings the existing EditAlarm_ forward with the matching
 * title text, and closes this screen, while the back button closes it without changing anything.
 * The date header is refreshed on each resume and on time broadcasts, through a receiver
 * registered in onCreate and unregistered in onDestroy.
 */
package com.zensaro.cloud.alarm.main.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.alarm.RingType;

import java.util.Calendar;

/**
 * choose the ring type (news or music) of the alarm clock being edited.
 */
public class RingTypeSetting_ extends Activity {
	/**
	 * layout
	 */				

	private TextView title_date = null; 	
	private Button btn_back = null; 		
	private LinearLayout linearLayout_news=null;
	private LinearLayout linearLayout_music=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ringtype_);
		viewAdapter();
		btn_back.setOnClickListener(onClickListener);
		linearLayout_news.setOnClickListener(onClickListener);
		linearLayout_music.setOnClickListener(onClickListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(ringTypeBroadcastReceiver, filter);
	}
	private void viewAdapter() {
		title_date = (TextView)findViewById(R.id.textView_date);
		btn_back = (Button)findViewById(R.id.btn_back);
		linearLayout_news = (LinearLayout) findViewById(R.id.linearLayout_news);
		linearLayout_music = (LinearLayout) findViewById(R.id.linearLayout_music);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.linearLayout_news:
					Intent i=new Intent(RingTypeSetting_.this, EditAlarm_.class);
					// Writes to the shared EditAlarm_.alarm, not to a separate Alarm_, so the
					// choice takes effect without any save step; 1 marks news and 2 marks music.
					EditAlarm_.alarm.ringType = 1;
			        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("ringTypeTitle", RingType.TYPE_NEWS_TEXT);
			        startActivity(i);
			        RingTypeSetting_.this.finish();
					break;
				case R.id.linearLayout_music:
					Intent musicIntent = new Intent(RingTypeSetting_.this, EditAlarm_.class);
					EditAlarm_.alarm.ringType = 2;
					musicIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					musicIntent.putExtra("ringTypeTitle", RingType.TYPE_MUSIC_TEXT);
					startActivity(musicIntent);
					RingTypeSetting_.this.finish();
					break;
				// Leaves ringType as it was.
				case R.id.btn_back:
					RingTypeSetting_.this.finish();
					break;
			}
		}
	};

	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate; both calls must stay in the create/destroy
		// pair.
		unregisterReceiver(ringTypeBroadcastReceiver);
	}
	protected void onPause() {
		super.onPause();
	}
	protected void onResume() {
		super.onResume();

		updateTime();
	}
	protected void onStart() {
		super.onStart();
	}
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Calendar months start at 0, hence +1; DAY_OF_WEEK runs from 1 to 7, so w-1 indexes the seven
	 * weekday strings.
	 */
	private void updateTime() {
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
	 * Reacts only to the three time actions in the filter; any other action is ignored.
	 */
	private BroadcastReceiver ringTypeBroadcastReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())||
					Intent.ACTION_TIME_TICK.equals(intent.getAction())||
					Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())){
				updateTime();
			}
		}
	};
}
