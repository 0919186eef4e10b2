package com.zensaro.cloud.alarm.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import backend.AlarmBackend;

import com.zensaro.cloud.alarm.main.activity.AlarmAlert_;
import com.zensaro.cloud.alarm.main.alarm.Alarm_;
import com.zensaro.cloud.alarm.main.db.AlarmDB;
import com.zensaro.cloud.alarm.main.server.AlarmServer;
import com.zensaro.cloud.alarm.main.services.RingCallService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The parts of the phone that are not the app's, for the tests and the start: it runs the
 * services the app starts, plays audio through ShadowMediaPlayer, keeps a small media library,
 * sets the clock and the call state, delivers the minute tick, and starts the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    /**
     * Created once per test class and shared by all of its tests.
     */
    public static AlarmBackend backend;
    public static File backendDir;
    /**
     * Taken at class load, before clock() replaces the default zone, so reset() can put it back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * One controller per service class, so a later start of the same service reaches the running
     * instance, as on a phone.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    protected final RingCallApplication app = RingCallApplication.getInstance();

    /** Starts the backend stand-in on a free loopback port; setUp points AlarmServer at it. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backendDir = Files.createTempDirectory("backend").toFile();
        new File(backendDir, "news").mkdir();
        new File(backendDir, "music").mkdir();
        // One-byte files: the tests only need these paths to exist on the backend.
        Files.write(new File(backendDir, "news/0730-morning-news.mp3").toPath(), new byte[] {1});
        Files.write(new File(backendDir, "music/sunrise.mp3").toPath(), new byte[] {2});
        // Port 0 makes the backend take any free port; backend.url() reports the one it got.
        backend = new AlarmBackend(0, backendDir);
    }

    /** A phone with no network: AlarmServer's calls fail. */
    public static void noBackend() {
        // The property stays changed for the rest of the test. Tests that need the backend again
        // must set it back to backend.url(); setUp does so before each test.
        System.setProperty(AlarmServer.SERVER_PROPERTY, "http://127.0.0.1:1/");
    }

    /**
     * Audio: the backend's streams play for 30 s, every other sound for 1 s. The media library
     * holds one alarm tone and one song.
     */
    @Before
    public void setUp() {
        // Controllers of the last test must not receive this test's intents.
        services.clear();
        DataSource news = DataSource.toDataSource("http://ring.example/news/0730-morning-news.mp3");
        DataSource music = DataSource.toDataSource("http://ring.example/music/sunrise.mp3");
        // Durations are in ms; the 10 is the preparation delay. Only sources equal to these two
        // play for 30 s, so a stream under any other URL ends after 1 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(
                source.equals(news) || source.equals(music) ? 30000 : 1000, 10));
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        System.setProperty(AlarmServer.SERVER_PROPERTY, backend.url());
        RingCallApplication.DEBUG = false;
        // RemoteViews.apply compares the app's code path, which Robolectric leaves unset.
        app.getApplicationInfo().setCodePath("target/app.apk");
    }

    /** What a new process of the app starts with, for the next test. */
    @After
    public void reset() {
        // Static flags outlive the test. Left true, the next test would behave as if its services
        // had already started or an alert were showing.
        RingCallService.SERVICES_START = false;
        RingCallService.ALARM_CALL = false;
        AlarmAlert_.ISALERT = false;
        TimeZone.setDefault(ZONE);
    }

    /** Sets the local time to the given weekday, hour and minute (second 0) of this week. */
    public static void clock(int dayOfWeek, int hour, int minute) {
        // Only the default zone changes, not the clock: the zone's offset is the gap between now
        // and the target, read in UTC.
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.setTimeInMillis(now);
        target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // Example: at Tue 10:00 UTC with target Mon 07:30, the offset is −26.5 h = −95 400 000 ms.
        // The target lies within the current week, so the gap stays under 7 days (604 800 000 ms)
        // and fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "Phone"));
    }

    /** Runs the services the app has started since the last call, as the phone would. */
    @SuppressWarnings("unchecked")
    public static List<Intent> runStartedServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Drains the queue, including services that the services run here start themselves.
        while ((intent = shadowOf(RingCallApplication.getInstance()).getNextStartedService()) != null) {
            started.add(intent);
            Class<? extends Service> cls;
            try {
                // Starting a class the tests cannot load fails the test.
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                // Created once. The first intent builds it; each start goes through startCommand.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // Flags 0; startId is the intent's position in this batch, from 1.
            controller.withIntent(intent).startCommand(0, started.size());
            // A service that stopped itself is destroyed and forgotten, so its next start builds a
            // new instance.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(cls);
            }
        }
        return started;
    }

    /** Lets background tasks finish and the main looper run what they posted, for about ms. */
    public static List<Intent> settle(long ms) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        // Each round sleeps 20 ms of real time for background threads, then moves the looper 50
        // ms. settle(1000) makes 20 rounds: about 400 ms of sleep and 1000 ms of looper time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started.addAll(runStartedServices());
        }
        return started;
    }

    public static List<Intent> settle() throws InterruptedException {
        return settle(1000);
    }

    public static void idle() {
        // Runs only what is due now; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of a dialog; its listener runs on the main looper. */
    public static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Delivers the once-a-minute broadcast that RingCallService arms. */
    public static void tick() throws Exception {
        AlarmManager alarms = (AlarmManager) RingCallApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Fails when no alarm is armed, so the started services must have run (runStartedServices)
        // before the first tick.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
    }

    public static void callState(int state) {
        TelephonyManager tm = (TelephonyManager) RingCallApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
    }

    /** The text a posted notification shows in its R.id.text, or null when none is posted. */
    public static String notificationText(int id) {
        NotificationManager manager = (NotificationManager) RingCallApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        if (notification == null) {
            return null;
        }
        // Inflates the notification's layout into a throwaway parent. This needs the code path set
        // in setUp.
        View view = notification.contentView.apply(RingCallApplication.getInstance(),
                new FrameLayout(RingCallApplication.getInstance()));
        return ((TextView) view.findViewById(R.id.text)).getText().toString();
    }

    /** The phone's media library: one row for any query, with the columns asked for. */
    public static class MediaLibrary extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                row[i] = column.startsWith("\"") ? column.replace("\"", "")
                        : column.equals("_id") ? 7
                        : column.equals("duration") ? 30000
                        : column.equals("_data") ? "/mnt/sdcard/Music/sunrise.mp3" : "晨曲";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * days is the weekday bit mask (bit 0 Monday … bit 6 Sunday). nextTime is stored as given, not
     * computed.
     */
    public static int addAlarm(int hour, int minute, int days, long nextTime) {
        Alarm_ alarm = new Alarm_();
        alarm.hour = hour;
        alarm.minutes = minute;
        alarm.daysOfWeek.setDays(days);
        alarm.nextTime = nextTime;
        AlarmDB db = new AlarmDB(RingCallApplication.getInstance());
        db.openAlarmTB();
        int id = db.addAlarm(alarm);
        db.close();
        return id;
    }

    public static Alarm_ storedAlarm(int id) {
        AlarmDB db = new AlarmDB(RingCallApplication.getInstance());
        db.openAlarmTB();
        Cursor cursor = db.queryAlarmById(String.valueOf(id));
        // Null when no alarm has that id.
        Alarm_ alarm = cursor.moveToFirst() ? new Alarm_(cursor) : null;
        db.close();
        return alarm;
    }

    /** Epoch milliseconds of hour:minute, daysAhead days from today on the phone's clock. */
    public static long localTime(int daysAhead, int hour, int minute) {
        // Uses the default zone, so it follows clock(). Day 0 keeps today's date even when the
        // time is already past.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
