/*
 * Runs a foreground service that watches the tunnel and reports its state through an ongoing
 * status notification, plus a separate high-priority alert notification. onCreate sets up the
 * channels, the foreground notification and a default-network callback. Each check runs on a
 * single background thread, and its resulting Status comes back through applyStatus on the main
 * thread. applyStatus refreshes the status notification, may raise an alert, and schedules the
 * next recheck on the main-looper handler. The checking flag keeps checks from overlapping, and
 * onDestroy drops pending rechecks and stops the executor.
 */
package io.github.dalvelio.singboxwatch;

import app.watch.AlertKind;
import app.watch.BackgroundTask;
import app.watch.ForegroundNotifier;
import app.watch.NetworkWatcher;
import app.watch.SharedState;
import app.watch.Status;
import app.watch.RecheckTask;
import app.watch.WatchPrefs;
import app.watch.WatchTask;
import app.watch.WatchUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WatchService extends Service {
    public WatchPrefs prefs;
    public NotificationManager nm;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued checks one after another, never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * startCheck sets this with compareAndSet, so only one caller can start a check while it is
     * true.
     */
    public final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Holds the level from the last applyStatus, so an alert fires only when the level changes.
     */
    public int lastAlertLevel;

    /**
     * Volatile so that a value written on one thread is visible to reads on another.
     */
    public volatile Network activeNetwork;
    public volatile Boolean vpnUp;

    public final WatchTask periodicTask = new WatchTask(this, 1);

    public final WatchTask recheckTask = new WatchTask(this, 0);

    public final NetworkWatcher networkCallback = new NetworkWatcher(this);

    // Posts whether the active network currently runs over a VPN to the main thread.
    public static final void reportVpnState(WatchService service) {
        // A missing active network yields null capabilities, which count as no VPN.
        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean vpn = caps == null ? false : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        service.handler.post(new RecheckTask(vpn, service));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        prefs = new WatchPrefs(this);
        nm = getSystemService(NotificationManager.class);

        // Both channels must exist before the first notify or startForeground that names them, or
        // the system drops the notification.
        NotificationChannel status = new NotificationChannel(
                "status", "Tunnel status", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("Ongoing tunnel status while watching");
        status.setShowBadge(false);
        nm.createNotificationChannel(status);

        NotificationChannel alert = new NotificationChannel(
                "alert", "Tunnel alerts", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("The VPN dropped or traffic is leaving from the wrong IP");
        alert.enableVibration(false); // we vibrate ourselves, gated on the user's pref
        nm.createNotificationChannel(alert);

        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean vpn = caps != null ? caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) : false;

        // Claim foreground before registering the network callback.
        Status initial = new Status(6, vpn, null,
                prefs.getPinnedIp(), 0L);
        Notification n = buildStatusNotification(initial);
        // From API 34 the foreground start goes through ForegroundNotifier, and older releases
        // call startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundNotifier.startForeground(this, n);
        } else {
            startForeground(STATUS_ID, n);
        }
        SharedState.mainHandler.post(new BackgroundTask(BackgroundTask.KIND_STATUS, initial));

        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * When the "watching" pref is off, the service stops and asks not to be restarted. Otherwise
     * START_STICKY lets the system recreate it, and every start command triggers a check.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!prefs.isEnabled("watching")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startCheck();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Passing null removes every pending callback, including a scheduled recheckTask, so no
        // check is queued after teardown.
        handler.removeCallbacksAndMessages(null);
        // A failure while unregistering is swallowed so the rest of teardown still runs.
        try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) { }
        // shutdownNow interrupts a check that is running and discards queued ones.
        executor.shutdownNow();
        nm.cancel(ALERT_ID);

        super.onDestroy();
    }

    public final void startCheck() {
        // A pending recheck is cancelled first so a manual check does not run twice.
        handler.removeCallbacks(recheckTask);
        if (!checking.compareAndSet(false, true)) return;
        executor.execute(new WatchTask(this, 2));
    }

    public final void applyStatus(final Status status) {
        final int level = status.level;
        SharedState.mainHandler.post(new BackgroundTask(BackgroundTask.KIND_STATUS, status));

        // Reusing STATUS_ID replaces the foreground notification in place rather than adding
        // another.
        nm.notify(STATUS_ID, buildStatusNotification(status));

        int alert = AlertKind.of(level);
        if (alert == 0) {
            nm.cancel(ALERT_ID);
        } else {
            boolean wanted = false;
            if (alert == 1) {
                if (prefs.isEnabled("alert_leak")) {
                    wanted = true;
                }
            } else if (alert == 2) {
                if (prefs.isEnabled("alert_vpn_down")) {
                    wanted = true;
                }
            } else if (alert == 3) {
                if (prefs.isEnabled("alert_offline")) {
                    wanted = true;
                }
            }
            // Comparing with lastAlertLevel stops repeats: two checks in a row at the same alert
            // level notify only on the first. A change to a level where AlertKind gives 0 and then
            // back will alert again.
            if (wanted && level != lastAlertLevel) {
                int alertFlags = PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT;

                // The launch intent of the package named in the code is used when it is installed.
                // Otherwise the action opens this app's MainActivity.
                Intent launch = getPackageManager()
                        .getLaunchIntentForPackage("io.nekohasekai.sfa");
                if (launch == null) {
                    launch = new Intent(this, MainActivity.class);
                }
                // Request code 1 keeps this PendingIntent separate from the content intent, which
                // uses request code 0.
                PendingIntent openSingbox = PendingIntent.getActivity(this, 1, launch, alertFlags);

                Notification notification = new Notification.Builder(this, "alert")
                        .setSmallIcon(R.drawable.ic_stat_alert)
                        .setColor(WatchUtils.colorFor(level))
                        .setContentTitle(status.getTitle())
                        .setContentText(status.getMessage())
                        .setStyle(new Notification.BigTextStyle().bigText(status.getMessage()))
                        .setContentIntent(PendingIntent.getActivity(this, 0,
                                new Intent(this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), alertFlags))
                        .addAction(new Notification.Action.Builder(null, "Open sing-box", openSingbox).build())
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .build();
                nm.notify(ALERT_ID, notification);

                if (prefs.isEnabled("vibrate")) {
                    Vibrator v = getSystemService(Vibrator.class);
                    if (v != null) {
                        // Waveform timings in milliseconds: no delay, buzz 250, pause 120, buzz
                        // 250. A repeat index of -1 plays it once.
                        long[] pattern = {0, 250, 120, 250};
                        VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
                        v.vibrate(effect);
                    }
                }
            }
        }
        // Updated for every status, even when no alert was wanted or sent.
        lastAlertLevel = level;

        handler.removeCallbacks(recheckTask);
        long delayMs;
        // Level 1, or fast recheck switched off, uses the user's interval. For example, the
        // default 60 seconds gives 60000 ms. Any other level with fast recheck on uses RECHECK_MS,
        // which is 15000 ms.
        if (level == 1 || !prefs.isEnabled("fast_recheck")) {
            delayMs = prefs.prefs.getInt("interval_secs", 60) * 1000L;
        } else {
            delayMs = RECHECK_MS;
        }
        handler.postDelayed(recheckTask, delayMs);
    }

    public final Notification buildStatusNotification(final Status status) {
        int level = status.level;
        String schedule = prefs.describeRenewal();
        String baseMessage = status.getMessage();
        String body;
        // An empty renewal description leaves the message alone. Otherwise it is joined with a
        // middle dot, as in "message · schedule".
        if (schedule.isEmpty()) {
            body = baseMessage;
        } else {
            body = baseMessage + " \u00B7 " + schedule;
        }

        int statusFlags = PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), statusFlags);
        // Level 1 gets the ok icon and every other level the alert icon. setOnlyAlertOnce keeps
        // repeated updates from sounding each time.
        return (new Notification.Builder(this, "status"))
                .setSmallIcon(level == 1 ? R.drawable.ic_stat_ok
                        : R.drawable.ic_stat_alert)
                .setColor(WatchUtils.colorFor(level))
                .setColorized(false)
                .setContentTitle(status.getTitle())
                .setContentText(body)
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Separate ids let the alert be cancelled without touching the foreground status notification.
     */
    public static final int STATUS_ID = 1;
    private static final int ALERT_ID = 2;

    /**
     * Delay in milliseconds between rechecks while the state is not level 1 and fast recheck is
     * on.
     */
    private static final long RECHECK_MS = 15_000;
}
