/*
 * Runnable that does one of two jobs chosen by id. KIND_FETCH_IP probes the exit IP on the calling
 * thread and posts the answer to the activity's UI thread. Any other id publishes a Status to
 * SharedState and to every registered StatusConsumer. The type of data must match the id, a
 * MainActivity or a Status, or the cast fails.
 */
package app.watch;

import io.github.dalvelio.singboxwatch.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import util.maps.EmptyList;

/**
 * Work handed to threads / the UI thread. Network first, then touch the view.
 */
public final class BackgroundTask implements Runnable {

    public final int id;
    public final Object data;

    public BackgroundTask(int id, Object data) {
        this.id = id; this.data = data;
    }

    @Override
    public final void run() {
        switch (id) {
            case KIND_FETCH_IP: {
                // Foreground manual pin. This can take seconds, so it never runs
                // on the UI thread.
                MainActivity activity = (MainActivity) data;
                final String seen = WatchUtils.fetchExitIp();
                activity.runOnUiThread(new ResultRunnable(seen, activity, ResultRunnable.MODE_PIN_RESULT));
                return;
            }
            default: {
                Status status = (Status) data;
                // The status is stored before the listeners run, so a listener that reads
                // SharedState.status sees the new value.
                SharedState.status = status;
                // Notify a snapshot of the listeners.
                Collection listeners = SharedState.listeners;
                // Listeners are copied first so one that registers or unregisters during onStatus
                // does not disturb this loop; with a single listener a singleton list avoids the
                // copy.
                Iterable snapshot = EmptyList.INSTANCE;
                int size = listeners.size();
                if (size != 0) {
                    if (size != 1) {
                        snapshot = new ArrayList(listeners);
                    } else {
                        snapshot = Collections.singletonList(listeners instanceof List
                                ? ((List) listeners).get(0)
                                : listeners.iterator().next());
                    }
                }
                for (StatusConsumer consumer : (Iterable<StatusConsumer>) snapshot) {
                    consumer.onStatus(status);
                }
                return;
            }
        }
    }

    public static final int KIND_FETCH_IP = 0;
    public static final int KIND_STATUS = 1;
}
