/*
 * Maps a Status level to the indexes the switches use. ordinal gives 0 to 6 for the levels 1 to 7
 * (OK, LEAK, VPN_DOWN, OFFLINE, NO_PIN, CHECKING, PAUSED) and -1 for any other level, which the
 * callers' switches then throw on. of gives the alert kind: 1 leak, 2 VPN down, 3 offline, and 0
 * for a level that raises no alert.
 */
package app.watch;

public abstract class AlertKind {
    public static int ordinal(int level) {
        return level >= 1 && level <= 7 ? level - 1 : -1;
    }

    public static int of(int level) {
        return level >= 2 && level <= 4 ? level - 1 : 0;
    }
}
