/*
 * Drives the alarm list, the alarm editor and its repeat, tag, ring-type, ring and duration
 * screens under Robolectric. It then checks what reached storage, the notification and the alarm
 * manager. Each next screen is built from the intent the previous one started, and results come
 * back through newIntent on the controller still holding the waiting screen. The ring screens
 * write into the static draft EditAlarm_.alarm. Helpers called without a receiver, such as
 * addAlarm, storedAlarm, localTime and text, are inherited through Phone.
 */
package com.zensaro.cloud.alarm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.zensaro.cloud.alarm.main.activity.EditAlarm_;
import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.activity.RingToneSetting_;
import com.zensaro.cloud.alarm.main.activity.RingdurTimeSetting_;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.receiver.AlarmReceiver_;
import com.zensaro.cloud.alarm.main.services.RingCallService;
import com.zensaro.cloud.alarm.main.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;

/** The jobs of the alarm list and the alarm editor. */
public class AlarmJobsTest extends Phone {

    /** Drags a wheel up (down when negative) by whole items: 18 px text and 10 px padding at mdpi. */
    static void drag(WheelView wheel, int items) {
        long t = SystemClock.uptimeMillis();
        float y = 1000;
        // The DOWN sets the wheel's reference y; only differences from it count.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= Math.abs(items); i++) {
            // Each move lies one more item height away from the start, 38 px = 18 + 2 × 10, so
            // every move yields exactly one step: upward for positive items, downward for negative
            // ones.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, y - 38 * i * Integer.signum(items), 0));
        }
        // The wheel only consumes UP, so it changes nothing.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y - 38 * items, 0));
    }

    private static View row(Main_ main, int position) {
        ListView list = main.findViewById(R.id.lv_alarm);
        // Asks the adapter for a fresh view of the row instead of taking a child of the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static EditAlarm_ openEditor(Intent intent) {
        // setup takes the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(EditAlarm_.class, intent).setup().get();
    }

    @Test
    public void startArmsTheMinuteTickAndMainShowsDateAndAlarms() {
        Phone.clock(Calendar.MONDAY, 6, 0);
        addAlarm(7, 30, 0, localTime(0, 7, 30));
        // Saving an alarm starts RingCallService first.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RingCallService.class.getName(), started.getComponent().getClassName());
        // The second started service is read and left unchecked.
        shadowOf(app).getNextStartedService();
        // Running the service's start command is what schedules the repeating tick checked next.
        Robolectric.buildService(RingCallService.class, started).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).getNextScheduledAlarm();
        // 60000 ms: the tick repeats every minute and is delivered to AlarmReceiver_.
        assertEquals(60000, tick.interval);
        assertEquals(AlarmReceiver_.class.getName(),
                shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());

        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1; the weekday reads 星期一 because the clock was
        // set to a Monday.
        assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日 星期一",
                text(main, R.id.textView_date));
        assertEquals("07 : 30", ((TextView) row(main, 0).findViewById(R.id.textView_time)).getText());
    }

    @Test
    public void addAlarmSavesTheDraggedTimeAndShowsTheNextAlarm() throws Exception {
        // At 6:28 the editor opens on the current time, so one hour step and two minute steps land
        // on 7:30.
        Phone.clock(Calendar.MONDAY, 6, 28);
        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN already swaps the button strip to its pressed background; the click
        // afterwards restores the default.
        main.findViewById(R.id.ibtn_add_alarm).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        View buttons = main.findViewById(R.id.linearLayout_main_btn_table);
        assertEquals(R.drawable.main_btn_add_alarm_pressed_, shadowOf(buttons.getBackground()).getCreatedFromResId());
        main.findViewById(R.id.ibtn_add_alarm).performClick();
        assertEquals(R.drawable.alarm_main_btn_default_, shadowOf(buttons.getBackground()).getCreatedFromResId());
        Intent edit = shadowOf(main).getNextStartedActivity();
        EditAlarm_ editor = openEditor(edit);
        drag(editor.findViewById(R.id.wv_edit_hour), 1);
        drag(editor.findViewById(R.id.wv_edit_mins), 2);
        editor.findViewById(R.id.ibtn_save).performClick();

        Alarm_ saved = storedAlarm(1);
        assertEquals(7, saved.hour);
        assertEquals(30, saved.minutes);
        // 7:30 is still ahead of 6:28, so the next ring is today.
        assertEquals(localTime(0, 7, 30), saved.nextTime);
        assertEquals("闹钟 下次响铃：" + app.nextTimeToString(localTime(0, 7, 30)),
                Phone.notificationText(RingCallApplication.ALARM_NOTIFY_ID));
        assertTrue(editor.isFinishing());
        // A new list activity reads the saved row back from storage.
        Main_ list = Robolectric.buildActivity(Main_.class).setup().get();
        assertEquals("07 : 30", ((TextView) row(list, 0).findViewById(R.id.textView_time)).getText());
    }

    @Test
    public void editAlarmFillsTheEditorAndUpdatesTheRow() {
        Phone.clock(Calendar.MONDAY, 6, 0);
        // 0x1f sets the five low day bits, shown as 工作日 in the editor.
        int id = addAlarm(7, 30, 0x1f, 0);
        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        ListView list = main.findViewById(R.id.lv_alarm);
        list.performItemClick(row(main, 0), 0, 0);
        EditAlarm_ editor = openEditor(shadowOf(main).getNextStartedActivity());
        WheelView hours = editor.findViewById(R.id.wv_edit_hour);
        assertEquals(7, hours.getCurrentItem());
        assertEquals("工作日", text(editor, R.id.tv_weekdays_value));
        assertEquals("新闻", text(editor, R.id.tv_news_value));
        // Fifteen downward steps take the minutes from 30 to 15.
        drag(editor.findViewById(R.id.wv_edit_mins), -15);
        editor.findViewById(R.id.ibtn_save).performClick();

        Alarm_ saved = storedAlarm(id);
        assertEquals(7, saved.hour);
        assertEquals(15, saved.minutes);
        assertEquals(0x1f, saved.daysOfWeek.getDays());
        // Monday 6:00 falls inside the 0x1f days, so the next ring is today at 7:15.
        assertEquals(localTime(0, 7, 15), saved.nextTime);
    }

    @Test
    public void repeatDialogSetsTheRepeatDays() {
        EditAlarm_ editor = openEditor(new Intent());
        String[] shown = {"工作日", "周末", "每天", "不重复"};
        // Rows 0 to 3 of the repeat dialog map to these fixed masks; row 4 opens a per-day dialog
        // instead.
        int[] masks = {0x1f, 0x60, 0x7f, 0};
        for (int i = 0; i < shown.length; i++) {
            editor.findViewById(R.id.linearLayout_repeat).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(shown[i], text(editor, R.id.tv_weekdays_value));
            assertEquals(masks[i], EditAlarm_.alarm.daysOfWeek.getDays());
        }
        editor.findViewById(R.id.linearLayout_repeat).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(days).clickOnItem(5);
        Phone.press(days, AlertDialog.BUTTON_POSITIVE);
        // 0x3f is 0x1f with bit 5 (0x20) added after ticking row 5.
        assertEquals(0x3f, EditAlarm_.alarm.daysOfWeek.getDays());
        editor.findViewById(R.id.ibtn_save).performClick();
        // storedAlarm(1) is the alarm this editor just created.
        assertEquals(0x3f, storedAlarm(1).daysOfWeek.getDays());
    }

    @Test
    public void tagDialogSetsTheTagAndAnEmptyOneGivesTheDefault() {
        EditAlarm_ editor = openEditor(new Intent());
        editor.findViewById(R.id.linearLayout_tag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etTag)).setText("起床");
        Phone.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("起床", text(editor, R.id.tv_tag_value));

        editor.findViewById(R.id.linearLayout_tag).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etTag)).setText("");
        Phone.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // An empty tag falls back to 闹钟, both on screen and in storage.
        assertEquals("闹钟", text(editor, R.id.tv_tag_value));
        editor.findViewById(R.id.ibtn_save).performClick();
        assertEquals("闹钟", storedAlarm(1).tag);
    }

    @Test
    public void ringTypeChoiceComesBackToTheEditor() {
        ActivityController<EditAlarm_> controller = Robolectric.buildActivity(EditAlarm_.class, new Intent()).setup();
        EditAlarm_ editor = controller.get();
        editor.findViewById(R.id.linearLayout_news_type).performClick();
        android.app.Activity types = Robolectric.buildActivity(
                com.zensaro.cloud.alarm.main.activity.RingTypeSetting_.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        types.findViewById(R.id.linearLayout_music).performClick();
        // The type screen's result reaches the editor still held by controller as a new intent.
        controller.newIntent(shadowOf(types).getNextStartedActivity());
        assertEquals("音乐", text(editor, R.id.tv_news_value));
        // The tag row also shows the chosen type's name.
        assertEquals("音乐", text(editor, R.id.tv_tag_value));
        editor.findViewById(R.id.ibtn_save).performClick();
        // 2 is the music type, the same number RingType uses.
        assertEquals(2, storedAlarm(1).ringType);
    }

    @Test
    public void ringSettingsAreSavedWithTheAlarm() {
        ActivityController<EditAlarm_> editing = Robolectric.buildActivity(EditAlarm_.class, new Intent()).setup();
        EditAlarm_ editor = editing.get();
        editor.findViewById(R.id.linearLayout_ring_setting).performClick();
        RingToneSetting_ settings = Robolectric.buildActivity(RingToneSetting_.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals("默认铃声", text(settings, R.id.tvSettingRingtone));

        settings.findViewById(R.id.linearLayout_setRingTone).performClick();
        AlertDialog rings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, rings.getListView().getCount());
        shadowOf(rings).clickOnItem(1);
        Phone.press(rings, AlertDialog.BUTTON_POSITIVE);
        // Row 1 of the ring list is named 晨曲.
        assertEquals("晨曲", text(settings, R.id.tvSettingRingtone));
        ((CheckBox) settings.findViewById(R.id.checkbox_vibrator)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.checkboxQuarter)).setChecked(false);
        ((SeekBar) settings.findViewById(R.id.volSeekBar)).setProgress(40);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Moving the seek bar to 40 sets the music stream at once to 40% of its maximum, with
        // integer division: a maximum of 15 gives 6.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));


        settings.findViewById(R.id.ibtn_ringset_save).performClick();
        // Saving hands the settings back to the editor through newIntent.
        editing.newIntent(shadowOf(settings).getNextStartedActivity());
        assertEquals("晨曲", text(editor, R.id.tv_ring_value));
        editor.findViewById(R.id.ibtn_save).performClick();
        Alarm_ saved = storedAlarm(1);
        assertEquals("content://media/internal/audio/media/7", saved.alarmRing);
        assertEquals(1, saved.alarmRingType);
        // Vibration, quarter ringing and volume come back as they were left on the screen.
        assertFalse(saved.vibrate);
        assertFalse(saved.ringQuarter);
        assertEquals(40, saved.volume);
    }

    @Test
    public void ringDurationWheelsComeBackAsSelfTimedSeconds() {
        // Built so an editor is set up first; the ring screens read and write the static
        // EditAlarm_.alarm.
        Robolectric.buildActivity(EditAlarm_.class, new Intent()).setup();
        ActivityController<RingToneSetting_> ringing = Robolectric.buildActivity(RingToneSetting_.class).setup();
        RingToneSetting_ settings = ringing.get();
        settings.findViewById(R.id.btn_ringdur_self).performClick();
        Intent toDuration = shadowOf(settings).getNextStartedActivity();
        RingdurTimeSetting_ duration = Robolectric.buildActivity(RingdurTimeSetting_.class, toDuration).setup().get();
        // The duration wheels open on 1 minute 0 seconds.
        assertEquals(1, ((WheelView) duration.findViewById(R.id.ringdur_mins)).getCurrentItem());
        assertEquals(0, ((WheelView) duration.findViewById(R.id.ringdur_secs)).getCurrentItem());
        // Five seconds on gives 1 × 60 + 5 = 65 seconds.
        drag(duration.findViewById(R.id.ringdur_secs), 5);
        duration.findViewById(R.id.btnSaveRingdur).performClick();
        ringing.newIntent(shadowOf(duration).getNextStartedActivity());
        settings.findViewById(R.id.ibtn_ringset_save).performClick();
        // The self-timed type is set once the duration result comes back and the settings are
        // saved.
        assertEquals(RingToneSetting_.RINGDUR_SELF_DEFAULT, EditAlarm_.alarm.ringdurType);
        assertEquals(65, EditAlarm_.alarm.ringdurSecs);
    }

    @Test
    public void ringListPreviewsEachKindAndOffersNone() {
        // Mounted storage gives the list the file on the SD card that row 3 uses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(EditAlarm_.class, new Intent()).setup();
        RingToneSetting_ settings = Robolectric.buildActivity(RingToneSetting_.class).setup().get();
        String[] names = {"默认铃声", "晨曲", "晨曲", "晨曲", "无铃声"};
        for (int i = 0; i < names.length; i++) {
            settings.findViewById(R.id.linearLayout_setRingTone).performClick();
            AlertDialog rings = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(rings).clickOnItem(i);
            MediaPlayer preview = ReflectionHelpers.getField(settings, "mMediaPlayer");
            // Rows 0 to 3 start a preview; row 4, 无铃声, plays nothing.
            assertEquals(i < 4, preview.isPlaying());
            Phone.press(rings, AlertDialog.BUTTON_POSITIVE);
            assertEquals(names[i], text(settings, R.id.tvSettingRingtone));
            if (i == 3) {
                // Row 3 keeps a file path rather than a media URI.
                assertEquals("/mnt/sdcard/Music/sunrise.mp3", ((Alarm_) ReflectionHelpers.getField(settings, "alarm")).alarmRing);
            }
        }
        // Back stops a preview; a ring that can't be opened isn't played; the list opens again on
        // the ring kept, whatever row a cancelled one was left on.
        settings.findViewById(R.id.linearLayout_setRingTone).performClick();
        AlertDialog rings = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(rings).clickOnItem(2);
        MediaPlayer preview = ReflectionHelpers.getField(settings, "mMediaPlayer");
        rings.cancel();
        // Lets the queued dismiss work run before the player is checked; END means the player was
        // released.
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        // Makes opening the URI behind row 1 fail with IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("content://media/internal/audio/media/7")), new IOException());
        settings.findViewById(R.id.linearLayout_setRingTone).performClick();
        rings = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(rings).clickOnItem(1);
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(settings, "mMediaPlayer")).isPlaying());
        // The negative button drops the row 1 choice, so the next OK keeps 无铃声.
        Phone.press(rings, AlertDialog.BUTTON_NEGATIVE);
        settings.findViewById(R.id.linearLayout_setRingTone).performClick();
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("无铃声", text(settings, R.id.tvSettingRingtone));
        settings.findViewById(R.id.btn_ringdur_forever).performClick();
        settings.findViewById(R.id.ibtn_ringset_save).performClick();
        // No ring is stored as an empty path with type -1.
        assertEquals("", EditAlarm_.alarm.alarmRing);
        assertEquals(-1, EditAlarm_.alarm.alarmRingType);
        assertEquals(RingToneSetting_.RINGDUR_FOREVER_DEFAULT, EditAlarm_.alarm.ringdurType);
    }

    @Test
    public void rowSwitchTurnsAnAlarmOffAndOn() {
        Phone.clock(Calendar.MONDAY, 6, 0);
        // nextTime is a day old, so switching the alarm back on has to recompute it.
        int id = addAlarm(7, 30, 0, localTime(-1, 7, 30));
        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        View state = row(main, 0).findViewById(R.id.ivRingCallState);
        state.performClick();
        assertFalse(storedAlarm(id).state);
        state.performClick();
        assertTrue(storedAlarm(id).state);
        // Back on at Monday 6:00, the 7:30 ring is today again.
        assertEquals(localTime(0, 7, 30), storedAlarm(id).nextTime);
        assertNotNull(Phone.notificationText(RingCallApplication.ALARM_NOTIFY_ID));
        state.performClick();
        assertFalse(storedAlarm(id).state);
        // Turning the only alarm off removes the next-ring notification.
        assertNull(Phone.notificationText(RingCallApplication.ALARM_NOTIFY_ID));
    }

    @Test
    public void longPressDeletesAnAlarmAfterConfirming() {
        Phone.clock(Calendar.MONDAY, 6, 0);
        addAlarm(7, 30, 0, localTime(0, 7, 30));
        int later = addAlarm(8, 0, 0, localTime(0, 8, 0));
        // Posts the 7:30 notification before the list opens, so the delete has to replace it.
        app.showNotifi("闹钟", localTime(0, 7, 30));
        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        ListView list = main.findViewById(R.id.lv_alarm);
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message repeats the row's time after a line break.
        assertEquals("确定删除这个闹钟吗？\n07 : 30", shadowOf(confirm).getMessage().toString());
        Phone.press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The deleted alarm is the first one added, id 1.
        assertNull(storedAlarm(1));
        assertEquals(1, list.getAdapter().getCount());
        // The notification now names the 8:00 alarm that is left.
        assertEquals("闹钟 下次响铃：" + app.nextTimeToString(storedAlarm(later).nextTime),
                Phone.notificationText(RingCallApplication.ALARM_NOTIFY_ID));
    }

    @Test
    public void clockChangeRecomputesNextTimesAndRearmsTheTick() {
        Phone.clock(Calendar.MONDAY, 6, 0);
        int id = addAlarm(7, 30, 0x40, 0);
        // Clears earlier starts so the list checked below holds only what the broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("android.intent.action.TIMEZONE_CHANGED"));
        Phone.idle();
        // 0x40 sets a single day bit; from Monday 6:00 its next 7:30 is six days ahead.
        assertEquals(localTime(6, 7, 30), storedAlarm(id).nextTime);
        assertEquals("闹钟 下次响铃：" + app.nextTimeToString(localTime(6, 7, 30)),
                Phone.notificationText(RingCallApplication.ALARM_NOTIFY_ID));
        assertEquals(RingCallService.class.getName(), Phone.runStartedServices().get(0).getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The broadcast also re-arms the one-minute tick.
        assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().interval);
    }
}
