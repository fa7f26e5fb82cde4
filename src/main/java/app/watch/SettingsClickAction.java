/*
 * Click listener that, for CLICK_ACTION, calls perform on the SettingsAction held in target and
 * otherwise toggles the Switch in target. Any id other than 0 takes the toggle path, so the target
 * must be of the type its id expects.
 */
package app.watch;

import android.view.View;
import android.widget.Switch;

/** Click handler: runs a {@link SettingsAction} or toggles a switch. */
public final class SettingsClickAction implements View.OnClickListener {

    public final int id;
    public final Object target;

    public SettingsClickAction(int id, Object target) {
        this.id = id; this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (id) {
            case CLICK_ACTION:
                ((SettingsAction) target).perform();
                return;
            default:
                ((Switch) target).toggle();
                return;
        }
    }

    public static final int CLICK_ACTION = 0;
    public static final int CLICK_TOGGLE = 1;
}
