/*
 * Dispatches the main screen's controls by the id given at construction. Ids 0 to 6 run a side
 * effect on the activity and return Uninitialized.INSTANCE, while ACT_TEXT_COLOR and any other id
 * return a colour int. The dialog actions only build and show the dialog here; ChoicePrefAction or
 * SaveInputListener does the saving once the user confirms. Pinning the current IP hands the slow
 * probe to a BackgroundTask on a new thread, and its result comes back through ResultRunnable on
 * the UI thread.
 */
package app.watch;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import io.github.dalvelio.singboxwatch.MainActivity;
import io.github.dalvelio.singboxwatch.R;

import util.result.Uninitialized;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions behind the main screen's controls, picked by id; the last ids give
 * text colours.
 */
public final class SettingsAction {
    public final int id;
    public final MainActivity activity;

    public SettingsAction(MainActivity a, int id) {
        this.id = id;
        activity = a;
    }

    /**
     * The return type is Object so one call serves both effect ids and colour ids; callers that
     * need a colour cast the result.
     */
    public final Object perform() {
        switch (id) {
            case ACT_CHECK_NOW:
                activity.triggerCheck();
                return Uninitialized.INSTANCE;

            case ACT_OPEN_SINGBOX:
                activity.openSingBox();
                return Uninitialized.INSTANCE;

            case ACT_INTERVAL: {
                List<Integer> allowed = WatchPrefs.intervals;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Check exit IP every");
                ArrayList<String> labels = new ArrayList<>(allowed.size());
                for (Integer secs : allowed) {
                    labels.add(MainActivity.formatInterval(secs.intValue()));
                }
                // The checked row is the stored interval's position in the list, with 60 used when
                // nothing is stored. A stored value not in the list gives -1, so no row is
                // checked. ChoicePrefAction gets the same list, so a picked row index maps back to
                // seconds.
                builder.setSingleChoiceItems(labels.toArray(new String[0]),
                                allowed.indexOf(activity.prefs.prefs.getInt("interval_secs", 60)),
                                new ChoicePrefAction(activity, allowed, ChoicePrefAction.MODE_INTERVAL))
                        .show();
                return Uninitialized.INSTANCE;
            }

            case ACT_PIN_CURRENT: {
                ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                // Pinning only makes sense through the tunnel, so without a VPN transport the user
                // is sent to turn it on instead of being offered a probe.
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("sing-box is not on")
                            .setMessage("Turn sing-box on first: the pinned IP must be the tunnel's exit IP, not your mobile/Wi-Fi IP.")
                            .setPositiveButton("Open sing-box", new OpenSingboxAction(activity))
                            .setNegativeButton("Cancel", null)
                            .show();
                } else {
                    Toast.makeText(activity, "Checking exit IP…", Toast.LENGTH_SHORT).show();
                    // fetchExitIp blocks for seconds and network calls are not allowed on the main
                    // thread, hence a fresh thread. The activity goes along so the result can be
                    // posted back to it.
                    new Thread(new BackgroundTask(BackgroundTask.KIND_FETCH_IP,
                            activity)).start();
                }
                return Uninitialized.INSTANCE;
            }

            case ACT_PIN_EDIT: {
                final EditText edit = new EditText(activity);
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                edit.setHint("e.g. 203.0.113.24");
                // The field is pre-filled with the current pin; saving it empty clears the pin.
                edit.setText(activity.prefs.getPinnedIp());
                new AlertDialog.Builder(activity)
                        .setTitle("Pinned exit IP")
                        .setView(activity.wrapInput(edit))
                        .setPositiveButton("Save", new SaveInputListener(edit, activity, SaveInputListener.MODE_PIN))
                        .setNegativeButton("Cancel", null).show();
                return Uninitialized.INSTANCE;
            }

            case ACT_RENEW_EDIT: {
                final EditText edit = new EditText(activity);
                edit.setInputType(InputType.TYPE_CLASS_DATETIME);
                edit.setHint("YYYY-MM-DD (empty = off)");
                // The stored text is shown as it is, and saving an empty field switches the
                // reminder off.
                String cur = activity.prefs.prefs.getString("renew_deadline", "");
                edit.setText(cur != null ? cur : "");
                new AlertDialog.Builder(activity)
                        .setTitle("Proxy renewal date")
                        .setView(activity.wrapInput(edit))
                        .setPositiveButton("Save", new SaveInputListener(edit, activity, SaveInputListener.MODE_RENEW))
                        .setNegativeButton("Cancel", null).show();
                return Uninitialized.INSTANCE;
            }

            case ACT_VPN_SETTINGS:
                try {
                    // startActivity throws when no activity handles the settings intent; that case
                    // is swallowed and nothing opens.
                    activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                } catch (Throwable e) {
                    // No screen to open; ignore.
                }
                return Uninitialized.INSTANCE;

            case ACT_TEXT_COLOR:
                return activity.getColor(R.color.text);

            default:
                // Every id not matched above falls through to the muted colour, not only one
                // constant.
                return activity.getColor(R.color.muted);
        }
    }

    public static final int ACT_CHECK_NOW = 0;
    public static final int ACT_OPEN_SINGBOX = 1;
    public static final int ACT_INTERVAL = 2;
    public static final int ACT_PIN_CURRENT = 3;
    public static final int ACT_PIN_EDIT = 4;
    public static final int ACT_RENEW_EDIT = 5;
    public static final int ACT_VPN_SETTINGS = 6;
    public static final int ACT_TEXT_COLOR = 7;
}
