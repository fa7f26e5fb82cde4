/*
 * Reacts to a change in VPN state. When the VPN is gone it publishes a VPN_DOWN status at once,
 * and in every case it reschedules the service's periodic check to run 1.5 seconds later.
 */
package app.watch;

import io.github.dalvelio.singboxwatch.WatchService;

import intrinsics.Intrinsics;

public final class RecheckTask implements Runnable {
    public final boolean vpnUp;
    public final WatchService service;

    public RecheckTask(boolean vpnUp, WatchService watchService) {
        this.vpnUp = vpnUp;
        this.service = watchService;
    }

    public final void run() {
        boolean vpnUp = this.vpnUp;
        WatchService watchService = this.service;
        Status status = SharedState.status;
        // the VPN went away: report it right away, keeping the last exit ip seen
        if (!vpnUp) {
            int level = status.level;
            // Level 3 prints as VPN_DOWN in Status.toString; when the shared status already has
            // it, no new status is applied, so repeated callbacks do not re-publish it.
            if (level != 3) {
                String exitIp = status.exitIp;
                WatchPrefs watchPrefs = watchService.prefs;
                if (watchPrefs != null) {
                    watchService.applyStatus(new Status(3, false, exitIp, watchPrefs.getPinnedIp(), System.currentTimeMillis()));
                } else {
                    Intrinsics.throwUninitialized("prefs");
                    // throw null raises a NullPointerException, so a missing prefs object ends the
                    // task before the check is rescheduled.
                    throw null;
                }
            }
        }
        // check again shortly after the change
        watchService.handler.removeCallbacks(watchService.periodicTask);
        watchService.handler.postDelayed(watchService.periodicTask, 1500);
    }
}
