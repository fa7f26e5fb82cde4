/*
 * Adds a status consumer to the shared listener set or removes it, chosen by mode. On adding, it
 * delivers the current shared status at once, so the consumer does not wait for the next check.
 */
package app.watch;

public final class StatusListenerTask implements Runnable {
    public final int mode;
    public final StatusConsumer consumer;

    public StatusListenerTask(StatusConsumer statusConsumer, int mode) {
        this.mode = mode;
        this.consumer = statusConsumer;
    }

    // mode 0 registers the consumer and hands it the current status, any other mode unregisters it
    public final void run() {
        switch (this.mode) {
            case 0:
                StatusConsumer statusConsumer = this.consumer;
                // The set stores each consumer once, yet a repeat registration still triggers the
                // immediate onStatus call below.
                SharedState.listeners.add(statusConsumer);
                statusConsumer.onStatus(SharedState.status);
                return;
            default:
                SharedState.listeners.remove(this.consumer);
                return;
        }
    }
}
