/*
 * Builds the app's dark-themed views in code, sized to the current screen. getScreenLayout turns
 * display metrics into a ScreenLayout of dp sizes, flags and paddings, which the button, panel and
 * scaffold builders read to pick compact or regular dimensions. dp converts every dimension to
 * pixels, createTextView is the shared base for buttons, panels and labels, and rounded supplies
 * their backgrounds.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

public final class UiStyles {
    public static final int COLOR_BACKGROUND = Color.rgb(8, 9, 12);
    public static final int SURFACE_COLOR = Color.rgb(20, 22, 27);
    public static final int ACCENT_COLOR = Color.rgb(53, 132, 247);
    public static final int BORDER_COLOR;
    public static final int TEXT_SECONDARY_COLOR;

    static {
        BORDER_COLOR = Color.rgb(47, 55, 69);
        TEXT_SECONDARY_COLOR = Color.rgb(174, 181, 194);
    }

    public static TextView createRippleButton(Context context, String text, boolean selected, ActionCallback action) {
        // Compact screens get a 40 dp minimum height and 8 dp vertical padding instead of 44 and
        // 10; at most two lines of text show.
        TextView button = createTextView(context, text, 12.5F, Color.WHITE, true);
        boolean compact = getScreenLayout(context).compact;
        button.setMinimumHeight(dp(context, compact ? 40 : 44)); button.setMaxLines(2);
        button.setPadding(dp(context, 10), dp(context, compact ? 8 : 10), dp(context, 10), dp(context, compact ? 8 : 10));
        ColorStateList rippleColor = ColorStateList.valueOf(Color.argb(42, 255, 255, 255));
        int accent = ACCENT_COLOR;
        // Selected buttons are filled and outlined in the accent colour, others use the surface
        // fill with the border stroke; the ripple draws over this shape in translucent white.
        GradientDrawable innerDrawable = rounded(context, selected ? accent : SURFACE_COLOR, !selected ? BORDER_COLOR : accent);
        button.setBackground(new RippleDrawable(rippleColor, innerDrawable, null));
        // The label doubles as the content description, so the button is announced by its text.
        button.setContentDescription(text); button.setFocusable(true);
        button.setOnClickListener(new ClickListener(13, action));
        return button;
    }

    public static GradientDrawable rounded(Context context, int backgroundColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(backgroundColor); drawable.setCornerRadius(dp(context, 11));
        // A transparent stroke colour means no outline; any other gets a 1 dp stroke around the 11
        // dp corners.
        if (strokeColor != Color.TRANSPARENT) drawable.setStroke(dp(context, 1), strokeColor); return drawable;
    }

    public static int dp(Context context, int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 is 16.5,
        // giving 17.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static ScreenLayout getScreenLayout(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are converted to dp and rounded; width is then raised to at least 160 and height
        // to at least 180.
        int width = Math.round(metrics.widthPixels / metrics.density); int height = Math.round(metrics.heightPixels / metrics.density);
        boolean round = context.getResources().getConfiguration().isScreenRound();
        if (width < 160) width = 160;
        // Under 235 dp counts as compact, 300 dp or more as tablet; widths in between are neither.
        boolean compact = width < 235; boolean tablet = width >= 300;
        // Round screens take 10.5% of the width through coerceIn with bounds 18 and 30, others
        // 6.5% with bounds 14 and 24; a 200 dp round screen gives 21 before bounding.
        int padding = round ? ViewUtils.coerceIn(Math.round(width * 0.105F), 18, 30) : ViewUtils.coerceIn(Math.round(width * 0.065F), 14, 24);
        return new ScreenLayout(round, width, height < 180 ? 180 : height, compact, tablet, padding, compact ? 28 : 32, compact ? 34 : 42, compact ? 9 : 12);
    }

    public static ProgressBar createProgressBar(Activity activity) {
        // Uses the horizontal style with a 0 to 100 range, tinted accent over surface.
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100); progressBar.setProgressTintList(ColorStateList.valueOf(ACCENT_COLOR)); progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(SURFACE_COLOR));
        return progressBar;
    }

    public static FrameLayout createScaffold(Activity activity, LinearLayout content) {
        ScreenLayout layout = getScreenLayout(activity);
        // Fill the viewport so short content still spans the screen; with clipToPadding off,
        // content scrolls through the padded margins.
        ScrollView scrollView = new ScrollView(activity); scrollView.setClipToPadding(false); scrollView.setFillViewport(true); scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        int padding = layout.horizontalPadding; setScreenPadding(scrollView, layout);
        scrollView.addView(content);
        FrameLayout frameLayout = new FrameLayout(activity); frameLayout.setBackgroundColor(COLOR_BACKGROUND); frameLayout.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Both the 12- and 24-hour patterns are HH:mm, so the clock shows 24-hour time whatever
        // the device setting.
        TextClock textClock = new TextClock(activity); textClock.setFormat12Hour("HH:mm"); textClock.setFormat24Hour("HH:mm"); textClock.setTextSize(12.0F); textClock.setIncludeFontPadding(false); textClock.setGravity(Gravity.CENTER); textClock.setTextColor(TEXT_SECONDARY_COLOR);
        // The 44 × 22 dp clock sits at the top end, inset by the same horizontal padding as the
        // scroll view so it lines up with the content edge.
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(dp(activity, 44), dp(activity, 22), Gravity.TOP | Gravity.END); clockParams.topMargin = dp(activity, 4); clockParams.setMarginEnd(dp(activity, padding));
        frameLayout.addView(textClock, clockParams); return frameLayout;
    }

    /** The screen's margins from layout: wider on round screens, so the content stays inside the face. */
    public static void setScreenPadding(View view, ScreenLayout layout) {
        Context context = view.getContext();
        view.setPadding(dp(context, layout.horizontalPadding), dp(context, layout.topPadding), dp(context, layout.horizontalPadding), dp(context, layout.bottomPadding));
    }

    public static TextView createPanel(Activity activity, String text) {
        TextView panel = createTextView(activity, text, 13.0F, Color.WHITE, true);
        // Same minimum height rule as buttons, but with a fixed 10 dp padding and no click
        // handling.
        panel.setMinimumHeight(dp(activity, getScreenLayout(activity).compact ? 40 : 44));
        panel.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        panel.setBackground(rounded(activity, SURFACE_COLOR, BORDER_COLOR));
        return panel;
    }

    public static TextView createTextView(Context context, String text, float sizeSp, int textColor, boolean bold) {
        // Text is centred and font padding removed, and lines get 2 dp extra plus 5% spacing.
        TextView textView = new TextView(context); textView.setText(text); textView.setTextSize(sizeSp); textView.setTextColor(textColor); textView.setGravity(Gravity.CENTER); textView.setIncludeFontPadding(false);
        textView.setLineSpacing(dp(context, 2), 1.05F);
        if (bold) textView.setTypeface(textView.getTypeface(), Typeface.BOLD); return textView;
    }

    // Bit 4 of the mask selects the default text size.
    public static TextView createLabel(Activity activity, String text, float sizeSp, int mask) {
        // When mask has the value-4 bit set, sizeSp is replaced by 12; other bits have no effect.
        return createTextView(activity, text, (mask & 4) != 0 ? 12.0F : sizeSp, TEXT_SECONDARY_COLOR, false);
    }
}
