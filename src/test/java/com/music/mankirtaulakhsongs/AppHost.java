package com.music.mankirtaulakhsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, shared by the start example and the tests: runs the services
 * the app starts, connects the ones it binds, delivers broadcasts and posted work, runs background
 * tasks, and tells the media player each clip's duration.
 */
public final class AppHost {
    /** Clip durations the media player is told: the asset clip, the remote song, the stream. */
    public static final int ASSET_MS = 3000, SONG_MS = 5000, STREAM_MS = 600000;

    public final AndromoApplication app;
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Robolectric lists bind intents among the started ones; the START and plain ones only bind. */
    private final java.util.Set<Integer> binds = new java.util.HashSet<>();

    public AppHost() {
        // Robolectric keeps static fields from test to test: drop what earlier apps left there.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "audioCacheMaps");
        ((java.util.List<?>) staticField(AudioService.class, "running")).clear();
        app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // Background tasks run where they are started; their results are posted to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String[] tracks = app.getResources().getStringArray(R.array.Audio465448_track_files);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(tracks[2])) ? STREAM_MS
                        : source.equals(DataSource.toDataSource(tracks[1])) ? SONG_MS : ASSET_MS, 0));
        bindable(AudioService.class, "com.music.mankirtaulakhsongs.audio.action.START",
                "com.music.mankirtaulakhsongs.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
    }

    private static Object staticField(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service now, so that a bindService to it with one of the actions connects. */
    public <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = service(cls, new Intent(app, cls));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            binds.add(intent.filterHashCode());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Starts the main screen as the launcher does, then lets it settle. */
    public ActivityController<Audio465448> startMain() {
        ActivityController<Audio465448> controller = Robolectric.buildActivity(Audio465448.class).setup();
        pump();
        return controller;
    }

    /**
     * Delivers posted work, broadcasts and started services until nothing is left to do.
     */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ((action == null || action.endsWith(".action.START"))
                    && binds.contains(intent.filterHashCode())) {
                continue;
            }
            deliver(intent);
        }
    }

    /** Runs one started-service intent to its end, as the system would. */
    public void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(cls, intent);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(cls).destroy();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
