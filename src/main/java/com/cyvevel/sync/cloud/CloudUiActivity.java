/*
 * Base for cloud drive screens that draw their own views in a dark, fullscreen window. onCreate
 * hides the system bars and creates the LoginFlow and SessionClient that later calls rely on.
 * showPlaceholder must run before addButton, addInfoRow and buildCard, because it creates the
 * vertical content layout they append to, and it replaces the whole view tree each time it runs.
 * checkAccess starts a login through the LoginFlow and tags the work with the current generation,
 * which onDestroy raises so that work from before destruction carries an outdated number. All text
 * sizes pass through getScaledTextSize, which applies the display size chosen in settings.
 */
package com.cyvevel.sync.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.core.ActivityCallback;
import com.cyvevel.sync.core.PendingAccess;
import com.cyvevel.sync.core.DisplaySize;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.StringHelpers;
import com.cyvevel.sync.core.EnumEntryIterator;
import com.cyvevel.sync.core.LoginFlow;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.ActivityTask;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Shared UI and lifecycle for cloud drive pages, built from plain Android views.
 */
public abstract class CloudUiActivity extends SwipeBackActivity {
    /**
     * Page palette: colorSurface backs cards, secondary buttons and text fields, colorAccent backs
     * primary buttons, and colorAccentLight colors labels and status text.
     */
    public static final int colorBackground = Color.rgb(9, 10, 12);
    public static final int colorSurface = Color.rgb(29, 32, 38);
    public static final int colorAccent = Color.rgb(42, 118, 255);
    public static final int colorAccentLight = Color.rgb(111, 174, 255);
    /** Text fields: their hint text and their background. */
    public static final int hintTextColor = Color.rgb(120, 128, 142);
    public static final int inputBackgroundColor = colorSurface;

    /**
     * Created in onCreate; resumeLogin runs on it in every onResume, and checkAccess starts logins
     * through startLogin.
     */
    public LoginFlow accessManager;
    /**
     * Created in onCreate; onDestroy casts its dispatcher to an ExecutorService and shuts it down.
     */
    public SessionClient membershipManager;
    /**
     * Set by showPlaceholder; contentLayout and statusView stay null until it runs, so
     * getContentLayout and getStatusView throw NullPointerException before then.
     */
    public FrameLayout rootLayout;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public TextView statusView;
    /**
     * showPlaceholder sets this to null each time it rebuilds the page.
     */
    public ProgressBar progressBar;
    /**
     * Set true when checkAccess starts a login; while it is true, further checkAccess calls are
     * parked in pendingRetry instead of starting another login.
     */
    public boolean loading;
    /**
     * Each checkAccess call captures this counter and onDestroy raises it by one, so a task
     * holding 3 no longer matches once the page is destroyed and the counter reads 4.
     */
    public int generation;
    /**
     * Holds only the latest action requested while a login was running, because each new request
     * overwrites it; onDestroy clears it.
     */
    public PendingAccess pendingRetry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(colorBackground);
        getWindow().setNavigationBarColor(colorBackground);
        // These flags let content draw behind the bars, hide both status and navigation bars, and
        // keep them hidden in sticky immersive mode, where a swipe shows them only briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // On API 30 and later the bars are also hidden through the WindowInsetsController.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
        // Both helpers take this activity and must exist before onResume, which calls resumeLogin.
        accessManager = new LoginFlow(this);
        membershipManager = new SessionClient(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        accessManager.resumeLogin();
    }

    @Override
    public void onPause() {
        // The update-check scheduler is marked inactive before the superclass pauses. onResume
        // restarts the login flow through resumeLogin.
        accessManager.updateChecks.active = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Raising the generation and dropping the parked retry leave nothing issued earlier
        // matching the page; the dispatcher is then stopped with shutdownNow, which tries to
        // interrupt running tasks, before the superclass is destroyed.
        generation++;
        pendingRetry = null;
        accessManager.destroy();
        ((ExecutorService) membershipManager.dispatcher).shutdownNow();
        super.onDestroy();
    }

    /**
     * Appends a full-width rounded button to the content layout. A primary button uses the accent
     * color, is 44 dp tall and has 10 dp above it; a secondary one uses the surface color, is 42
     * dp tall and has no top margin; both keep 6 dp below. A null text throws NullPointerException
     * before any view is added.
     */
    public final TextView addButton(final String text, final boolean primary, final ActionCallback callback) {
        final TextView button = new TextView(this);
        button.setText(Objects.requireNonNull(text));
        button.setTextSize(getScaledTextSize(12.5f));
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setContentDescription(text);
        // With a null mask layer, the white ripple is bounded by the rounded shape drawn beneath
        // it.
        final ColorStateList ripple = ColorStateList.valueOf(Color.WHITE);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primary ? colorAccent : colorSurface);
        drawable.setCornerRadius(dpToPx(20));
        button.setBackground(new RippleDrawable(ripple, drawable, null));
        button.setOnClickListener(new ClickListener(4, callback));
        getContentLayout().addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(primary ? 44 : 42)) {{
            topMargin = dpToPx(primary ? 10 : 0);
            bottomMargin = dpToPx(6);
        }});
        // Buttons are registered with bindBackLongPress from SwipeBackActivity, as cards are in
        // buildCard.
        bindBackLongPress(button);
        return button;
    }

    /**
     * Adds a two-line row, a small light-accent label above a white value the user can select and
     * copy; only the value is checked for null.
     */
    public final void addInfoRow(final String label, final String value) {
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
        final TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(getScaledTextSize(10.5f));
        labelView.setTextColor(colorAccentLight);
        row.addView(labelView);
        final TextView valueView = new TextView(this);
        valueView.setText(Objects.requireNonNull(value));
        valueView.setTextSize(getScaledTextSize(12f));
        valueView.setTextColor(Color.WHITE);
        valueView.setTextIsSelectable(true);
        row.addView(valueView);
        getContentLayout().addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 42 dp at density 2.75 gives
     * 115.5 + 0.5, truncated to 116 px, and 20 dp gives 55.5, truncated to 55.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final LinearLayout getContentLayout() {
        return Objects.requireNonNull(contentLayout, "content");
    }

    public final TextView getStatusView() {
        return Objects.requireNonNull(statusView, "status");
    }

    /**
     * Rebuilds the page from scratch: a fresh content column with an optional icon, a bold title
     * and a status line, wrapped in a scroll view below a clock strip, then set as the content
     * view. Views added earlier go away with the old tree, so builders called afterwards add to
     * this new page. The image is a drawable resource id, or null for no icon.
     */
    public final void showPlaceholder(final String title, final String detail, final Integer image) {
        progressBar = null;
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The 34 dp top padding keeps the first item below the 25 dp clock strip laid over the top
        // of the root, and the 112 dp bottom padding leaves room after the last item.
        contentLayout.setPadding(dpToPx(32), dpToPx(34), dpToPx(32), dpToPx(112));

        if (image != null) {
            final ImageView icon = new ImageView(this);
            icon.setImageResource(image);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            getContentLayout().addView(icon, new LinearLayout.LayoutParams(dpToPx(62), dpToPx(62)) {{
                bottomMargin = dpToPx(8);
            }});
        }
        final TextView titleView = new TextView(this);
        titleView.setText(Objects.requireNonNull(title));
        titleView.setTextSize(getScaledTextSize(19f));
        titleView.setGravity(Gravity.CENTER);
        // Long titles stop at two lines and end with an ellipsis.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        getContentLayout().addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        statusView = new TextView(this);
        statusView.setText(detail);
        statusView.setTextSize(getScaledTextSize(11f));
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(colorAccentLight);
        statusView.setPadding(0, dpToPx(8), 0, dpToPx(12));
        getContentLayout().addView(getStatusView());

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(colorBackground);
        scrollView = new ScrollView(this);
        // fillViewport stretches a short content column to the scroll view's full height.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(getContentLayout(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Both formats are "HH:mm", so the clock shows 24-hour time whatever the system setting;
        // its fixed 12 sp size does not follow getScaledTextSize.
        final TextClock clock = new TextClock(this);
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setGravity(Gravity.CENTER);
        clock.setTextSize(12f);
        clock.setTextColor(Color.WHITE);
        rootLayout.addView(clock, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(25), Gravity.TOP));
        setContentView(rootLayout);
    }

    /**
     * Does nothing once the activity is finishing or destroyed. If a login is already running, the
     * action is parked with the current generation and no second login starts. Otherwise it sets
     * loading, reads the saved session's user id and passes the action to startLogin, wrapped with
     * this activity and the captured generation.
     */
    public final void checkAccess(final ActionCallback action) {
        if (isFinishing() || isDestroyed()) return;
        if (loading) {
            pendingRetry = new PendingAccess(generation, action);
            return;
        }
        loading = true;
        // The generation is captured before the login starts, so the task and callback keep this
        // call's value even if onDestroy raises the field in the meantime.
        final int g = generation;
        final Context applicationContext = getApplicationContext();
        getSharedPreferences("cloud_drive_credentials", Context.MODE_PRIVATE);
        final AccountSession account = new SessionStore(Objects.requireNonNull(applicationContext)).currentSession();
        // Falls back to 0 when SessionStore returns no current session.
        final long cached = account != null ? account.user.id : 0L;
        accessManager.startLogin(
                new ActivityTask(this, g, cached, action),
                new ActivityCallback(this, g));
    }

    public final LinearLayout buildCard(final String title, final String subtitle, final ActionCallback callback) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        final ColorStateList ripple = ColorStateList.valueOf(Color.rgb(70, 80, 95));
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colorSurface);
        drawable.setCornerRadius(dpToPx(16));
        card.setBackground(new RippleDrawable(ripple, drawable, null));
        final TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(getScaledTextSize(13f));
        titleView.setTextColor(Color.WHITE);
        card.addView(titleView);
        if (!StringHelpers.isBlank(subtitle)) {
            final TextView subtitleView = new TextView(this);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(getScaledTextSize(10f));
            subtitleView.setTextColor(Color.rgb(158, 166, 181));
            subtitleView.setPadding(0, dpToPx(4), 0, 0);
            card.addView(subtitleView);
        }
        card.setOnClickListener(new ClickListener(3, callback));
        getContentLayout().addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) {{
            bottomMargin = dpToPx(7);
        }});
        bindBackLongPress(card);
        return card;
    }

    /**
     * Static shortcut that builds a card on the given activity with an empty subtitle.
     */
    public static LinearLayout buildCardSimple(final CloudDriveActivity activity, final String title, final ActionCallback callback) {
        return activity.buildCard(title, "", callback);
    }

    /**
     * Reads the "display_size" setting on every call, using "standard" when it is unset, and
     * multiplies the given size by the scale of the DisplaySize entry whose key matches. A stored
     * key that matches no entry also falls back to STANDARD. If the matching entry's scale were
     * 1.2, a 12.5 sp button label would become 15 sp.
     */
    public final float getScaledTextSize(final float standardSize) {
        final SharedPreferences prefs = getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE);
        final String settingsDisplaySize = prefs.getString("display_size", "standard");
        final List entries = DisplaySize.entries;
        final EnumEntryIterator iterator = new EnumEntryIterator(entries);
        DisplaySize size = null;
        // Linear search that stops at the first entry with the matching key.
        while (iterator.hasNext()) {
            final DisplaySize candidate = (DisplaySize) iterator.next();
            if (candidate.key.equals(settingsDisplaySize)) {
                size = candidate;
                break;
            }
        }
        final DisplaySize displaySize = size != null ? size : DisplaySize.STANDARD;
        return standardSize * displaySize.scale;
    }
}
