package com.vellelin.terbaik.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service that the app asks for (one instance a
 * class, as Android keeps it), hands bound clients the service's binder, and runs the main looper
 * while the services' worker threads finish.
 */
final class AndroidHost {

    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<String> bound = new HashSet<>();
    private static int startId;

    private AndroidHost() {
    }

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            services.clear();
            bound.clear();
        }
        return current;
    }

    /** The running instance of a service, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        app();
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, new Intent(application, serviceClass)).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Destroys the running instance of a service, as Android does; the next use creates a new one. */
    static void destroy(Class<? extends Service> serviceClass) {
        app();
        services.remove(serviceClass).destroy();
    }

    /** Delivers a start intent to its service. */
    static void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets a client's bindService reach the service. */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        bound.add(serviceClass.getName());
        Intent intent = new Intent(application, serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, serviceClass), service.onBind(intent));
        return service;
    }

    /** Starts what was asked for and runs the main looper until done holds, for at most 20 s. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                // Robolectric lists a bindService intent (no action) among the started ones too
                if (started.getAction() != null || !bound.contains(started.getComponent().getClassName())) {
                    start(started);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves body for every path on 127.0.0.1 and returns the server's address, ending in /. */
    static String serve(int code, String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {

        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The first broadcast of action, waited for. */
        Intent await(String action) {
            until(() -> find(action) != null);
            return find(action);
        }

        Intent find(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }
    }
}
