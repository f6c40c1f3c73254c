package com.welreria.developer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system's part under Robolectric, which starts no service by itself: it keeps one instance of each
 * service, answers bindService with its binder, delivers the started intents in order, and tells Robolectric's
 * MediaPlayer how long each source plays.
 */
final class AppHost {
    /**
     * Length in milliseconds that every media source reports.
     */
    static final int TRACK_MILLIS = 2000;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Increased for each delivered intent, like the ids the system passes to onStartCommand.
     */
    private int startId;

    AppHost() {
        // Statics outlive a test in the sandbox: screens that earlier tests left open still listen on the old bus.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each source plays for TRACK_MILLIS with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Every bind names its service by class alone, but the AudioService binds of the screens carry an action.
        AudioCacheService cache = service(AudioCacheService.class);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Matched by the exact intent, so only a bind naming the class alone gets the cache
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
        AudioService audio = service(AudioService.class);
        Intent audioIntent = new Intent(app, AudioService.class);
        // Matched by component alone, so a bind that carries an action still finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(), audio.onBind(audioIntent));
    }

    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Only created here. Started intents reach onStartCommand through run().
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Opens a screen from its launcher entry, as a launcher would, and lets it settle. */
    Activity launch(String screen) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                // NEW_TASK, as a launcher sends it.
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                run();
                return activity;
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /** Runs the main looper and delivers the started intents until nothing is left to do. */
    void run() {
        // Capped at 1000 rounds, so services that keep starting each other cannot hang a test.
        // Intents left over stay queued.
        for (int i = 0; i < 1000; i++) {
            // Idles first, so posted work that starts services queues them before the queue is
            // polled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                // Started intents must be explicit, because getComponent() is null otherwise.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass on the main looper's clock, delivering what falls due. */
    void runFor(long millis) {
        // Advances in 100 ms steps, rounding up: 250 runs 300 ms.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run();
        }
    }

    /** Binds a server to the loopback port, waiting while another test's server still holds it (8000 is the arrays'). */
    static HttpServer bind(int port) throws IOException, InterruptedException {
        // Tries up to 301 times, 100 ms apart (about 30 s), before rethrowing the BindException.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Waits for work on other threads (services' workers, AsyncTasks) until the condition holds. */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 10 ms apart (about 5 s). It returns either way, so callers check the
        // condition again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Delivers what the other threads posted to the main looper.
            run();
        }
        run();
    }
}
