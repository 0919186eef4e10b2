package com.zensaro.cloud.alarm.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import backend.AlarmBackend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The parts of the phone that are not the app's: it runs the services the app starts, plays audio
 * through ShadowMediaPlayer, sets the call state, and starts the backend stand-in.
 */
public class Phone {
    public static AlarmBackend backend;
    public static File backendDir;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** Starts the backend stand-in on a free loopback port and points AlarmServer at it. */
    public static AlarmBackend startBackend() throws Exception {
        backendDir = Files.createTempDirectory("backend").toFile();
        backend = new AlarmBackend(0, backendDir);
        System.setProperty("alarm.server", backend.url());
        return backend;
    }

    public static void stopBackend() {
        backend.stop();
        System.setProperty("alarm.server", "http://127.0.0.1:1/");
    }

    /** Audio: every source plays for 30 s and prepares in 10 ms. */
    public static void audio() {
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 10));
    }

    /** Runs the services the app has started since the last call, as the phone would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Context app = RingCallApplication.getInstance();
        Intent intent;
        int startId = 1;
        while ((intent = shadowOf(RingCallApplication.getInstance()).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, startId++);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(cls);
            }
        }
    }

    /** Lets background tasks finish and the main looper run what they posted. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            runStartedServices();
        }
    }

    public static void callState(int state) {
        TelephonyManager tm = (TelephonyManager) RingCallApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
    }
}
