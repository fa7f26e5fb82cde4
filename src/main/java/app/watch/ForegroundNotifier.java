/*
 * Promotes the watch service to a foreground service that shows the given notification, declared
 * as special use.
 */
package app.watch;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import io.github.dalvelio.singboxwatch.WatchService;

public abstract class ForegroundNotifier {
    public static void startForeground(WatchService watchService, Notification notification) {
        watchService.startForeground(WatchService.STATUS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
