package io.github.dalvelio.singboxwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.watch.PrefSwitch;
import app.watch.SharedState;
import app.watch.WatchPrefs;
import app.watch.WatchUtils;

import com.sun.net.httpserver.HttpServer;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen as a user taps through it, and the rules behind it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer server;
    SharedPreferences prefs;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The reset must come first: it clears the listeners and puts the status back to level 7,
        // which is the level the screen's "Not watching" title is tested against.
        Host.reset();
        server = Host.serveExitIp("203.0.113.7");
        // This is the same preference store the activity reads, so edits made here are what the
        // screen and the service see.
        prefs = new WatchPrefs(Host.app()).prefs;
    }

    @After
    public void tearDown() throws Exception {
        // A check still running when the server stops would fail and report into the next test, so
        // wait for the service's checking flag to clear.
        if (Host.service != null) Host.waitFor(() -> !Host.service.get().checking.get());
        server.stop(0);
    }

    void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the screen can already request a service start; clearing those here means later
        // assertions see only the starts that a tap causes.
        shadowOf(Host.app()).clearStartedServices();
    }

    /**
     * Searches depth first and returns the first TextView whose text matches exactly, or null;
     * buttons and switches match too because they extend TextView. When nothing matches, tap fails
     * with a NullPointerException.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void tap(String text) {
        // Idling after the click runs whatever the click handler posted to the main thread before
        // the test asserts.
        find(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings row of a switch: label, inside the text column, inside the row. */
    View row(String label) {
        return (View) find(activity.getWindow().getDecorView(), label).getParent().getParent();
    }

    String value(String key) {
        // The keys are row names such as "pinned", "renew", "vpn" and "exit".
        return ((TextView) activity.valueViews.get(key)).getText().toString();
    }

    AlertDialog dialog() {
        // Returns the newest dialog shown, so after several taps this is the one opened last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text into the open input dialog and presses Save. */
    void enter(String button, String text) {
        tap(button);
        // Relies on the input dialog's view being a ViewGroup whose first child is the text field.
        EditText edit = (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
        edit.setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScreenShowsTheStatusCardAndRowsAndRefreshesOnANewStatus() throws Exception {
        Host.vpn(true);
        open();
        assertEquals("Not watching", activity.title.getText().toString());
        assertEquals("Turn on \"Watch the tunnel\" below", activity.detail.getText().toString());
        // The dot's colour must match the colour WatchUtils gives level 7.
        assertEquals(WatchUtils.colorFor(7), ((GradientDrawable) activity.dot.getBackground()).getColor().getDefaultColor());
        // With empty preferences both rows show their placeholder text.
        assertEquals("(not pinned)", value("pinned"));
        assertEquals("(no date set)", value("renew"));
        assertNotNull(find(activity.getWindow().getDecorView(), "Watch the tunnel"));

        tap("Check now");
        Host.runServices();
        // A nonzero checkedAt means a check has completed and its status has been posted.
        Host.waitFor(() -> SharedState.status.checkedAt != 0);
        // The VPN is up but nothing is pinned, so the screen asks for a pin and does not report
        // the VPN as down.
        assertEquals("Pin your exit IP", activity.title.getText().toString());
        assertEquals("active", value("vpn"));
        assertEquals("203.0.113.7", value("exit"));
    }

    @Test
    public void checkNowAsksTheServiceOrAsksToTurnWatchingOn() {
        open();
        tap("Check now");
        // Watching is on by default, so the tap asks the service for a check.
        assertEquals("check", shadowOf(Host.app()).getNextStartedService().getAction());

        prefs.edit().putBoolean("watching", false).apply();
        tap("Check now");
        // When watching is off, no service is started at all; the user gets only the toast.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals("Turn on \"Watch the tunnel\" first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openSingBoxLaunchesItOrSaysItIsMissing() {
        open();
        tap("Open sing-box");
        assertEquals("sing-box app (io.nekohasekai.sfa) not found", ShadowToast.getTextOfLatestToast());

        Host.installSingBox();
        tap("Open sing-box");
        // Once a launcher activity exists for that package, the tap starts it.
        assertEquals("io.nekohasekai.sfa", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theIntervalDialogSavesTheChoiceAndRelabelsTheRow() {
        open();
        tap("Check every 1 min");
        // Item 2 saves 120 seconds, and the button label shows that as 2 minutes.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(120, prefs.getInt("interval_secs", 0));
        assertEquals("Check every 2 min", activity.intervalBtn.getText().toString());
    }

    @Test
    public void pinCurrentIpExplainsWithoutVpnAndPinsTheProbedIpWithOne() throws Exception {
        open();
        tap("Pin current IP (sing-box on)");
        // Without a VPN, the tap explains the problem in a dialog and does not probe.
        assertEquals("sing-box is not on", shadowOf(dialog()).getTitle().toString());

        Host.vpn(true);
        tap("Pin current IP (sing-box on)");
        assertEquals("Checking exit IP…", ShadowToast.getTextOfLatestToast());
        // The probe does not finish within the tap, so poll until the confirm dialog titled with
        // the probed IP appears.
        Host.waitFor(() -> "Pin 203.0.113.7?".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("203.0.113.7", prefs.getString("pinned_ip", ""));
    }

    @Test
    public void editPinnedIpRefusesANonIpv4SavesOneAndClearsOnEmpty() {
        open();
        enter("Edit pinned IP", "my.proxy.example");
        // A hostname is refused with a toast, and the pin stays empty.
        assertEquals("Not an IPv4 address", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("pinned_ip", ""));

        // The spaces around the address are trimmed before it is validated and saved.
        enter("Edit pinned IP", " 198.51.100.4 ");
        assertEquals("198.51.100.4", prefs.getString("pinned_ip", ""));
        assertEquals("198.51.100.4", value("pinned"));

        // Saving an empty entry clears the pin.
        enter("Edit pinned IP", "");
        assertEquals("(not pinned)", value("pinned"));
    }

    @Test
    public void renewalDateRefusesABadDateAndShowsTheCountdown() {
        open();
        // A month and day without leading zeros do not match YYYY-MM-DD, so nothing is saved.
        enter("Renewal date", "2027-2-3");
        assertEquals("Use YYYY-MM-DD", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("renew_deadline", ""));

        enter("Renewal date", LocalDate.now().plusDays(10).toString());
        assertEquals("renew in 10d", value("renew"));
    }

    @Test
    public void theCountdownWording() {
        WatchPrefs watchPrefs = new WatchPrefs(Host.app());
        // Covers the thresholds: 6 days left is plain; 5 down to 0 days is urgent; a past date is
        // expired; an impossible date or an empty one gives the empty string.
        String[][] cases = {
            {LocalDate.now().plusDays(6).toString(), "renew in 6d"},
            {LocalDate.now().plusDays(5).toString(), "RENEW NOW (5d left)"},
            {LocalDate.now().toString(), "RENEW NOW (0d left)"},
            {LocalDate.now().minusDays(1).toString(), "IP EXPIRED — renew your proxy"},
            {"2027-02-30", ""},
            {"", ""},
        };
        for (String[] c : cases) {
            prefs.edit().putString("renew_deadline", c[0]).apply();
            // The stored date is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], watchPrefs.describeRenewal());
        }
    }

    @Test
    public void eachSwitchSavesItsPreferenceAndWatchingStartsAndStopsTheService() {
        open();
        for (PrefSwitch pref : WatchPrefs.switches) {
            if (pref.key.equals("watching")) continue;
            // Clicking the whole row, not only the switch, must flip the saved value to the
            // opposite of its default.
            row(pref.label).performClick();
            assertEquals(pref.key, !pref.defaultValue, prefs.getBoolean(pref.key, pref.defaultValue));
        }

        // Child 1 of the row is the Switch; child 0 is the text column.
        Switch watching = (Switch) ((ViewGroup) row("Watch the tunnel")).getChildAt(1);
        watching.performClick();
        assertFalse(prefs.getBoolean("watching", true));
        // Turning watching off saves false and asks for the service to stop; the title changes
        // only after the looper idles.
        assertNotNull(shadowOf(Host.app()).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not watching", activity.title.getText().toString());

        watching.performClick();
        // Turning it back on asks the service for a check.
        assertEquals("check", shadowOf(Host.app()).getNextStartedService().getAction());
    }

    @Test
    public void vpnSettingsOpensAndroidsVpnSettings() {
        open();
        tap("Open Android VPN settings");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_VPN_SETTINGS, started.getAction());
    }
}
