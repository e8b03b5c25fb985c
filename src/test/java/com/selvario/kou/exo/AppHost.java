package com.selvario.kou.exo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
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
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            runningTasks.incrementAndGet();
            tasks.execute(() -> {
                try {
                    command.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    controller.get().onBind(new Intent()));
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started service's intent and runs all loopers until the app is idle.
     */
    void run() {
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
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
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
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
