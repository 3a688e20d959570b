package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services that the app starts, which Robolectric only records:
 * each started intent goes to the running instance of its service, created on its first start,
 * through onStartCommand. An IntentService then works on its own thread, as on a device. It also
 * records the local broadcasts of the actions it is given.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<String, Service> running = new HashMap<String, Service>();
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Destroys the running services, as Android does once they are stopped. The local broadcast
     * manager outlives a test, so their receivers must not.
     */
    void shutDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }

    /** Creates a service as the system does, and keeps it running for the intents started to it. */
    <T extends Service> T create(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        running.put(serviceClass.getName(), service);
        return service;
    }

    /** Hands on started intents and runs the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = running.get(name);
                if (service == null) {
                    try {
                        service = create(Class.forName(name).asSubclass(Service.class));
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                service.onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until a broadcast of the action has come, and returns the latest one. */
    Intent awaitBroadcast(String action) {
        runUntil(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
