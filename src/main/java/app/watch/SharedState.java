/*
 * Holds the process-wide main-thread handler, the insertion-ordered set of status consumers and
 * the latest status.
 */
package app.watch;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;

public abstract class SharedState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final LinkedHashSet<StatusConsumer> listeners = new LinkedHashSet<>();
    /**
     * volatile, so a status written on one thread is seen by readers on others; it starts at level
     * 7, shown as PAUSED, with an empty pin.
     */
    public static volatile Status status = new Status(7, false, null, "", 0L);
}
// listeners are handed the current status as soon as they register
