/*
 * Stands in for the framework's service handling while a screen runs under Robolectric. The
 * constructor creates one AudioService and one AudioCacheService and registers their binders with
 * the shadow application, so an activity's bindService connects to these exact instances. runUntil
 * then loops: it idles the main looper, takes the next started-service intent, and hands it either
 * to the matching live service or to a freshly built one that is run until it stops itself. The
 * loop ends when no intent is pending and the condition holds. close destroys the two bound
 * services once the caller is done.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the services an audio screen binds and starts, as the framework would: one AudioService
 * and one AudioCacheService, bound through their LocalBinders and handed every intent started for
 * them; every other started service is run to its end.
 */
final class ScreenServices {
    static final String P = "net.mivorio.dev715649.app1005873.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are created eagerly, so the same two instances answer every bind and start for this
     * object's lifetime.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * Bind intents are compared by filter equality (action, data, type, component and categories,
     * not extras), so the matching entries in the started list can be skipped.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * A single counter is shared by both services, so every startCommand gets a fresh, increasing
     * id.
     */
    private int startId;
    /** Whether an intent was started for the cache service, which then outlives its unbinding. */
    boolean cacheStarted;

    ScreenServices() {
        // The binder is registered for this intent. The START action and the component are both
        // part of it, so the registration is tied to that action.
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), audio.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());
    }

    private void bind(Intent intent, Service service) {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Runs started services and the main looper until nothing is left to do and done holds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        // The twenty-second limit is checked only while waiting for done. A run that keeps
        // producing started intents never reaches the check.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                run(intent);
            } else if (done.getAsBoolean()) {
                return;
            } else {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        }
    }

    /** Destroys the two bound services, so their receivers leave the shared LocalBroadcastManager. */
    void close() {
        audio.destroy();
        cache.destroy();
    }

    /** Runs started services and the main looper until nothing is left to do. */
    void run() throws Exception {
        runUntil(() -> true);
    }

    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (bindIntents.contains(new Intent.FilterComparison(intent))) {
            return; // Robolectric also lists the intents of bindService among the started ones.
        } else if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheStarted = true;
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            // Any other service is built with its start intent, created and started with id 1,
            // then polled until it calls stopSelf. This suits services that stop themselves when
            // their work ends, such as IntentServices; one that never stops fails with "timed out"
            // after twenty seconds.
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 20000;
            while (!shadowOf(controller.get()).isStoppedBySelf()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(2);
            }
            // Destroying the service after it has stopped runs its onDestroy, as the framework
            // would.
            controller.destroy();
        }
    }
}
