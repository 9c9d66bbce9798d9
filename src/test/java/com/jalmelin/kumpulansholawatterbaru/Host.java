package com.jalmelin.kumpulansholawatterbaru;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, and no more: creates each service the app started
 * and hands it the start intent, hands bound services to their clients, and gives MediaPlayer its
 * media info. Everything else is the app's own code.
 */
final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static Application owner;

    private Host() {
    }

    /** The application of the running test; a new one is a new process. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            newProcess();
        }
        return app;
    }

    /**
     * The static state of a process dies with it: the services, the local broadcast receivers,
     * the playback and cache services' registries and the managers' current playlists.
     */
    private static void newProcess() {
        services.clear();
        try {
            clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
            clear(AudioService.class, "instance");
            clear(AudioCacheService.class, "cacheMaps");
            for (String screen : owner.getResources().getStringArray(R.array.home_classes)) {
                Class<?> manager = Class.forName(screen + "_PlaylistManager");
                for (Field field : manager.getDeclaredFields()) {
                    if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The running instance of a service, created (onCreate) if it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        app();
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) {
                controller.destroy();
            }
            controller = Robolectric.buildService(cls, new Intent(app(), cls)).create();
            services.put(cls, controller);
        }
        return controller.get();
    }

    /** Lets clients bind these services, as the system would. */
    @SafeVarargs
    static void bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes) {
            Service service = service(cls);
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
                    service.onBind(new Intent(app(), cls)));
        }
    }

    /** Every track plays for durationMs and is prepared at once. */
    static void mediaPlayer(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
            }
        });
    }

    /**
     * Runs the main looper and hands each started service its intent, until nothing is left to
     * do on the main thread.
     */
    @SuppressWarnings("unchecked")
    static void idle() {
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service(cls);
            ((ServiceController<Service>) services.get(cls)).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Idles until the condition holds, letting background threads run; fails after 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

}
