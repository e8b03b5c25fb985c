package com.selvario.kou.exo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the system's part for the app under Robolectric: a started service gets its intent, a
 * bound service connects, and the loopers of the main thread and of the services' workers, and
 * the AsyncTasks, run until nothing is left to do. Each service class has one instance, as on a
 * device.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final ExecutorService tasks = Executors.newCachedThreadPool();
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final List<Runnable> heldTasks = new ArrayList<>();
    private boolean holdingTasks;
    // how many AsyncTasks the app has started
    int tasksStarted;
    private final Map<Class<? extends Service>, String> bindActions = new HashMap<>();
    private int startId;

    AppHost() {
        // each test is a new process: the app's singletons start empty
        clearSingletons();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasksStarted++;
            if (holdingTasks) {
                heldTasks.add(command);
            } else {
                execute(command);
            }
        });
    }

    private static void clearSingletons() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /**
     * Ends the app's process, with its services, once its screens are closed; the services come
     * back, bindable as before, in a new process.
     */
    void restartProcess() {
        run();
        // as on a device, the work that the services start on their way out ends in the old process
        while (!services.isEmpty()) {
            List<ServiceController<? extends Service>> ending = new ArrayList<>(services.values());
            services.clear();
            for (ServiceController<? extends Service> controller : ending) {
                controller.destroy();
            }
            run();
        }
        clearSingletons();
        for (Map.Entry<Class<? extends Service>, String> bound : new HashMap<>(bindActions).entrySet()) {
            bind(bound.getKey(), bound.getValue());
        }
    }

    private void execute(Runnable task) {
        runningTasks.incrementAndGet();
        tasks.execute(() -> {
            try {
                task.run();
            } finally {
                runningTasks.decrementAndGet();
            }
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // an IntentService's worker runs when the host runs the loopers, after the intents at hand
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).pause();
            }
        }
        return (T) controller.get();
    }

    /**
     * Makes a bindService with this action connect to the service, as the system would.
     */
    <T extends Service> T bind(Class<T> type, String action) {
        T service = service(type);
        Intent intent = new Intent(action).setComponent(new ComponentName(app, type));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        bindActions.put(type, action);
        return service;
    }

    /**
     * Keeps the AsyncTasks the app starts from running until the next run(), as a slow network
     * would.
     */
    void holdTasks() {
        holdingTasks = true;
    }

    /**
     * Delivers every started service's intent and runs all loopers until the app is idle.
     */
    void run() {
        holdingTasks = false;
        for (Runnable task : heldTasks) {
            execute(task);
        }
        heldTasks.clear();
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
                // Robolectric lists a bind as a start too, which the system would not deliver
                if (bindActions.containsValue(intent.getAction())) {
                    continue;
                }
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
            while (runningTasks.get() > 0) {
                Thread.yield();
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not come to rest");
    }

    /**
     * Runs the app to rest, lets time pass on the main thread, running what falls due, then runs the app to rest.
     */
    void runFor(long millis) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }
}
