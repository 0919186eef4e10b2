/*
 * Checks the rules the jobs rest on and what happens when they fail: weekday masks, next ring
 * times, the one-shot alarm, alert hand-over and fallback tones, player errors, kept stop reports,
 * and error toasts. Failures are forced in three ways. noBackend points AlarmServer at a loopback
 * port where calls fail. ShadowMediaPlayer.addException makes a chosen data source fail. A media
 * info with zero length keeps a stream from finishing loading. The day masks used throughout the
 * tests come from these cases: bit 0x01 is Monday and 0x40 is Sunday.
 */
package com.zensaro.cloud.alarm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;

import com.zensaro.cloud.alarm.main.activity.AlarmAlert_;
import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.activity.Player_;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.alarm.ListenLog;
import com.zensaro.cloud.alarm.main.db.AlarmDB;
import com.zensaro.cloud.alarm.main.db.LogDB;
import com.zensaro.cloud.alarm.main.dialog.SimpleLoadingDialog;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.server.AlarmServer;
import com.zensaro.cloud.alarm.main.task.DownLoadLinkTask;
import com.zensaro.cloud.alarm.main.task.PlayerLinkTask;
import com.zensaro.cloud.alarm.main.task.PlayerTask;
import com.zensaro.cloud.alarm.main.task.StopTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on, and their error paths. */
public class RulesTest extends Phone {

    @Test
    public void daysOfWeekTextsAndTodaysCheck() {
        String[] shortNames = new java.text.DateFormatSymbols().getShortWeekdays();
        String[] longNames = new java.text.DateFormatSymbols().getWeekdays();
        assertEquals("不重复", new Alarm_.DaysOfWeek(0).weekDaysToString(app, true));
        // With mask 0, the text depends on the boolean: true gives the no-repeat label, false
        // gives an empty string.
        assertEquals("", new Alarm_.DaysOfWeek(0).weekDaysToString(app, false));
        assertEquals("每天", new Alarm_.DaysOfWeek(0x7f).weekDaysToString(app, false));
        assertEquals("工作日", new Alarm_.DaysOfWeek(0x1f).weekDaysToString(app, true));
        assertEquals("周末", new Alarm_.DaysOfWeek(0x60).weekDaysToString(app, true));
        // A single day uses the long weekday name, indexed by Calendar's day constants.
        assertEquals(longNames[Calendar.SUNDAY], new Alarm_.DaysOfWeek(0x40).weekDaysToString(app, true));
        // 0x05 sets the Monday and Wednesday bits. Two days are listed by short name, joined by ",
        // ".
        assertEquals(shortNames[Calendar.MONDAY] + ", " + shortNames[Calendar.WEDNESDAY],
                new Alarm_.DaysOfWeek(0x05).weekDaysToString(app, true));
        // 0x2f sets bits 0 to 3 and bit 5, which gives Monday to Thursday and Saturday.
        assertEquals("星期一, 星期二, 星期三, 星期四, 星期六",
                new Alarm_.DaysOfWeek(0x2f).weekDaysToString(app, true));

        Alarm_.DaysOfWeek weekend = new Alarm_.DaysOfWeek(0x60);
        assertTrue(weekend.checkWeekDays(Calendar.SUNDAY));
        assertTrue(weekend.checkWeekDays(Calendar.SATURDAY));
        assertFalse(weekend.checkWeekDays(Calendar.MONDAY));
        assertTrue(new Alarm_.DaysOfWeek(0x01).checkWeekDays(Calendar.MONDAY));
    }

    @Test
    public void nextTimeIsTodayTomorrowOrTheNextRepeatDay() throws Exception {
        Phone.clock(Calendar.WEDNESDAY, 8, 0);
        assertEquals(localTime(0, 9, 0), app.getNextTime(0, 9, 0));
        // A time equal to the current minute counts as passed, so it moves to tomorrow, like the
        // 07:00 case below.
        assertEquals(localTime(1, 8, 0), app.getNextTime(0, 8, 0));
        assertEquals(localTime(1, 7, 0), app.getNextTime(0, 7, 0));
        assertEquals(localTime(0, 9, 0), app.getNextTime(0x04, 9, 0));
        // Only Monday is set, and Wednesday plus 5 days is the next Monday.
        assertEquals(localTime(5, 9, 0), app.getNextTime(0x01, 9, 0));
        assertEquals(localTime(4, 7, 0), app.getNextTime(0x40, 7, 0));
        // Wednesday's own bit is set, but 07:00 has passed, so the next ring is a full week ahead.
        assertEquals(localTime(7, 7, 0), app.getNextTime(0x04, 7, 0));
        // 0x0c is Wednesday and Thursday. Today's 07:00 has passed, so Thursday, one day ahead,
        // wins.
        assertEquals(localTime(1, 7, 0), app.getNextTime(0x0c, 7, 0));
        // The current time matches the clock's minute with seconds and milliseconds at zero.
        assertEquals(localTime(0, 8, 0), app.getCurrentTime());
    }

    @Test
    public void aOneShotAlarmTurnsOffOnceItRings() throws Exception {
        Phone.clock(Calendar.SATURDAY, 6, 45);
        int id = addAlarm(6, 45, 0, localTime(0, 6, 45));
        runStartedServices();
        tick();
        tick();
        assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("alarmId", 0));
        Alarm_ rung = storedAlarm(id);
        // A mask of 0 means no repeat. Once it rings, the alarm's state turns off, and nextTime
        // still moves to the same time tomorrow.
        assertFalse(rung.state);
        assertEquals(localTime(1, 6, 45), rung.nextTime);
    }

    @Test
    public void theAlertHandsOverAfterItsDurationOrOnBack() throws Exception {
        Alarm_ timed = new Alarm_();
        // A new Alarm_ otherwise keeps its defaults. Here it rings for 5 s before handing over to
        // Player_.
        timed.ringdurSecs = 5;
        Alarm_ atOnce = new Alarm_();
        // Ring duration type 0 hands over as soon as the alert opens, with no waiting.
        atOnce.ringdurType = 0;
        AlarmDB db = new AlarmDB(app);
        db.openAlarmTB();
        int timedId = db.addAlarm(timed);
        int atOnceId = db.addAlarm(atOnce);
        db.close();

        AlarmAlert_ alert = Robolectric.buildActivity(AlarmAlert_.class,
                new Intent().putExtra("alarmId", timedId)).setup().get();
        // At 4 s nothing has started. By 6 s the 5 s duration has passed, so Player_ is started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertNull(shadowOf(alert).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(Player_.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());

        alert = Robolectric.buildActivity(AlarmAlert_.class, new Intent().putExtra("alarmId", atOnceId)).setup().get();
        assertEquals(Player_.PLAY, shadowOf(alert).getNextStartedActivity().getAction());

        alert = Robolectric.buildActivity(AlarmAlert_.class, new Intent().putExtra("alarmId", timedId)).setup().get();
        // Back hands over to the player at once and finishes the alert, before the 5 s are up.
        alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Player_.PLAY, shadowOf(alert).getNextStartedActivity().getAction());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void theAlertRingsAFallbackGivesWayToASecondAlarmAndClosesWithoutItsAlarm() throws Exception {
        // A ring type beyond the list's names a raw resource.
        Alarm_ raw = new Alarm_();
        raw.alarmRingType = 3;
        // For type 3, alarmRing holds a raw resource id as a string.
        raw.alarmRing = String.valueOf(R.raw.ring_default);
        Alarm_ unreadable = new Alarm_();
        unreadable.alarmRingType = 1;
        unreadable.alarmRing = "content://media/internal/audio/media/404";
        // Registering an IOException for this URI makes the player fail when it sets this source,
        // which forces the fallback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(unreadable.alarmRing)), new IOException());
        AlarmDB db = new AlarmDB(app);
        db.openAlarmTB();
        int rawId = db.addAlarm(raw);
        int unreadableId = db.addAlarm(unreadable);
        db.close();

        ActivityController<AlarmAlert_> alerting = Robolectric.buildActivity(AlarmAlert_.class,
                new Intent().putExtra("alarmId", rawId)).setup();
        MediaPlayer first = ReflectionHelpers.getField(alerting.get(), "mMediaPlayer");
        assertTrue(first.isPlaying());
        // A second alarm arriving at the open alert releases the first player to END before it
        // sets up the new one.
        alerting.newIntent(new Intent().putExtra("alarmId", unreadableId));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer fallback = ReflectionHelpers.getField(alerting.get(), "mMediaPlayer");
        // The failed source is replaced by the default raw tone, which then plays.
        assertEquals(R.raw.ring_default, shadowOf(fallback).getSourceResId());
        assertTrue(fallback.isPlaying());

        AlarmAlert_ gone = Robolectric.buildActivity(AlarmAlert_.class,
                new Intent().putExtra("alarmId", 404)).setup().get();
        gone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(gone.isFinishing());
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    /** The news link fails to open at once; the pre-downloaded one fails while play() waits for it. */
    @Test
    public void aNewsStreamThatFailsToOpenOrToLoadSoundsTheErrorClip() throws Exception {
        Phone.clock(Calendar.MONDAY, 7, 30);
        int id = addAlarm(7, 30, 0x7f, localTime(1, 7, 30));
        DataSource news = DataSource.toDataSource("http://ring.example/news/0730-morning-news.mp3");
        ShadowMediaPlayer.addException(news, new IOException());
        new PlayerLinkTask(app, "闹钟", id, "07 : 30", 1).execute();
        settle();
        // The engine sits in a private field of the app, so reflection reads it. The same goes for
        // its error clip and its player.
        PlayerEngine engine = ReflectionHelpers.getField(app, "mServicePlayerEngine");
        assertFalse(engine.isPlaying());
        MediaPlayer errorClip = ReflectionHelpers.getField(engine, "errorMediaPlayer");
        assertTrue(errorClip.isPlaying());

        // From here streams never finish loading (length 0) until the test fails them.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, -1));
        // The failed engine is stopped before the pre-download, so the next play starts from a
        // stopped engine.
        engine.stop();
        new DownLoadLinkTask(app, storedAlarm(id)).execute();
        settle();
        // The player opens for the pre-downloaded alarm. With zero-length media it keeps waiting,
        // so its loading dialog stays up.
        Robolectric.buildActivity(Player_.class, new Intent(Player_.PLAY).putExtra("alarmID", id)).setup();
        settle();
        SimpleLoadingDialog loading = (SimpleLoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        MediaPlayer loadingNews = ReflectionHelpers.getField(engine, "mMediaPlayer");
        // Firing the error listener on the player that is still loading must close the dialog
        // instead of leaving it up.
        shadowOf(loadingNews).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(loading.isShowing());
    }

    /**
     * Reads every row of the log table as a ListenLog. These are the stop reports kept for a later
     * resend.
     */
    private List<ListenLog> keptReports() {
        LogDB logs = new LogDB(app);
        logs.openLogTB();
        Cursor cursor = logs.queryAllLog();
        List<ListenLog> kept = new ArrayList<>();
        while (cursor.moveToNext()) {
            kept.add(new ListenLog(cursor));
        }
        logs.close();
        return kept;
    }

    @Test
    public void stopReportsThatFailAreKeptAndResentAfterTheNextPlay() throws Exception {
        // A stop report for log id 99, with count 12, is sent first. It is the only one still kept
        // at the end, after the resend.
        new StopTask(99, 12, "logId").execute();
        settle();
        new PlayerTask(1, 1, "logId").execute();
        settle();
        int logId = app.getLogId();
        noBackend();
        // With no network the stop report fails and is stored. getLogId then drops to 0
        // regardless.
        new StopTask(logId, 20, "logId").execute();
        settle();
        assertEquals(2, keptReports().size());
        assertEquals(0, app.getLogId());

        System.setProperty(AlarmServer.SERVER_PROPERTY, backend.url());
        new PlayerTask(1, 1, "logId").execute();
        // The next play resends the kept reports. The loop polls in 100 ms steps, up to 50 times,
        // until at most one is left.
        for (int i = 0; i < 50 && keptReports().size() > 1; i++) {
            settle(100);
        }
        List<ListenLog> kept = keptReports();
        assertEquals(1, kept.size());
        assertEquals(99, kept.get(0).getLogId());
        assertEquals(12, kept.get(0).getTimeCount());
        // The report kept during the outage reached the backend with its count of 20.
        assertEquals(20, (int) backend.logs.get(logId));
    }

    @Test
    public void feedbackSaysSoWhenEmptyOrWhenTheBackendCantBeReached() throws Exception {
        Main_ main = MainJobsTest.openMain();
        main.findViewById(R.id.ibtn_feedback).performClick();
        MainJobsTest.sendFeedback(main, "");
        // Empty text gets a toast before any network call is made.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        noBackend();
        MainJobsTest.sendFeedback(main, "早上好");
        assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
        // The failed send obtains no user id, so getUserId stays at 0.
        assertEquals(0, app.getUserId());
    }

    @Test
    public void updateThatCantBeFetchedSaysTheNetworkFailed() throws Exception {
        File folder = new File(backendDir, "update/3");
        folder.mkdirs();
        File apk = new File(folder, "NewsAlarm3.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        MainJobsTest.openMain();
        // The package is deleted after the offer is shown but before it is accepted, so the
        // download fails. Removing it also keeps later openMain calls free of the offer.
        apk.delete();
        folder.delete();
        // press() clicks the button and runs the main looper, where the dialog's listener starts
        // the download. settle() then waits for its failure toast.
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("网络连接错误!", ShadowToast.getTextOfLatestToast());
    }
}
