/*
 * Exercises the minute tick, the alarm alert and the news player together through Phone's helpers.
 * The usual order is: clock() fixes the local time, addAlarm stores rows, runStartedServices runs
 * the services the app started so that the tick broadcast is armed, and tick() fires it. Timing
 * checks use idleFor, which only moves the main looper's clock. settle also sleeps in real time
 * and runs newly started services, which background fetches need. Streams served by the backend
 * last 30 s under ShadowMediaPlayer, so they are still playing when a test looks.
 */
package com.zensaro.cloud.alarm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.zensaro.cloud.alarm.main.activity.AlarmAlert_;
import com.zensaro.cloud.alarm.main.activity.EditAlarm_;
import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.activity.Player_;
import com.zensaro.cloud.alarm.main.dialog.SimpleLoadingDialog;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.services.PlayerService;
import com.zensaro.cloud.alarm.main.task.PlayerLinkTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The jobs of the minute tick, the alert and the news player. */
public class RingJobsTest extends Phone {

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * This advances the main looper by ms and runs the posts that fall due. It is used for the
     * volume ramps and delays. It neither sleeps nor runs started services.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The news player of the given alarm, started as AlarmAlert_ hands over, and playing. */
    private PlayerEngine playNews(int alarmId) throws Exception {
        // The tag, alarm id, time text and 1 are the arguments the alert uses when it hands over.
        // settle() lets the link fetch and the player service start before the engine is read.
        new PlayerLinkTask(app, "闹钟", alarmId, "07 : 30", 1).execute();
        settle();
        return app.getPlayerEngineInterface();
    }

    @Test
    public void minuteTickRingsTheAlarmDueTodayBesideOneDueOnOtherDays() throws Exception {
        Phone.clock(Calendar.MONDAY, 7, 30);
        // Per RulesTest, 0x1f is Monday to Friday, so on Monday at 07:30 this alarm is due today.
        int weekday = addAlarm(7, 30, 0x1f, localTime(0, 7, 30));
        // 0x60 is Saturday and Sunday. From Monday, its next time is Saturday, five days ahead.
        int weekend = addAlarm(7, 30, 0x60, localTime(5, 7, 30));
        // Running the started services lets RingCallService arm the minute broadcast that tick()
        // fires.
        runStartedServices();
        tick();
        // The first tick starts nothing; only the second rings. Tests here always tick twice
        // before they expect an alert.
        assertNull(shadowOf(app).getNextStartedActivity());
        tick();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert_.class.getName(), ring.getComponent().getClassName());
        assertEquals(weekday, ring.getIntExtra("alarmId", 0));
        // After ringing, only the due alarm moves on, here to Tuesday 07:30. The weekend alarm
        // keeps Saturday.
        assertEquals(localTime(1, 7, 30), storedAlarm(weekday).nextTime);
        assertEquals(localTime(5, 7, 30), storedAlarm(weekend).nextTime);
        assertEquals("闹钟 下次响铃：" + app.nextTimeToString(localTime(1, 7, 30)),
                notificationText(RingCallApplication.ALARM_NOTIFY_ID));

        AlarmAlert_ alert = Robolectric.buildActivity(AlarmAlert_.class, ring).setup().get();
        assertEquals("闹钟", text(alert, R.id.alert_tag));
        assertEquals("07 : 30", text(alert, R.id.time_display));
        // The alert's player is private, so reflection reads it to check that the tone plays.
        MediaPlayer sound = ReflectionHelpers.getField(alert, "mMediaPlayer");
        assertTrue(sound.isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        int first = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
        // Three seconds of looper time must raise the music volume above its starting value, so
        // the alert ramps the volume up over time.
        idleFor(3000);
        assertTrue(audio().getStreamVolume(AudioManager.STREAM_MUSIC) > first);
    }

    @Test
    public void newsPlayerStreamsTheBackendLinkAndReportsPlayAndStop() throws Exception {
        Phone.clock(Calendar.MONDAY, 7, 30);
        // 0x7f is every day. The alert only needs a stored row here and is opened directly,
        // without a tick.
        int id = addAlarm(7, 30, 0x7f, localTime(1, 7, 30));
        AlarmAlert_ alert = Robolectric.buildActivity(AlarmAlert_.class,
                new Intent().putExtra("alarmId", id)).setup().get();
        alert.findViewById(R.id.btn_alert_play).performClick();
        Intent play = shadowOf(alert).getNextStartedActivity();
        assertEquals(Player_.PLAY, play.getAction());
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Player_ player = Robolectric.buildActivity(Player_.class, play).setup().get();
        // The volume stays at 7 after Player_ opens, so opening the player leaves the volume as it
        // is.
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        // The loading dialog shows while the link is fetched. After settle() it must be gone and
        // the stream must be playing.
        SimpleLoadingDialog loading = (SimpleLoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        settle();

        PlayerEngine engine = app.getPlayerEngineInterface();
        assertTrue(engine.isPlaying());
        assertEquals("news/0730-morning-news.mp3", app.getLink());
        assertFalse(loading.isShowing());
        assertEquals("闹钟 · 新闻", notificationText(PlayerService.PLAYING_NOTIFY_ID));
        // The time "07" is drawn as two digit images, zero then seven. The test checks which
        // drawable each ImageView was created from.
        assertEquals(R.drawable.player_time_zone_, shadowOf(
                ((ImageView) player.findViewById(R.id.iv_time_hour_fisrt)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.player_time_seven_, shadowOf(
                ((ImageView) player.findViewById(R.id.iv_time_hour_second)).getBackground()).getCreatedFromResId());
        assertEquals(1, app.getLogId());
        // While the stream plays, the backend holds -1 for log id 1. The stop report replaces it
        // with a count of 0 or more, which the end of the test checks.
        assertEquals(-1, (int) backend.logs.get(1));

        player.findViewById(R.id.ibtn_play_pause).performClick();
        assertFalse(engine.isPlaying());
        player.findViewById(R.id.ibtn_play_pause).performClick();
        assertTrue(engine.isPlaying());
        player.findViewById(R.id.ibtn_stop).performClick();
        settle();
        assertFalse(engine.isPlaying());
        assertTrue(player.isFinishing());
        assertNull(notificationText(PlayerService.PLAYING_NOTIFY_ID));
        assertTrue(backend.logs.get(1) >= 0);
    }

    @Test
    public void alarmDueOneToFiveMinutesAheadDownloadsItsStreamAcrossTheHour() throws Exception {
        Phone.clock(Calendar.MONDAY, 7, 58);
        // 08:04 is six minutes after 07:58. Two ticks leave it alone, and settle() reports no
        // started services.
        addAlarm(8, 4, 0x7f, localTime(0, 8, 4));
        runStartedServices();
        tick();
        tick();
        assertTrue(settle().isEmpty());
        // 08:03 is five minutes ahead, inside the window, so the next tick starts PlayerService.
        // Its last intent asks for a download.
        addAlarm(8, 3, 0x7f, localTime(0, 8, 3));
        tick();
        List<Intent> started = settle();
        assertEquals(PlayerService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("download", started.get(started.size() - 1).getAction());
        assertEquals("news/0730-morning-news.mp3", app.getLink());
        // The download only fetches the link; the engine does not start playing.
        assertFalse(app.getPlayerEngineInterface().isPlaying());

        // Saving in the editor at 07:58 an alarm for 08:01 fetches its stream at once.
        EditAlarm_ editor = Robolectric.buildActivity(EditAlarm_.class, new Intent()).setup().get();
        AlarmJobsTest.drag(editor.findViewById(R.id.wv_edit_hour), 1);
        AlarmJobsTest.drag(editor.findViewById(R.id.wv_edit_mins), 3);
        editor.findViewById(R.id.ibtn_save).performClick();
        started = settle();
        // Saving an alarm that is due within the window starts the download directly, with no tick
        // needed.
        assertEquals(PlayerService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertEquals("download", started.get(started.size() - 1).getAction());
    }

    @Test
    public void quarterHourFadesThePlayerForTheAnnouncementAndResumes() throws Exception {
        Phone.clock(Calendar.MONDAY, 8, 15);
        // The alarm is not due until tomorrow. It only supplies the id the news player needs.
        int id = addAlarm(8, 0, 0x7f, localTime(1, 8, 0));
        runStartedServices();
        PlayerEngine engine = playNews(id);
        assertTrue(engine.isPlaying());
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tick();
        tick();
        // Half a second after the second tick, the volume is already below 5, so the player fades
        // out rather than cutting.
        idleFor(500);
        assertTrue(audio().getStreamVolume(AudioManager.STREAM_MUSIC) < 5);
        idleFor(1200);
        assertFalse(engine.isPlaying());
        // By 1.7 s the player is paused and the volume is back at 5, the user's level.
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        idleFor(3000);
        // About 3 s later the news resumes at the restored volume.
        assertTrue(engine.isPlaying());
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void bothPlayersPauseDuringACallAndResumeAfterIt() throws Exception {
        Phone.clock(Calendar.MONDAY, 7, 30);
        PlayerEngine news = playNews(addAlarm(7, 30, 0x7f, 0));
        Robolectric.buildActivity(Main_.class).setup();
        runStartedServices();
        // Ring type 2 is set before play() so that the test player has a link of its own to play.
        Main_.PLAY_TEST_RING_TYPE = 2;
        PlayerEngine test = app.getPlayerTestEngineInterface();
        test.play();
        settle();
        assertTrue(news.isPlaying());
        assertTrue(test.isPlaying());
        // No looper run is needed between setting the call state and checking: both players react
        // at once to ringing and to idle.
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(news.isPlaying());
        assertFalse(test.isPlaying());
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(news.isPlaying());
        assertTrue(test.isPlaying());
    }
}
