/*
 * Wraps one private SharedPreferences file together with the fixed switch and interval lists shown
 * on screen. isEnabled looks a key up in switches to find its default, getPinnedIp never returns
 * null, and describeRenewal turns the stored deadline into countdown text.
 */
package app.watch;

import android.content.Context;
import android.content.SharedPreferences;

import util.result.Failure;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Preferences for the watcher: the pinned exit IP, the checking cadence, the
 * alert switches, and the proxy renewal date.
 */
public final class WatchPrefs {

    public final SharedPreferences prefs;

    public WatchPrefs(Context ctx) {
        // The application context is used so the preferences do not hold on to an activity; every
        // instance reads the same file.
        prefs = ctx.getApplicationContext()
                .getSharedPreferences("singbox-watch", Context.MODE_PRIVATE);
    }

    /**
     * The fixed, ordered screen content. Order is the order shown.
     */
    public static final List<PrefSwitch> switches = WatchUtils.asList(
            new PrefSwitch("watching", true, "Watch the tunnel",
                    "Runs in the background with a status notification"),
            new PrefSwitch("alert_vpn_down", true, "Alert when sing-box's VPN drops",
                    "Instant: Android reports the VPN going away, no probe needed"),
            new PrefSwitch("alert_leak", true, "Alert on a wrong exit IP",
                    "Traffic leaves from an IP other than your pinned one"),
            new PrefSwitch("alert_offline", false, "Alert when the check gets no answer",
                    "Often just a busy proxy or no signal, so off by default"),
            new PrefSwitch("vibrate", true, "Vibrate on alerts", ""),
            new PrefSwitch("fast_recheck", true, "Re-check every 15 s while not OK",
                    "Shows recovery quickly; uses a little more data"),
            new PrefSwitch("start_on_boot", true, "Start after the phone reboots", "")
    );

    /**
     * The fixed set of probe cadences offered on screen, in seconds.
     */
    public static final List<Integer> intervals =
            WatchUtils.asList(30, 60, 120, 300);

    /** True if the named switch is on, falling back to its declared default. */
    public final boolean isEnabled(String key) {
        PrefSwitch found = null;
        for (PrefSwitch s : switches) {
            if (s.key.equals(key)) {
                found = s;
                break;
            }
        }
        // A key not in switches falls back to false, and a stored value always wins over the
        // default.
        boolean def = found != null ? found.defaultValue : false;
        return prefs.getBoolean(key, def);
    }

    public final String getPinnedIp() {
        String value = prefs.getString("pinned_ip", "");
        // Guarantees a non-null string, so callers can test isEmpty directly.
        return value != null ? value : "";
    }

    /**
     * Human text for the proxy renewal countdown.
     */
    public final String describeRenewal() {
        Object parsed;
        try {
            String raw = prefs.getString("renew_deadline", "");
            // An empty or malformed stored value makes parse throw; the exception is caught and
            // turned into a Failure, so the method returns an empty string.
            parsed = LocalDate.parse(raw != null ? raw : "");
        } catch (Throwable e) {
            parsed = new Failure(e);
        }
        LocalDate date = (LocalDate) (parsed instanceof Failure ? null : parsed);
        if (date == null) return "";
        LocalDate now = LocalDate.now();
        // Counts the days from today to the deadline: 10 gives "renew in 10d" and 3 gives "RENEW
        // NOW (3d left)". 0, when the deadline is today, still counts as RENEW NOW, and -1 or less
        // reports expiry.
        long days = ChronoUnit.DAYS.between(now, date);
        if (days < 0) return "IP EXPIRED — renew your proxy";
        if (days <= 5) return "RENEW NOW (" + days + "d left)";
        return "renew in " + days + "d";
    }
}
