/*
 * Lets the user pick a ring duration on two wheels, minutes and seconds, starting from the
 * "ringdurSecs" extra it was launched with. Save sends the total in seconds back to
 * RingToneSetting_ under the same extra name and closes this screen. Cancel closes it without
 * sending anything.
 */
package com.zensaro.cloud.alarm.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.widget.NumericWheelAdapter;
import com.zensaro.cloud.alarm.main.widget.WheelView;

public class RingdurTimeSetting_ extends Activity {
   
    private WheelView mins = null;
    private WheelView secs = null;
    
    private Button btnSaveRingdur = null;
    private Button btnCancelRingdur = null;
    
    /**
     * One listener serves both buttons and branches on the clicked view's id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()){
            case R.id.btnSaveRingdur:
                Intent i = new Intent(RingdurTimeSetting_.this,RingToneSetting_.class);
                // With this flag, an existing RingToneSetting_ in the task is brought to the front
                // instead of a new one being stacked on top.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Combines both wheels into seconds, e.g. 2 on the minutes wheel and 5 on the
                // seconds wheel give 2*60+5 = 125.
                i.putExtra("ringdurSecs", mins.getCurrentItem()*60 + secs.getCurrentItem());
                startActivity(i);
                finish();
                break;
            case R.id.btnCancelRingdur:
                finish();
                break;
            }
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringdur_time_);
        // Must run before the next two lines, because mins and secs stay null until initWheelView
        // looks them up.
        initWheelView();
        // Splits the incoming seconds back into wheel positions, e.g. 125 gives minute item 2 and
        // second item 5; a missing extra gives 0:00.
        mins.setCurrentItem(getIntent().getIntExtra("ringdurSecs", 0)/60);
        secs.setCurrentItem(getIntent().getIntExtra("ringdurSecs", 0)%60);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    

    private void initWheelView(){
        mins = (WheelView) findViewById(R.id.ringdur_mins);
        secs = (WheelView) findViewById(R.id.ringdur_secs);
        
        btnSaveRingdur = (Button) findViewById(R.id.btnSaveRingdur);
        btnCancelRingdur = (Button) findViewById(R.id.btnCancelRingdur);
        btnSaveRingdur.setOnClickListener(onClickListener);
        btnCancelRingdur.setOnClickListener(onClickListener);
        
        // Both ranges start at 0, so the item index read in onCreate and in the save handler is
        // treated as the number itself; minutes run 0 to 30.
        mins.setAdapter(new NumericWheelAdapter(0,30));
        mins.setCyclic(true);
        
        // "%02d" pads seconds to two digits, so 5 shows as "05".
        secs.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        secs.setCyclic(true);
        
        mins.setVisibleItems(5);
        secs.setVisibleItems(5);
        
        mins.setLabel("min");
        secs.setLabel("sec");
        
    }
    
}
