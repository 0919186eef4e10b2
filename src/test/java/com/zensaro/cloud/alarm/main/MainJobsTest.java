/*
 * Drives the Main_ activity under Robolectric through its panels: the test-listen player with its
 * ring-type gallery, the feedback form and the update offer. Each test opens Main_ with openMain
 * and then reads the outcome from the app singleton, the views, shadows and the AlarmBackend
 * object from Phone. The backend serves the files under backendDir, so a test that writes files
 * there, such as an update package, changes what Main_ finds on opening.
 */
package com.zensaro.cloud.alarm.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zensaro.cloud.alarm.main.activity.Main_;
import com.zensaro.cloud.alarm.main.media.PlayerEngine;
import com.zensaro.cloud.alarm.main.services.PlayerTestService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/** The jobs of Main_'s panels: test listen, feedback and the update. */
public class MainJobsTest extends Phone {

    /**
     * setup() runs the activity through create, start and resume. The settle() that follows gives
     * about a second of looper time so that the work Main_ starts on opening has finished before
     * the caller reads views or dialogs. The update test depends on this to find the offer dialog
     * at once.
     */
    static Main_ openMain() throws Exception {
        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        settle();
        return main;
    }

    /**
     * The field is filled before the button is clicked because the click reads it. settle() then
     * lets the network call finish and post its toast. RulesTest also calls this with empty text
     * and with no network.
     */
    static void sendFeedback(Main_ main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.edit_feedback)).setText(text);
        main.findViewById(R.id.btn_feedback).performClick();
        settle();
    }

    @Test
    public void testListenPlaysTheGalleryTypeAndClosingThePanelStopsIt() throws Exception {
        // Before its service runs, the test player's play goes to that service.
        shadowOf(app).clearStartedServices();
        // play() is called before any service has been run, so the only visible effect is a
        // started PlayerTestService intent. That is what the next line checks.
        app.getPlayerTestEngineInterface().play();
        assertEquals(PlayerTestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Main_ main = openMain();
        // A volume key moves the bar to the volume and leaves the volume as it is.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the music volume to 7 without showing any UI. This gives the volume key a
        // known value to leave unchanged.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The same button opens the panel here and closes it again further down, where closing
        // must also stop the player.
        main.findViewById(R.id.ibtn_player_test).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_play_test).getVisibility());
        main.findViewById(R.id.ibtn_play_test).performClick();
        // The fetched link is one of the two files startBackend writes. setUp gives that stream 30
        // s, so it is still playing after a one-second settle.
        settle();
        PlayerEngine test = app.getPlayerTestEngineInterface();
        assertTrue(test.isPlaying());
        assertEquals("music/sunrise.mp3", app.getPlayerTestLink());

        main.findViewById(R.id.ibtn_ring_type_next).performClick();
        // The gallery scrolls by posting frames at once; the phone's clock moves on between them.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 60 frames of 16 ms is about 960 ms of clock. Each frame runs one posted task, so the
        // scroll sees time pass between its frames.
        for (int frame = 0; frame < 60; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            looper.runOneTask();
        }
        // The extra 2.5 s lets the changed selection fetch and start the next link. After that,
        // ring type 1 maps to the news file.
        settle(2500);
        assertEquals(1, Main_.PLAY_TEST_RING_TYPE);
        assertEquals("news/0730-morning-news.mp3", app.getPlayerTestLink());
        assertTrue(test.isPlaying());
        // A second click on the play button stops the playing test player, so the panel's button
        // works as a toggle.
        main.findViewById(R.id.ibtn_play_test).performClick();
        assertFalse(test.isPlaying());

        main.findViewById(R.id.ibtn_player_test).performClick();
        settle();
        assertFalse(test.isPlaying());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout_play_test).getVisibility());
        // A test log id of 0 after closing shows that the close clears the id the plays had set.
        // The backend holds two log entries by then.
        assertEquals(0, app.getTestLogId());
        assertEquals(2, backend.logs.size());
    }

    @Test
    public void feedbackIsSentAndKeepsTheUserIdItGets() throws Exception {
        Main_ main = openMain();
        main.findViewById(R.id.ibtn_feedback).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_feedback).getVisibility());
        // The text is not ASCII, so it also checks that it reaches feedback.txt intact, read back
        // below as UTF-8.
        sendFeedback(main, "早上好");
        assertEquals("", ((EditText) main.findViewById(R.id.edit_feedback)).getText().toString());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        int user = app.getUserId();
        // The first successful send gets a positive user id. The second send must reuse that id
        // rather than ask for another one.
        assertTrue(user > 0);
        sendFeedback(main, "再来一条");
        assertEquals(user, app.getUserId());
        String kept = new String(Files.readAllBytes(new File(backendDir, "feedback.txt").toPath()), "UTF-8");
        // Each feedback is appended as one tab-separated line: user id, 1, 1, text. endsWith
        // allows earlier lines in the shared file.
        assertTrue(kept.endsWith(user + "\t1\t1\t早上好\n" + user + "\t1\t1\t再来一条\n"));
    }

    @Test
    public void updateDownloadsTheNewerPackageAndOpensItsInstaller() throws Exception {
        // The fixed seed gives the same 300000 bytes on every run. The byte-for-byte compare at
        // the end checks that the download copied all of them.
        byte[] apk = new byte[300000];
        new Random(7).nextBytes(apk);
        File folder = new File(backendDir, "update/2");
        folder.mkdirs();
        Files.write(new File(folder, "NewsAlarm2.apk").toPath(), apk);
        // The finally block removes the package even when an assert fails. Otherwise later
        // openMain calls in this class would get an update offer too.
        try {
            Main_ main = openMain();
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本：NewsAlarm2", shadowOf(offer).getMessage().toString());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // One message at a time, to see the progress notification before the download ends.
            boolean progressShown = false;
            Intent install = null;
            // The loop runs up to 500 rounds. When the looper is idle it sleeps 20 ms so the
            // download thread can post its next message; otherwise it runs a single message. It
            // stops as soon as an activity has been started.
            for (int i = 0; i < 500 && install == null; i++) {
                if (looper.isIdle()) {
                    Thread.sleep(20);
                } else {
                    looper.runOneTask();
                }
                // `|=` latches the first sighting, because the progress notification is gone by
                // the end, as the final size check shows.
                progressShown |= shadowOf(notifications).getNotification(666666) != null;
                install = shadowOf(main).getNextStartedActivity();
            }
            assertTrue(progressShown);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent's data is a file URI. Its path is the saved package, named after
            // the offered file.
            File saved = new File(Uri.parse(install.getDataString()).getPath());
            assertEquals("NewsAlarm2.apk", saved.getName());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            new File(folder, "NewsAlarm2.apk").delete();
            folder.delete();
        }
    }
}
