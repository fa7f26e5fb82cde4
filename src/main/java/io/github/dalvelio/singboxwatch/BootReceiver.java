/*
 * On every broadcast it reads the stored "watching" and "start_on_boot" flags through WatchPrefs.
 * When they allow it, WatchUtils starts the watch service with a null command. Only the
 * boot-completed action consults "start_on_boot"; any other action starts the service whenever
 * "watching" is on.
 */
package io.github.dalvelio.singboxwatch;

import app.watch.WatchPrefs;
import app.watch.WatchUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import intrinsics.Intrinsics;

/** Starts the watcher again when watching is on; after boot only if "start_on_boot" is set. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(
        Context ctx,
        Intent intent
    ) {
        WatchPrefs prefs = new WatchPrefs(ctx);
        // Equality here accepts null, so an intent with no action never counts as boot.
        boolean isBoot = Intrinsics.areEqual(
            intent.getAction(),
            Intent.ACTION_BOOT_COMPLETED
        );
        boolean isWatching = prefs.isEnabled("watching");
        boolean shouldStart;
        if (isWatching) {
            if (isBoot) {
                if (prefs.isEnabled("start_on_boot")) {
                    shouldStart = true;
                } else {
                    shouldStart = false;
                }
            } else {
                shouldStart = true;
            }
        } else {
            shouldStart = false;
        }
        if (shouldStart) {
            // A null command is passed here, while the activity passes "check".
            WatchUtils.startWatchService(
                ctx,
                null
            );
        }
    }
}
