/*
 * Dialog button listener that opens the tunnel app through the activity whatever button index it
 * gets; the no-VPN prompt in SettingsAction uses it.
 */
package app.watch;

import android.content.DialogInterface;

import io.github.dalvelio.singboxwatch.MainActivity;

public final class OpenSingboxAction implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public OpenSingboxAction(MainActivity a) { this.activity = a; }

    @Override
    public final void onClick(DialogInterface d, int w) {
        activity.openSingBox();
    }
}
