package io.github.dalvelio.singboxwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Vibrator;

import app.watch.SharedState;
import app.watch.Status;
import app.watch.WatchPrefs;
import app.watch.WatchUtils;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import util.result.UnmatchedStateException;

/** The watch cycle, network changes, boot and stop, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
    HttpServer server;
    SharedPreferences prefs;
    NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.serveExitIp("203.0.113.7");
        // The VPN is up by default here, so a check reaches the probe unless a test takes the VPN
        // down.
        Host.vpn(true);
        prefs = new WatchPrefs(Host.app()).prefs;
        nm = Host.app().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        // A check still running would report into the next test.
        if (Host.service != null) Host.waitFor(() -> !Host.service.get().checking.get());
        server.stop(0);
    }

    /** Asks for a check the way the app does and waits for its result. */
    WatchService check(String pin) throws Exception {
        // The pin is stored before the start, so the check compares against it.
        prefs.edit().putString("pinned_ip", pin).apply();
        Status before = SharedState.status;
        WatchUtils.startWatchService(Host.app(), "check");
        WatchService service = Host.runServices();
        // Comparing identity with the earlier status matters: after an earlier check, checkedAt is
        // already nonzero, so only a new Status object shows that this check has finished.
        Host.waitFor(() -> SharedState.status != before && SharedState.status.checkedAt != 0);
        return service;
    }

    Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs the callbacks that fall due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void watchCycleReportsALeakAlertsVibratesAndRechecksFast() throws Exception {
        // A deadline 10 days away makes the status text end with the countdown "renew in 10d".
        prefs.edit().putString("renew_deadline", LocalDate.now().plusDays(10).toString()).apply();
        WatchService service = check("198.51.100.4");

        assertEquals(2, SharedState.status.level);
        Notification status = posted(1);
        assertEquals(R.drawable.ic_stat_alert, status.getSmallIcon().getResId());
        assertEquals(WatchUtils.colorFor(2), status.color);
        assertTrue(status.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" · renew in 10d"));
        assertEquals("LEAKING — wrong exit IP", posted(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(Host.app().getSystemService(Vibrator.class)).isVibrating());

        // After a leak the recheck comes 15 s later: it is still pending at 14.9 s and has run by
        // 15.1 s.
        idleFor(14_900);
        assertTrue(service.handler.hasCallbacks(service.recheckTask));
        idleFor(200);
        assertFalse(service.handler.hasCallbacks(service.recheckTask));
    }

    @Test
    public void anOkCheckShowsTheOkIconRaisesNoAlertAndWaitsTheInterval() throws Exception {
        // A 30 s interval: the recheck is still pending at 29.9 s, and an OK result posts no
        // alert.
        prefs.edit().putInt("interval_secs", 30).apply();
        WatchService service = check("203.0.113.7");

        assertEquals(1, SharedState.status.level);
        assertEquals(R.drawable.ic_stat_ok, posted(1).getSmallIcon().getResId());
        assertNull(posted(2));
        idleFor(29_900);
        assertTrue(service.handler.hasCallbacks(service.recheckTask));
    }

    @Test
    public void anAlertComesOnlyOnAChangeOfLevelAndOnlyWhenItsSwitchIsOn() throws Exception {
        check("198.51.100.4");
        // Cancelling the alert first means any alert posted by the second check would show; the
        // same level again posts none.
        nm.cancel(2);
        check("198.51.100.4");
        assertNull("same level again", posted(2));

        // The reset returns the level to 7, so the next leak is a change of level; with alert_leak
        // off, no alert is posted even so.
        Host.reset();
        prefs.edit().putBoolean("alert_leak", false).putBoolean("vibrate", false).apply();
        check("198.51.100.9");
        assertEquals(2, SharedState.status.level);
        assertNull("alert_leak off", posted(2));
    }

    @Test
    public void theLevelFollowsTheVpnThePinAndTheAnswer() throws Exception {
        prefs.edit().putString("pinned_ip", "203.0.113.7").apply();
        assertEquals(1, WatchUtils.currentStatus(Host.app()).level);
        prefs.edit().putString("pinned_ip", "").apply();
        assertEquals(5, WatchUtils.currentStatus(Host.app()).level);
        Host.vpn(false);
        // The VPN is checked before the pin: with no pin and no VPN, the level is 3, not 5.
        assertEquals(3, WatchUtils.currentStatus(Host.app()).level);
        Host.vpn(true);
        prefs.edit().putString("pinned_ip", "203.0.113.7").apply();
        server.stop(0);
        // The new server's port replaces the probe URL, and its body is not a valid IPv4 address,
        // so the answer is treated as missing: level 4 with a null exitIp.
        server = Host.serveExitIp("203.0.113.300");
        Status noAnswer = WatchUtils.currentStatus(Host.app());
        assertEquals(4, noAnswer.level);
        assertNull(noAnswer.exitIp);
    }

    @Test
    public void isIpv4TakesOnlyFourDottedNumbersUpTo255() {
        assertTrue(WatchUtils.isIpv4("0.0.0.0"));
        assertTrue(WatchUtils.isIpv4("255.255.255.255"));
        assertFalse(WatchUtils.isIpv4("256.1.1.1"));
        assertFalse(WatchUtils.isIpv4("1.2.3"));
        assertFalse(WatchUtils.isIpv4("1.2.3."));
        assertFalse(WatchUtils.isIpv4("1..2.3"));
        assertFalse(WatchUtils.isIpv4("1.2.3.4.5"));
        assertFalse(WatchUtils.isIpv4("1.2.3.a"));
        assertFalse(WatchUtils.isIpv4("1234.1.1.1"));
    }

    @Test
    public void aLevelThatNoCaseTakesThrows() {
        // Levels 0 and 8 fall outside 1 to 7, so AlertKind.ordinal gives -1 and the switches
        // throw.
        assertThrows(UnmatchedStateException.class, () -> new Status(0, false, null, "", 0L).getTitle());
        assertThrows(UnmatchedStateException.class, () -> WatchUtils.colorFor(8));
    }

    @Test
    public void aNetworkChangeWithoutVpnReportsVpnDownAndChecksShortlyAfter() throws Exception {
        WatchService service = check("203.0.113.7");
        Host.vpn(false);
        ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The test calls the registered network callbacks directly, with capabilities that have no
        // VPN transport.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        Host.waitFor(() -> SharedState.status.level == 3);

        assertEquals(3, SharedState.status.level);
        assertEquals("sing-box VPN is down", posted(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A periodic check is queued after the change and runs within 1.6 s.
        assertTrue(service.handler.hasCallbacks(service.periodicTask));
        idleFor(1_600);
        assertFalse(service.handler.hasCallbacks(service.periodicTask));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenStartOnBootIsOn() {
        // start_on_boot is on by default, so the boot broadcast starts WatchService.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(WatchService.class.getName(), started.getComponent().getClassName());

        prefs.edit().putBoolean("start_on_boot", false).apply();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With start_on_boot off, boot starts nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void stoppingTheServicePostsPausedToTheScreen() throws Exception {
        check("203.0.113.7");
        WatchUtils.stopWatchService(Host.app());
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping posts the paused level 7 to the shared status, and runServices returns null
        // because it destroyed the service.
        assertEquals(7, SharedState.status.level);
        assertNull(Host.runServices());
    }
}
