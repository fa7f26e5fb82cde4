/*
 * Adapter that passes each status BackgroundTask delivers to the activity's render; the return
 * value is always Uninitialized.INSTANCE.
 */
package app.watch;

import io.github.dalvelio.singboxwatch.MainActivity;

import util.result.Uninitialized;

/** Forwards each new status to the main screen. */
public final class StatusConsumer {
    public final MainActivity activity;
    public StatusConsumer(MainActivity a) { activity = a; }

    public final Object onStatus(Status status) {
        activity.render(status);
        return Uninitialized.INSTANCE;
    }
}
