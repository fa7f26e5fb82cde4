/*
 * Dialog click listener whose value holds either the list of offered intervals or the IP string to
 * pin, chosen by mode; both paths save a preference and then call triggerCheck.
 */
package app.watch;

import android.content.DialogInterface;

import io.github.dalvelio.singboxwatch.MainActivity;

import util.text.StringSanitizer;

import java.util.List;

/** Dialog choice: saves the picked check interval, or pins the offered exit IP. */
public final class ChoicePrefAction implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final Object value;

    public ChoicePrefAction(MainActivity activity, Object value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (mode) {
            case MODE_INTERVAL: {
                List<?> allowed = (List<?>) value;
                // which is the row index from the single-choice list, so allowed must be the same
                // list the rows were built from; with the list 30, 60, 120, 300, row 2 stores 120.
                int secs = ((Number) allowed.get(which)).intValue();
                activity.prefs.prefs.edit().putInt("interval_secs", secs).apply();
                activity.intervalBtn.setText("Check every " + MainActivity.formatInterval(secs));
                activity.triggerCheck();
                // A single-choice list without buttons stays open after a tap, so it is closed
                // here.
                d.dismiss();
                return;
            }
            default:
                activity.prefs.prefs.edit().putString("pinned_ip",
                        StringSanitizer.sanitize((String) value).toString())
                        .apply();
                activity.triggerCheck();
                return;
        }
    }

    public static final int MODE_INTERVAL = 0;
    public static final int MODE_PIN = 1;
}
