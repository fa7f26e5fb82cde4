/*
 * Listener that saves a switch's new value under its key before acting on it, so later reads
 * through isEnabled already see the change.
 */
package app.watch;

import android.widget.CompoundButton;

import io.github.dalvelio.singboxwatch.MainActivity;

/** Stores a switch's new state and starts, stops or re-checks the watcher. */
public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    public final PrefSwitch pref;

    public SwitchChangeListener(MainActivity activity, PrefSwitch pref) {
        this.activity = activity;
        this.pref = pref;
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean on) {
        String key = pref.key;
        activity.prefs.prefs.edit().putBoolean(key, on).apply();
        // The watching switch starts the service with the check action or stops it; any other
        // switch only triggers a fresh check, and only while watching is on.
        if (key.equals("watching")) {
            if (on) {
                WatchUtils.startWatchService(activity, "check");
            } else {
                WatchUtils.stopWatchService(activity);
            }
        } else if (activity.prefs.isEnabled("watching")) {
            activity.triggerCheck();
        }
    }
}
