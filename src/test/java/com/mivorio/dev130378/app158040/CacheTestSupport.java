/*
 * Builds a small device around the services under test. ServicePump keeps one instance per service
 * class, created lazily. It drains the intents Robolectric recorded from startService, handing
 * each to onHandleIntent or onStartCommand and idling the main looper between them so posted
 * broadcasts and callbacks land. Broadcasts registers with LocalBroadcastManager and keeps every
 * matching intent in arrival order. The server helpers bind to a free localhost port and register
 * fixed responses per path: startServer comes first, then serve for each path, then url reads the
 * chosen port back.
 */
package com.mivorio.dev130378.app158040;

import android.app.Application;
import android.app.IntentService;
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

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the cache and download tests: runs the services the app starts (Robolectric
 * only records startService), records local broadcasts, and serves files on localhost.
 */
final class CacheTestSupport {

    /** One instance per service class, as on a device; intent services run their work inline. */
    static final class ServicePump {
        /**
         * Keyed by the exact service class; entries stay until destroyAll clears them.
         */
        final Map<Class<?>, Service> services = new HashMap<>();
        /**
         * One counter for all services of this pump, pre-incremented, so the first onStartCommand
         * gets start id 1.
         */
        private int startId;

        @SuppressWarnings("unchecked")
        <T extends Service> T service(Class<T> serviceClass) {
            Service service = services.get(serviceClass);
            if (service == null) {
                // create() runs onCreate once; later calls for the same class return this instance
                // until destroyAll.
                service = Robolectric.buildService(serviceClass).create().get();
                services.put(serviceClass, service);
            }
            return (T) service;
        }

        /** LocalBroadcastManager outlives a test, so the services' receivers must go. */
        void destroyAll() {
            for (Service service : services.values()) {
                // onDestroy is called directly on each instance, not through Robolectric's service
                // controller.
                service.onDestroy();
            }
            services.clear();
        }

        /** Delivers every started service intent, idling the main looper in between. */
        void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Idles first so work posted before run() is processed. The loop then repeats until no
            // started intent remains, which also picks up intents started by a service during
            // delivery.
            idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                idle();
            }
        }

        /** Hands one started service intent to its service. */
        void deliver(Intent intent) throws Exception {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            // onHandleIntent is protected and normally runs on the service's worker thread;
            // calling it by reflection runs the work on the caller's thread, so it is finished
            // when deliver returns.
            if (service instanceof IntentService) {
                // getDeclaredMethod finds the method only if the service class itself declares it;
                // an inherited one throws NoSuchMethodException.
                Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** The screens bind the audio cache with its START intent on start: a new service answers. */
    static AudioCacheService bindAudioCache(Application app) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService with an intent equal to this START intent is connected to this
        // instance's binder; the instance is not known to any ServicePump.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev130378.app158040.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Local broadcasts received for the given actions, in order. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // LocalBroadcastManager rejects an intent whose categories are not all in the filter,
            // so this also admits intents carrying CATEGORY_DEFAULT; intents with no category
            // match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        void unregister() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                // Keeps the text after the last dot, for example "...broadcast.DOWNLOADED" becomes
                // "DOWNLOADED".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }

        Intent last(String actionSuffix) {
            // Searches newest first and requires a dot before the suffix, so "ERROR" does not
            // match an action ending in "XERROR"; null means none was received.
            for (int i = received.size() - 1; i >= 0; --i) {
                if (received.get(i).getAction().endsWith("." + actionSuffix)) {
                    return received.get(i);
                }
            }
            return null;
        }
    }

    static HttpServer startServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        return server;
    }

    static void serve(HttpServer server, String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A length of -1 tells HttpServer there is no body; otherwise the exact length is
            // declared, and writing an empty array adds nothing.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static byte[] audioBytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; ++i) {
            // The cast keeps the low 8 bits, for example i = 9 gives 279 and so byte 23; since 31
            // is odd the pattern repeats every 256 bytes.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    private CacheTestSupport() {
    }
}
