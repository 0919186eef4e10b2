/*
 * Holds one alarm's settings as public fields with defaults, built empty, copied from another
 * alarm, or read from a database row using AlarmDB's column indexes. The nested DaysOfWeek keeps
 * the repeat days as a 7-bit mask, bit 0 for Monday through bit 6 for Sunday. It turns that mask
 * into display text, and counts the days from a given date to the next set day.
 */
package com.zensaro.cloud.alarm.main.alarm;

import android.content.Context;
import android.database.Cursor;

import com.zensaro.cloud.alarm.main.R;
import com.zensaro.cloud.alarm.main.RingCallApplication;
import com.zensaro.cloud.alarm.main.db.AlarmDB;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Alarm_ { 
    
    public int id = -1; //闹钟id
    public int hour = 0; //小时
    public int minutes  = 0; //分钟 
    public boolean state = true; //闹钟状态
    public DaysOfWeek daysOfWeek =  new DaysOfWeek(0); //重复提醒
    public boolean vibrate = true; //震动
    /**
     * Read from the application's string resources each time an Alarm_ is built, so
     * RingCallApplication.getInstance() must already be available.
     */
    public String tag = RingCallApplication.getInstance().getText(R.string.text_alarm_tag_default).toString();  //标签
    public int alarmRingType = 0; //铃声类型
    /**
     * The default ring is stored as a raw resource id written out in decimal, because the ring
     * column holds text.
     */
    public String  alarmRing = String.valueOf(R.raw.ring_default);  //铃声
    public boolean ringVolstrongger = true;  //渐强
    public int volume =  80; //音量
    public int ringdurType = 3; //持续时间类型
    public int ringdurSecs = 60; //持续时间
    public boolean ringQuarter = true; //循环（1/4小时）
    public long nextTime = 0; //闹钟的下次响的时间
    public int ringType = 1; //闹钟是否一直开着
    
    
    /**
     * Bit i of mDays is day i counting from Monday; DAY_MAP turns that bit index into the matching
     * Calendar constant, which indexes the DateFormatSymbols weekday arrays.
     */
    public static final class DaysOfWeek {
        //映射星期几
        private static int[] DAY_MAP = new int[] {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
            Calendar.SUNDAY,
        };
        
        private int mDays;
        
        public DaysOfWeek(int days) {
            mDays = days;
        }
        
        public void setDays(int allDays){
            mDays = allDays;
        }
        
        public int getDays(){
            return mDays;
        }    
        
        public boolean checkWeekDays(int day){
            // Converts a Calendar constant to a bit index: SUNDAY goes to 6, and any other day is
            // counted from MONDAY, e.g. WEDNESDAY gives bit 2.
            int index = 0;
            if (day == Calendar.SUNDAY) {
                index = 6;
            } else {
                index = day - Calendar.MONDAY;
            }
            return (mDays & (1 << index)) != 0;
        }
        
        //重复日期转为文字
        public String weekDaysToString(Context context, boolean showNever){
            StringBuilder ret = new StringBuilder();
            DateFormatSymbols dfs;
            String[] dayList;
            
            //没有重复
            if (mDays == 0) {
                // The special masks below are 127 for all seven bits, 31 for bits 0 to 4 (Monday
                // to Friday) and 96 = 32+64 for bits 5 and 6 (Saturday and Sunday).
                return showNever ?
                    context.getText(R.string.repeat_none_txt).toString() : "";
            }
            
            //每天重复
            if(mDays == 127){
                return context.getText(R.string.repeat_forever_txt).toString();
            }
            
            //周一到周五
            if(mDays == 31){
                return context.getText(R.string.repeat_weekday_txt).toString();
            }
            
            //周末
            if(mDays == 96){
                return context.getText(R.string.repeat_weekend_txt).toString();
            }
            
            //判断哪几天
            int dayCount = 0;
            int days = mDays;
            // Counts the set bits, e.g. mask 5 (Monday and Wednesday) gives dayCount 2.
            while (days > 0) {
                if ((days & 1) == 1) dayCount++;
                days >>= 1;
            }
            dfs = new DateFormatSymbols();
            // With showNever, one day uses full names, two to four days use short names, and five
            // or more use the app's own strings.
            if(showNever){
                if(dayCount == 1){
                    dayList = dfs.getWeekdays();
                }
                else if(dayCount < 5){
                    dayList = dfs.getShortWeekdays();
                }
                else{
                    // Has eight entries with index 0 empty, like the DateFormatSymbols arrays, so
                    // the Calendar constants 1 to 7 from DAY_MAP index it the same way.
                    dayList = new String[]{"",
                            context.getText(R.string.weekday_zone).toString(),
                            context.getText(R.string.weekday_one).toString(),
                            context.getText(R.string.weekday_two).toString(),
                            context.getText(R.string.weekday_third).toString(),
                            context.getText(R.string.weekday_four).toString(),
                            context.getText(R.string.weekday_five).toString(),
                            context.getText(R.string.weekday_six).toString()};
                }
            }
            else {
                dayList = (dayCount > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();
            }
            
            // Walks the days from Monday and counts dayCount down, so no comma follows the last
            // day, e.g. mask 5 gives "Mon, Wed" with short names.
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    ret.append(dayList[DAY_MAP[i]]);
                    dayCount -= 1;
                    if (dayCount > 0) ret.append(", ");
                }
            }
            return ret.toString();
        }
        
        private boolean isSet(int day){
            return ((mDays & (1 << day)) > 0);
        }
        
        /**
         * Here day is a bit index with 0 for Monday, not a Calendar constant.
         */
        public void set(int day, boolean set){
            if(set){
                mDays |= (1 << day);
            }
            else{
                mDays &= ~(1 << day);
            }
        }
        
        public void set(DaysOfWeek dow) {
            mDays = dow.mDays;
        }

        public int getCoded() {
            return mDays;
        }
        /**
         * Returns an array of boolean where index 0 maps to MONDAY.
         */
        public boolean[] getBooleanArray() {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isSet(i);
            }
            return ret;
        }
        
        public boolean isRepeatSet() {
            return mDays != 0;
        }
        
        /**
         * Returns how many days from c's date to the first set day, 0 if today is set, or -1 when
         * no day repeats.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Maps Calendar.DAY_OF_WEEK onto the mask's bit order: MONDAY (2) gives 0 and SUNDAY
            // (1) gives 6; e.g. on a Friday (bit 4) with only Monday set, the scan checks bits 4,
            // 5, 6 and 0 and returns 3.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int day = 0;
            int dayCount = 0;
            for (; dayCount < 7; dayCount++) {
                day = (today + dayCount) % 7;
                if (isSet(day)) {
                    break;
                }
            }
            return dayCount;
        }
    }
  
    
    public Alarm_() {
        
    }

    /**
     * Gets its own DaysOfWeek, so changing the copy's repeat days leaves the source alarm
     * unchanged.
     */
    public Alarm_(Alarm_ alarm) {
        id = alarm.id;
        state = alarm.state;
        hour = alarm.hour;
        minutes  = alarm.minutes;
        daysOfWeek =  new DaysOfWeek(alarm.daysOfWeek.getDays());
        vibrate = alarm.vibrate;
        tag = alarm.tag;
        alarmRingType = alarm.alarmRingType;
        alarmRing  = alarm.alarmRing;
        ringVolstrongger = alarm.ringVolstrongger;
        volume =  alarm.volume;
        ringdurType = alarm.ringdurType;
        ringdurSecs = alarm.ringdurSecs;
        ringQuarter = alarm.ringQuarter;
        nextTime = alarm.nextTime;
        ringType = alarm.ringType;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first; the indexes
     * rely on AlarmDB's query column order, and 1/0 integers become booleans.
     */
    public Alarm_(Cursor c) {
        id = c.getInt(AlarmDB.ALARM_ID_INDEX);
        hour = c.getInt(AlarmDB.ALARM_HOUR_INDEX);
        minutes = c.getInt(AlarmDB.ALARM_MINUTES_INDEX);
        state = (c.getInt(AlarmDB.ALARM_STATE_INDEX) == 1);
        ringType = c.getInt(AlarmDB.ALARM_RING_TYPE_INDEX);
        daysOfWeek =  new DaysOfWeek(c.getInt(AlarmDB.ALARM_DAYS_OF_WEEK_INDEX));
        tag = c.getString(AlarmDB.ALARM_TAG_INDEX);
        vibrate = (c.getInt(AlarmDB.ALARM_VIBRATOR_INDEX) == 1);
        alarmRingType = c.getInt(AlarmDB.ALARM_ALARMRINGTYPE_INDEX);
        alarmRing  = c.getString(AlarmDB.ALARM_ALARMRING_INDEX);
        ringVolstrongger = (c.getInt(AlarmDB.ALARM_ALARMRING_VOLSTRONGGER_INDEX) == 1);
        volume =  c.getInt(AlarmDB.ALARM_ALARMRING_VOLUME_INDEX);
        ringdurType = c.getInt(AlarmDB.ALARM_RINGDUR_TYPE_INDEX);
        ringdurSecs = c.getInt(AlarmDB.ALARM_RINGDUR_SECS_INDEX);
        ringQuarter = (c.getInt(AlarmDB.ALARM_ALARMRING_QUARTER_INDEX) == 1);
        nextTime = c.getLong(AlarmDB.ALARM_NEXTTIME_INDEX);
    }
       
}
