/*
 * Confirm-button listener for the two text dialogs. It checks the field's sanitised text and, if
 * the check fails, shows a toast and saves nothing. Otherwise it stores the text, calls
 * triggerCheck and redraws the screen with the last known SharedState.status until the new check
 * reports.
 */
package app.watch;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import io.github.dalvelio.singboxwatch.MainActivity;

import util.result.Failure;
import util.text.StringSanitizer;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Saves the renewal date or the pinned IP typed into a dialog. */
public final class SaveInputListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final EditText field;
    public final MainActivity activity;

    public SaveInputListener(EditText field, MainActivity activity, int mode) {
        this.mode = mode;
        this.field = field;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case MODE_RENEW: {
                String value = StringSanitizer.sanitize(
                        field.getText().toString()).toString();
                // Empty text skips validation and is saved, which turns the reminder off;
                // describeRenewal then shows nothing.
                if (!value.isEmpty()) {
                    Object parsed;
                    try {
                        // LocalDate.parse accepts only the ISO form with zero-padded month and
                        // day, so a date typed without padding is refused.
                        parsed = LocalDate.parse(value);
                    } catch (Throwable e) {
                        parsed = new Failure(e);
                    }
                    if (parsed instanceof Failure) {
                        Toast.makeText(activity, "Use YYYY-MM-DD", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                activity.prefs.prefs.edit().putString("renew_deadline",
                        StringSanitizer.sanitize(value).toString()).apply();
                activity.triggerCheck();
                activity.render(SharedState.status);
                return;
            }
            default: {
                String ip = StringSanitizer.sanitize(
                        field.getText().toString()).toString();
                // An empty entry clears the pin, which makes currentStatus report state 5.
                if (!ip.isEmpty()) {
                    Pattern ipPattern = Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$");
                    Matcher matcher = ipPattern.matcher(ip);
                    boolean ok = matcher.matches() && WatchUtils.isIpv4(ip);
                    if (!ok) {
                        Toast.makeText(activity, "Not an IPv4 address", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                activity.prefs.prefs.edit().putString("pinned_ip",
                        StringSanitizer.sanitize(ip).toString()).apply();
                activity.triggerCheck();
                activity.render(SharedState.status);
                return;
            }
        }
    }

    public static final int MODE_RENEW = 0;
    public static final int MODE_PIN = 1;
}
