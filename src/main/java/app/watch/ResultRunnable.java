/*
 * UI-thread runnable whose two Object fields change meaning with mode. For MODE_PIN_RESULT, first
 * is the fetched IP or null and second is the activity. For any other mode, first is the
 * WatchService and second is the Status passed to its applyStatus. BackgroundTask posts the pin
 * result here after its probe.
 */
package app.watch;

import android.app.AlertDialog;
import android.widget.Toast;

import io.github.dalvelio.singboxwatch.MainActivity;
import io.github.dalvelio.singboxwatch.WatchService;

/** UI-thread follow-ups: offer to pin a fetched IP, or hand a status to the service. */
public final class ResultRunnable implements Runnable {

    public final int mode;

    public final Object first;
    public final Object second;

    public ResultRunnable(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case MODE_PIN_RESULT: {
                String seen = (String) first;
                MainActivity activity = (MainActivity) second;
                // null means every probe endpoint failed, so there is nothing to offer for
                // pinning.
                if (seen == null) {
                    Toast.makeText(activity, "No answer from the exit-IP services",
                            Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Pin " + seen + "?")
                            .setMessage("Every check will compare the phone's exit IP against " + seen + ".")
                            .setPositiveButton("Pin", new ChoicePrefAction(activity, seen,
                                    ChoicePrefAction.MODE_PIN))
                            .setNegativeButton("Cancel", null)
                            .show();
                }
                return;
            }
            default: {
                WatchService service = (WatchService) first;
                Status status = (Status) second;
                service.applyStatus(status);
                return;
            }
        }
    }

    public static final int MODE_PIN_RESULT = 0;
    public static final int MODE_STATUS_UI = 1;
}
