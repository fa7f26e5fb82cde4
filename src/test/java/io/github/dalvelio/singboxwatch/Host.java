/*
 * The parts of the phone that Robolectric leaves to the caller, for the start and the tests: an
 * exit-IP service on this machine, a VPN on the active network, the sing-box app as a stand-in
 * (an installed package with a launch intent and nothing behind it), and the system's part in
 * running the service that the app asks to start.
 */
package io.github.dalvelio.singboxwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.watch.SharedState;
import app.watch.Status;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

final class Host {
    static ServiceController<WatchService> service;

    /** Serves body as the exit IP on 127.0.0.1 and points the app's probe at it. */
    static HttpServer serveExitIp(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("singboxwatch.exit_ip_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** Robolectric keeps static fields from test to test: start each one afresh. */
    static void reset() {
        service = null;
        SharedState.listeners.clear();
        SharedState.status = new Status(7, false, null, "", 0L);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void vpn(boolean up) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void installSingBox() {
        ComponentName launcher = new ComponentName("io.nekohasekai.sfa", "io.nekohasekai.sfa.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Does the system's part: starts, or stops, the service as the app asked. */
    static WatchService runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(WatchService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        if (shadowOf(app()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        return service == null ? null : service.get();
    }

    /** Runs the main thread until condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
