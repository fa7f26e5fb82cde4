/*
 * Runnable that either starts a tunnel check on the service or performs one, chosen by mode. The
 * performing branch computes the status with WatchUtils.currentStatus, clears the service's
 * checking flag and hands the result back to the main thread in a ResultRunnable.
 */
package app.watch;

import io.github.dalvelio.singboxwatch.WatchService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WatchTask implements Runnable {
    public final int mode;
    public final WatchService service;

    public WatchTask(WatchService watchService, int mode) {
        this.mode = mode;
        this.service = watchService;
    }

    // modes 0 and 1 start a check; any other mode runs the check here and posts the result to the main handler
    public final void run() {
        int mode = this.mode;
        WatchService watchService = this.service;
        switch (mode) {
            case 0: {
                watchService.startCheck();
                return;
            }
            case 1: {
                watchService.startCheck();
                return;
            }
            default: {
                AtomicBoolean checking = watchService.checking;
                Status status;
                try {
                    status = WatchUtils.currentStatus(watchService);
                } finally {
                    // Cleared in finally so a throwing check cannot leave checking set; in that
                    // case the exception propagates and nothing is posted.
                    checking.set(false);
                }
                watchService.handler.post(new ResultRunnable(watchService, status, ResultRunnable.MODE_STATUS_UI));
                return;
            }
        }
    }
}
