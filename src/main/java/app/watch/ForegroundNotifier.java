/*
 * Promotes the watch service to a foreground service that shows the given notification, declared
 * as special use.
 */
package app.watch;

import android.app.Notification;

import io.github.dalvelio.singboxwatch.WatchService;

public abstract class ForegroundNotifier {
    public static void startForeground(WatchService watchService, Notification notification) {
        // 1073741824 = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        watchService.startForeground(1, notification, 1073741824);
    }
}
