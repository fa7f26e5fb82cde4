/*
 * Gathers the tunnel's health into a Status and supplies the helpers around it. currentStatus
 * reads the pinned IP and asks ConnectivityManager whether the active network carries a VPN
 * transport. It then calls fetchExitIp, which tries each probe endpoint in turn and accepts only a
 * body that passes isIpv4. stopWatchService posts an off-state Status to the main handler so
 * listeners redraw, colorFor turns a state into a display colour, and asList builds the fixed
 * lists WatchPrefs uses.
 */
package app.watch;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.github.dalvelio.singboxwatch.WatchService;

import util.maps.EmptyList;
import util.result.UnmatchedStateException;
import util.text.StringSanitizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shared helpers: status probing, state colours, starting and stopping the
 * watch service, and an IPv4 check.
 */
public abstract class WatchUtils {

    /**
     * Snapshot of tunnel health. Runs the exit-IP probe, so never call it on the
     * UI thread.
     */
    public static Status currentStatus(Context ctx) {
        String pinned = new WatchPrefs(ctx).getPinnedIp();

        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean vpnUp = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);

        // The probe runs even when vpnUp is false, so this call always costs a network round trip,
        // and its answer is still returned as seen.
        String seen = fetchExitIp();

        // 1 pinned IP seen, 2 another IP seen, 3 no VPN, 4 no answer, 5 nothing pinned
        int state = 4;
        if (!vpnUp) {
            state = 3;
        } else if (pinned.isEmpty()) {
            state = 5;
        } else if (seen != null) {
            state = seen.equals(pinned) ? 1 : 2;
        }
        return new Status(state, vpnUp, seen, pinned, System.currentTimeMillis());
    }

    public static final int colorFor(int state) {
        // The state is first mapped through AlertKind.ordinal. Ordinals sharing a case share a
        // colour (1 and 2, then 3 to 5), and any ordinal outside 0 to 6 throws
        // UnmatchedStateException.
        switch (AlertKind.ordinal(state)) {
            case 0:
                return 0xFF0A9F3E;
            case 1:
            case 2:
                return 0xFFC62D2D;
            case 3:
            case 4:
            case 5:
                return 0xFFD98A0A;
            case 6:
                return 0xFF6B7280;
            default:
                throw new UnmatchedStateException();
        }
    }

    public static List asList(Object... items) {
        // An empty call returns the shared EmptyList.INSTANCE; otherwise the result is a
        // fixed-size view over the varargs array, so add or remove on it throws.
        return items.length > 0 ? Arrays.asList(items) : EmptyList.INSTANCE;
    }

    /** Start the watch service with the given action; a refused start is ignored. */
    public static void startWatchService(Context ctx, String action) {
        Intent i = new Intent(ctx, WatchService.class).setAction(action);
        try {
            // startForegroundService can throw, for example when the system refuses a start from
            // the background; the exception is dropped so the caller carries on.
            ctx.startForegroundService(i);
        } catch (Exception ignored) {
        }
    }

    public static void stopWatchService(Context ctx) {
        // The status is rebuilt here rather than probed: seen is null and the timestamp 0, so only
        // the VPN flag and the pin are current.
        ctx.stopService(new Intent(ctx, WatchService.class));
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean vpnUp = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        // State 7: the watcher is off.
        SharedState.mainHandler.post(new BackgroundTask(BackgroundTask.KIND_STATUS,
            new Status(7, vpnUp, null, new WatchPrefs(ctx).getPinnedIp(), 0L)));
    }

    /** True for dotted-quad IPv4. */
    public static boolean isIpv4(String s) {
        // The string is split by hand so empty pieces are kept: "1.2.3." yields four parts with an
        // empty last one and fails the empty check, and "1..2.3" fails the same way. s must not be
        // null.
        String delimiter = String.valueOf('.');
        List<String> p;
        int index = s.indexOf(delimiter, 0);
        if (index != -1) {
            ArrayList<String> parts = new ArrayList<>(10);
            int start = 0;
            do {
                parts.add(s.substring(start, index));
                start = index + delimiter.length();
                index = s.indexOf(delimiter, start);
            } while (index != -1);
            parts.add(s.substring(start));
            p = parts;
        } else {
            p = Collections.singletonList(s);
        }
        // Exactly four parts are required, so "1.2.3" is rejected, and so is a string with no dot,
        // which forms a single part.
        if (p.size() != 4) return false;
        for (String x : p) {
            if (x.length() == 0 || x.length() > 3) return false;
            for (int i = 0; i < x.length(); i++) {
                if (!Character.isDigit(x.charAt(i))) return false;
            }
            if (Integer.parseInt(x) > 255) return false;
        }
        return true;
    }

    /**
     * The phone's current public IPv4 as the exit-IP services see it. Tried in
     * order, the first valid answer wins.
     */
    public static String fetchExitIp() {
        // The order here is the fallback order; the first endpoint that returns 200 with a valid
        // IPv4 body ends the loop. The system property singboxwatch.exit_ip_url, when set,
        // replaces them with that one endpoint (a server on this machine in runs and tests).
        String local = System.getProperty("singboxwatch.exit_ip_url");
        List<String> endpoints = local != null ? asList(local) : asList(
                "http://ip-api.com/line?fields=query",
                "http://ifconfig.me/ip",
                "http://checkip.amazonaws.com/"
        );
        for (String spec : endpoints) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(spec).openConnection();
                // Each endpoint gets 6 s to connect and 6 s per read, so a run in which all three
                // stall can take tens of seconds before null comes back; callers must be off the
                // UI thread.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", "singbox-watch/1.0");
                // A non-200 status skips to the next endpoint, and the finally block still
                // disconnects.
                if (conn.getResponseCode() != 200) continue;
                String body;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192)) {
                    StringWriter sw = new StringWriter();
                    char[] chunk = new char[8192];
                    // Reads until read returns -1, collecting the whole body whatever its length.
                    for (int n = reader.read(chunk); n >= 0; n = reader.read(chunk)) {
                        sw.write(chunk, 0, n);
                    }
                    body = sw.toString();
                }
                // The body goes through StringSanitizer.sanitize before validation, so only text
                // that then matches isIpv4 exactly is returned.
                String ip = StringSanitizer.sanitize(body).toString();
                if (isIpv4(ip)) return ip;
            } catch (Exception e) {
                // Unreachable or refused; the next endpoint may answer.
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // null means every endpoint failed; currentStatus then leaves the state at 4.
        return null;
    }
}
