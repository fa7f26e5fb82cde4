/*
 * The start: runs singbox-watch under Robolectric, the host here, as its user starts it, with an
 * exit-IP service on this machine, a VPN up and the sing-box stand-in installed. MainActivity is
 * created and resumed and starts WatchService itself; once its first check is in, this prints what
 * the screen shows and the notifications posted.
 *   mvn -q test -Dtest=Start [-Dexit=IP served] [-Dpin=IP pinned]
 */
package io.github.dalvelio.singboxwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.watch.SharedState;
import app.watch.WatchPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String exit = System.getProperty("exit", "203.0.113.7");
        Host.serveExitIp(exit);
        Host.vpn(true);
        Host.installSingBox();
        new WatchPrefs(Host.app()).prefs.edit().putString("pinned_ip", System.getProperty("pin", exit)).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        Host.waitFor(() -> SharedState.status.checkedAt != 0);

        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        System.out.println("== notifications");
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("[" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    static void print(View view) {
        if (view instanceof CompoundButton) {
            System.out.println(((TextView) view).getText() + "[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
