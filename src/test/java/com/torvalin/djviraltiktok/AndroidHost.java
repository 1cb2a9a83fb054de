/*
 * Drives the services by hand for the tests. start hands an intent to the shadow application.
 * settle drains the started intents into ServiceControllers, keeping one controller per class, and
 * idles the worker and main loopers until nothing happens for a while. Every local broadcast with
 * one of the client actions lands in broadcasts in order, and close destroys the services and
 * stops recording.
 */
package com.torvalin.djviraltiktok;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.torvalin.djviraltiktok.AudioCacheService.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: creates and starts each service that the code asks
 * Android to start, reusing one that runs, runs the loopers until the work has settled, and
 * records every local broadcast that AudioCacheService sends to its clients.
 */
class AndroidHost {

    /**
     * settle returns only after this long passes with no service started and no main-looper work
     * run.
     */
    private static final long QUIET_MILLIS = 100;

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so a class's onCreate runs once until close clears the map.
     */
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    /**
     * Each startCommand gets the next id, counting up from 1.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AndroidHost() {
        IntentFilter filter = new IntentFilter();
        // Only the service's client broadcasts are recorded, not the DOWNLOADER_ actions. With
        // CATEGORY_DEFAULT in the filter, intents match with or without that category.
        for (String action : new String[] {BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_CANCELLED, BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ERROR,
                BROADCAST_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    /**
     * An intent to AudioCacheService, as a client makes it.
     */
    Intent intent(String action) {
        return new Intent(application, AudioCacheService.class).setAction(action);
    }

    /**
     * Starts a service as a client does, then runs until the work has settled.
     */
    void start(Intent intent) throws InterruptedException {
        application.startService(intent);
        settle();
    }

    /**
     * Until nothing has happened for a while: starts the services asked for, waits for the worker
     * threads' loopers, then runs the main looper, where results arrive.
     */
    void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            boolean busy = false;
            // The loop's update sets busy after each run, and a service started during a run is
            // picked up in the same loop.
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; busy = true) {
                run(intent);
            }
            // Worker loopers are idled but do not count as work, so only started services and
            // main-looper tasks restart the quiet spell.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                // Sleeping lets real threads, such as the HTTP server's, make progress before the
                // next pass.
                Thread.sleep(10);
            }
        }
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = services.get(name);
        if (controller == null) {
            try {
                // The first start of a class builds and creates the service, looking up the class
                // by the intent's component name.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The running instance of a service, or null.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass.getName());
        return controller != null ? serviceClass.cast(controller.get()) : null;
    }

    /**
     * Destroys the services, as Android does when the app goes, and stops recording.
     */
    void close() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        // After this, service returns null, and a later start builds new instances.
        services.clear();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    /**
     * A broadcast's action and extras, each by the last part of its name.
     */
    static String describe(Intent intent) {
        // Needs an intent with extras. An action ending in .DOWNLOADED with the extra x.FILE=f
        // gives "DOWNLOADED FILE=f".
        StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        for (String key : intent.getExtras().keySet()) {
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }
}
