/*
 * Builds the whole screen in code in onCreate and keeps the status dot, title, detail and a map of
 * per-row value views, so render can refill them from a Status. onStart posts a StatusListenerTask
 * with mode 0 and the refresher on the shared main handler, then starts the watch service with
 * "check" or stops it, depending on the "watching" preference. onStop posts a task with mode 1.
 * Buttons and the Settings rows hand clicks to SettingsClickAction objects; buttons wrap a SettingsAction
 * built with this activity and a distinct integer.
 */
package io.github.dalvelio.singboxwatch;

import app.watch.SettingsClickAction;
import app.watch.SettingsAction;
import app.watch.SharedState;
import app.watch.Status;
import app.watch.StatusConsumer;
import app.watch.StatusListenerTask;
import app.watch.SwitchChangeListener;
import app.watch.PrefSwitch;
import app.watch.WatchPrefs;
import app.watch.WatchUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import util.maps.MapUtils;
import util.result.Pair;
import util.result.SynchronizedLazy;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The only screen: a status card, the latest check's details, pinned-IP and
 * interval buttons, the settings switches and a hint on blocking leaks.
 */
public final class MainActivity extends Activity {

    /**
     * Passed to every StatusListenerTask posted from onStart and onStop.
     */
    public final StatusConsumer refresher = new StatusConsumer(this);
    /**
     * Set first in onCreate; onStart, render and triggerCheck read it, so they depend on onCreate
     * having run.
     */
    public WatchPrefs prefs;

    // Views updated after the layout is built:
    public View dot;
    public TextView title;
    public TextView detail;
    /**
     * After onCreate it holds row id to value TextView, not the row layouts; render fetches each
     * entry by the same ids.
     */
    public LinkedHashMap valueViews;
    /**
     * Labelled in onCreate with the stored interval.
     */
    public Button intervalBtn;

    /**
     * Its value comes from a SettingsAction built with ACT_TEXT_COLOR and is read as a Number,
     * then unboxed to int.
     */
    public final SynchronizedLazy textColor = new SynchronizedLazy(
        new SettingsAction(this, SettingsAction.ACT_TEXT_COLOR)
    );

    public final SynchronizedLazy mutedColor = new SynchronizedLazy(
        new SettingsAction(this, 8)
    );

    /**
     * Serves as a color argument that mask bits override.
     */
    public static final int NO_FLAGS = 0;
    /**
     * Minutes are truncated: 59 gives "59 s", 90 gives "1 min", 120 gives "2 min".
     */
    public static final String formatInterval(int seconds) {
        return (seconds < 60)
            ? (seconds + " s")
            : ((seconds / 60) + " min");
    }

    // Bits of mask pick defaults: 2 uses size 15, 4 uses the text color, 8 turns bold off.
    public static TextView createTextView(
        MainActivity activity,
        String text,
        float size,
        int color,
        int mask
    ) {
        // Bold unless bit 8 is set. Mask 4 keeps the given size and bold with the text color; mask
        // 12 drops bold; mask 14 also forces 15, so settings labels get 15 sp although 0 is
        // passed.
        return activity.makeText(
            text,
            (mask & 2) != 0 ? 15.0F : size,
            (mask & 4) != 0 ? ((Number) activity.textColor.getValue()).intValue() : color,
            (mask & 8) == 0
        );
    }

    /**
     * Unboxes the lazily produced muted color on each call.
     */
    public final int getMutedColor() {
        return ((Number) mutedColor.getValue()).intValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before building the views, since the interval button and the switches read
        // preferences.
        prefs = new WatchPrefs(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(
            dp(16),
            dp(20),
            dp(16),
            dp(16 + 8)
        );

        TextView header = makeText(
            "singbox-watch",
            15F,
            getMutedColor(),
            true
        );
        header.setPadding(
            dp(2),
            0,
            0,
            dp(12)
        );
        root.addView(header);

        // The status dot, then title, detail:
        dot = new View(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Level 7 color until the first render sets the color for the status level.
        circle.setColor(WatchUtils.colorFor(7));
        dot.setBackground(circle);
        // A 96 dp square, so the OVAL shape draws a circle.
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(this.dp(96), this.dp(96));
        dotLp.gravity = Gravity.CENTER_HORIZONTAL;
        dotLp.bottomMargin = dp(12);
        dot.setLayoutParams(dotLp);

        // Placeholder until render sets the title; mask 4 takes the text color and stays bold, so
        // the NO_FLAGS color is ignored.
        title = createTextView(this, "…", 22F, NO_FLAGS, 4);
        title.setGravity(Gravity.CENTER);
        // Mask 8 keeps the muted color and the regular weight.
        detail = createTextView(this, "", 14F, getMutedColor(), 8);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(
            0,
            dp(4),
            0,
            dp(8)
        );

        LinearLayout statusCard = makeCard(
            dot,
            title,
            detail,
            makeButton("Check now", new SettingsAction(this, SettingsAction.ACT_CHECK_NOW)),
            makeButton("Open sing-box", new SettingsAction(this, SettingsAction.ACT_OPEN_SINGBOX))
        );
        // Replaces makeCard's 14 dp top padding with 22 dp; the other sides match its defaults.
        statusCard.setPadding(
            dp(16),
            dp(22),
            dp(16), dp(12 + 2)
        );
        root.addView(statusCard);

        // Details of the latest check.
        List pairs = WatchUtils.asList(
            new Pair[] {
                new Pair("vpn", "VPN"),
                new Pair("exit", "Exit IP"),
                new Pair("pinned", "Pinned IP"),
                new Pair("checked", "Last check"),
                new Pair("renew", "Renewal"),
            }
        );
        // Capacity that holds the entries without rehashing, at least 16.
        int capacity = pairs.size();
        // For the five pairs: 5 / 0.75 + 1 = 7.67, truncated to 7, which is under the floor, so
        // the map starts at 16. Sizes below 3 only add one.
        if (capacity >= 0) {
            if (capacity < 3) {
                capacity++;
            } else if (capacity < 1073741824) {
                capacity = (int) (capacity / 0.75F + 1.0F);
            } else {
                capacity = Integer.MAX_VALUE;
            }
        }
        LinkedHashMap rows = new LinkedHashMap(
            capacity < 16 ? 16 : capacity
        );
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            Pair row = (Pair) it.next();
            String key = (String) row.first;
            String label = (String) row.second;
            // A dash until render fills it; mask 12 means 14 sp, text color, regular weight.
            TextView valueView = createTextView(this, "–", 14F, NO_FLAGS, 12);
            valueView.setGravity(Gravity.END);
            LinearLayout line = new LinearLayout(this);
            line.setPadding(
                0,
                dp(3),
                0,
                dp(3)
            );

            // Width 0 with weight 1 gives the label whatever space the wrap-content value view
            // leaves.
            LinearLayout.LayoutParams weightLp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0F
            );
            line.addView(
                createTextView(this, label, 14F, getMutedColor(), 8),
                weightLp
            );

            LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            line.addView(valueView, wrapLp);
            // LinkedHashMap keeps insertion order, so rows stay in the listed order.
            rows.put(
                key,
                new Pair(line, valueView)
            );
        }

        // Keep id -> value TextView for render(); the row layouts go into the card below.
        int textViewsCapacity = rows.size();
        // Five rows give 7 here; unlike the first map, no floor of 16 is applied.
        if (textViewsCapacity >= 0) {
            if (textViewsCapacity < 3) {
                textViewsCapacity++;
            } else if (textViewsCapacity < 1073741824) {
                textViewsCapacity = (int) (textViewsCapacity / 0.75F + 1.0F);
            } else {
                textViewsCapacity = Integer.MAX_VALUE;
            }
        }
        LinkedHashMap textViewsById = new LinkedHashMap(textViewsCapacity);
        Set entries = rows.entrySet();
        Iterator it = entries.iterator();
        while (true) {
            if (it.hasNext()) {
                Object element = it.next();
                textViewsById.put(
                    ((Map.Entry) element).getKey(),
                    ((Pair) ((Map.Entry) element).getValue()).second
                );
                continue;
            } else {
                break;
            }
        }
        // Only the value views go to the field; the local rows map still holds the layout pairs
        // used next.
        this.valueViews = textViewsById;

        // values() follows insertion order, so the card shows VPN, Exit IP, Pinned IP, Last check
        // and Renewal from top to bottom.
        Collection values = rows.values();
        ArrayList rowLayouts = new ArrayList(values.size());
        for (Iterator pairIt = values.iterator(); pairIt.hasNext();) {
            rowLayouts.add(((Pair) pairIt.next()).first);
        }
        root.addView(
            makeCard(
                (View[]) rowLayouts.toArray(
                    new View[0]
                )
            )
        );

        // Reads interval_secs straight from the underlying preferences; the default 60 formats as
        // "1 min".
        intervalBtn = makeButton(
            "Check every " + formatInterval(
                prefs.prefs.getInt(
                    "interval_secs",
                    60
                )
            ),
            new SettingsAction(this, SettingsAction.ACT_INTERVAL)
        );
        root.addView(
            makeCard(
                makeHeader("Pinned"),
                makeButton("Pin current IP (sing-box on)", new SettingsAction(this, SettingsAction.ACT_PIN_CURRENT)),
                makeButton("Edit pinned IP", new SettingsAction(this, SettingsAction.ACT_PIN_EDIT)),
                makeButton("Renewal date", new SettingsAction(this, SettingsAction.ACT_RENEW_EDIT)),
                intervalBtn
            )
        );

        // One row per switch setting; the first row has no top padding.
        LinearLayout settingsCard = makeCard(makeHeader("Settings"));
        // Walks the static switch list; the index only decides whether a row gets top padding.
        Iterator switchIt = WatchPrefs.switches.iterator();
        int index = 0;
        while (true) {
            if (switchIt.hasNext()) {
                Object next = switchIt.next();
                int nextIndex = index + 1;
                // Throws only if the counter has wrapped past Integer.MAX_VALUE to a negative
                // value.
                if (index < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                PrefSwitch pref = (PrefSwitch) next;
                boolean first = index == 0;
                Switch toggle = new Switch(this);
                // Set before the change listener is attached further down, so this initial state
                // does not reach SwitchChangeListener.
                toggle.setChecked(prefs.isEnabled(pref.key));
                LinearLayout text = new LinearLayout(this);
                text.setOrientation(LinearLayout.VERTICAL);
                text.addView(
                    createTextView(
                        this,
                        pref.label,
                        0.0F,
                        NO_FLAGS,
                        14
                    )
                );
                // A row whose hint is empty shows only its label.
                if (pref.hint.length() > 0) {
                    text.addView(
                        createTextView(
                            this,
                            pref.hint,
                            12.5F,
                            getMutedColor(),
                            8
                        )
                    );
                }
                LinearLayout line = new LinearLayout(this);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.setPadding(
                    0,
                    (first ? 0 : dp(10)),
                    0,
                    dp(10)
                );
                ViewGroup.MarginLayoutParams textLp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0F
                );
                // Keeps 12 dp between the text column and the switch.
                textLp.setMarginEnd(dp(12));
                line.addView(text, textLp);
                line.addView(toggle);
                // A tap anywhere on the row goes to a SettingsClickAction built with CLICK_TOGGLE and
                // this switch; changes of the switch itself go to SwitchChangeListener for this pref.
                line.setOnClickListener(new SettingsClickAction(SettingsClickAction.CLICK_TOGGLE, toggle));
                toggle.setOnCheckedChangeListener(new SwitchChangeListener(this, pref));
                settingsCard.addView(line);
                index = nextIndex;
            } else {
                break;
            }
        }
        root.addView(settingsCard);

        // VPN killswitch:
        root.addView(
            makeCard(
                makeHeader("Block leaks"),
                createTextView(
                    this,
                    "Android can block all traffic whenever sing-box's VPN is down. In VPN settings, open sing-box's gear and turn on \"Always-on VPN\" and \"Block connections without VPN\".",
                    14F,
                    getMutedColor(),
                    8
                ),
                makeButton("Open Android VPN settings", new SettingsAction(this, SettingsAction.ACT_VPN_SETTINGS))
            )
        );

        // fillViewport stretches the content to at least the scroll view's height;
        // fitsSystemWindows applies the system bar insets as padding.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        scroll.addView(root);
        setContentView(scroll);

        // Ask for the notification permission (Android 13+).
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(
                    "android.permission.POST_NOTIFICATIONS"
                ) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            // Only reached on API 33 or later when the permission is not yet granted; request
            // code 1.
            requestPermissions(
                new String[] { "android.permission.POST_NOTIFICATIONS" },
                1
            );
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Posted rather than run directly, so the task runs on the main thread after onStart
        // returns.
        SharedState.mainHandler.post(new StatusListenerTask(refresher, 0));
        // With watching on, every start of the screen sends the "check" command; with it off, the
        // service is stopped.
        if (prefs.isEnabled("watching")) {
            WatchUtils.startWatchService(
                this,
                "check"
            );
        } else {
            WatchUtils.stopWatchService(this);
        }
    }

    @Override
    public final void onStop() {
        // Posted before super.onStop, so the task itself runs only after onStop has returned.
        SharedState.mainHandler.post(new StatusListenerTask(refresher, 1));
        super.onStop();
    }

    /**
     * Needs onCreate to have run; the dot's background is the GradientDrawable set there, which is
     * why the cast holds.
     */
    public final void render(Status status) {
        ((GradientDrawable) dot.getBackground()).setColor(
            WatchUtils.colorFor(status.level)
        );
        title.setText(status.getTitle());
        detail.setText(status.getMessage());
        TextView vpnView = (TextView) MapUtils.getValueOrThrow(valueViews, "vpn");
        vpnView.setText(status.vpnUp ? "active" : "none");

        // A null exit IP shows as a dash.
        String exitIp = status.exitIp;
        if (exitIp == null) {
            exitIp = "–";
        }
        ((TextView) MapUtils.getValueOrThrow(valueViews, "exit"))
            .setText(exitIp);
        TextView pinnedView = (TextView) MapUtils.getValueOrThrow(valueViews, "pinned");
        String pinnedIp = prefs.getPinnedIp();
        // An empty pinned IP shows "(not pinned)" instead of a blank row.
        pinnedView.setText(pinnedIp.length() == 0 ? "(not pinned)" : pinnedIp);
        // A checkedAt of 0 shows a dash; otherwise the time uses the MEDIUM style in the
        // default locale.
        long checkedAt = status.checkedAt;
        ((TextView) MapUtils.getValueOrThrow(valueViews, "checked")).setText(
            checkedAt != 0 ? DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(checkedAt)) : "–"
        );
        TextView renewView = (TextView) MapUtils.getValueOrThrow(valueViews, "renew");
        String renewal = prefs.describeRenewal();
        renewView.setText(renewal.length() == 0 ? "(no date set)" : renewal);
    }

    /**
     * Sets 20 dp side padding and 8 dp top padding, with the input at full width and wrapped
     * height.
     */
    public final LinearLayout wrapInput(EditText input) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(
            dp(20),
            dp(8),
            dp(20),
            0
        );
        wrap.addView(
            input,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        return wrap;
    }

    public final void openSingBox() {
        // A null launch intent is reported with a long toast; otherwise the app is started in
        // a new task.
        Intent intent = getPackageManager().getLaunchIntentForPackage(
            "io.nekohasekai.sfa"
        );
        if (intent == null) {
            Toast.makeText(
                this,
                "sing-box app (io.nekohasekai.sfa) not found",
                Toast.LENGTH_LONG
            ).show();
        } else {
            startActivity(
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            );
        }
    }

    public final void triggerCheck() {
        // When watching is off, a short toast replaces the service start.
        if (!prefs.isEnabled("watching")) {
            Toast.makeText(
                this,
                "Turn on \"Watch the tunnel\" first",
                Toast.LENGTH_SHORT
            ).show();
            return;
        }
        WatchUtils.startWatchService(
            this,
            "check"
        );
    }

    /**
     * The result is truncated, so at density 1.5, 1 dp becomes 1 px and 16 dp becomes 24 px.
     */
    public final int dp(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        );
    }

    // Rounded, outlined card stacking the given views.
    public final LinearLayout makeCard(View... views) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(
            dp(16),
            dp(14),
            dp(16), dp(12 + 2)
        );
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor(R.color.card));
        background.setCornerRadius(dp(16));
        // A 1 dp outline in the line color, over the card color, with 16 dp corners.
        background.setStroke(
            dp(1),
            getColor(R.color.line)
        );
        card.setBackground(background);
        // Views are added in argument order; a view that already has a parent makes addView throw.
        for (View view : views) {
            card.addView(view);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The 12 dp bottom margin spaces stacked cards apart.
        lp.bottomMargin = dp(12);
        card.setLayoutParams(lp);
        return card;
    }

    public final TextView makeHeader(String text) {
        // Locale.ROOT keeps the uppercasing independent of the device language.
        TextView header = makeText(
            text.toUpperCase(
                java.util.Locale.ROOT
            ),
            12.0F,
            getMutedColor(),
            true
        );
        header.setLetterSpacing(0.06F);
        header.setPadding(
            0,
            0,
            0,
            dp(6)
        );
        return header;
    }

    public final TextView makeText(
        String text,
        float size,
        int color,
        boolean isBold
    ) {
        TextView view = new TextView(this);
        view.setText(text);
        // Sizes are in sp, so they follow the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        // When not bold, the default typeface is left unchanged.
        if (isBold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    public final Button makeButton(
        String label,
        SettingsAction action
    ) {
        Button button = new Button(this);
        button.setText(label);
        // Keeps the label's case as written instead of the theme's all-caps style.
        button.setAllCaps(false);
        // The click goes through SettingsClickAction CLICK_ACTION, which carries the given
        // SettingsAction.
        button.setOnClickListener(
            new SettingsClickAction(SettingsClickAction.CLICK_ACTION, action)
        );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.topMargin = dp(4);
        button.setLayoutParams(lp);
        return button;
    }
}
