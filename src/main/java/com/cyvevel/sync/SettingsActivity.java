/*
 * Builds the display settings screen from scratch on each call. It makes one button per display
 * size with the saved one marked, one remove button per favourite path, and an add button for each
 * standard public folder that exists and is not yet a favourite. Clicks go to ActionTask or
 * SettingsAction. scale is read from the saved display size at the start of every build, and label
 * and button use it for every text size.
 */
package com.cyvevel.sync;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.DisplaySize;
import com.cyvevel.sync.core.SettingsAction;
import com.cyvevel.sync.core.StorageUtils;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.UiStyles;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * "显示与快捷路径": the display size, the favourite paths and the way to the membership screen. Both
 * settings live in "sync_file_settings"; home rebuilds itself on resume when they changed.
 */
public final class SettingsActivity extends SwipeBackActivity {
    /** Public folders offered as shortcuts when they exist and are not favourites yet. */
    public static final String[] SHORTCUT_FOLDERS = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_MOVIES};
    /**
     * 1.0 until the first buildUi; only text sizes use it, not padding or heights.
     */
    public float scale = 1.0F;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
        SwipeBackActivity.showGuideFor(this, SyncPage.SETTINGS);
    }

    /** Rebuilt after every change, so the marks and the text size follow what is saved. */
    public final void buildUi() {
        DisplaySize current = StorageUtils.displaySize(this);
        // Set first because label and button read it for every view made below.
        scale = current.scale;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        panel.addView(label("\u663e\u793a\u4e0e\u5feb\u6377\u8def\u5f84", 15.0F, Color.WHITE));
        panel.addView(label("\u663e\u793a\u5927\u5c0f", 11.0F, Color.rgb(111, 174, 255)));
        for (DisplaySize size : DisplaySize.values()) {
            // Every size gets a button; the saved one also gets a check mark and the primary
            // colour.
            panel.addView(button((size == current ? "\u2713 " : "") + size.label, size == current,
                    new ActionTask(13, this, size)));
        }
        panel.addView(label("\u6536\u85cf\u8def\u5f84", 11.0F, Color.rgb(111, 174, 255)));
        Set<String> stored = getSharedPreferences("sync_file_settings", MODE_PRIVATE).getStringSet("favorite_paths", null);
        // Copied into a TreeSet, so favourites show in sorted order and the set returned by the
        // preferences is never modified. A missing key gives an empty list.
        TreeSet<String> favorites = stored != null ? new TreeSet<>(stored) : new TreeSet<>();
        if (favorites.isEmpty()) {
            panel.addView(label("\u6682\u65e0\u6536\u85cf\u8def\u5f84", 11.5F, Color.rgb(174, 181, 194)));
        }
        for (String path : favorites) {
            // Only the last path segment is shown, so two favourites with the same folder name
            // look alike. The content description below carries the full path to tell them apart.
            TextView remove = button("\u2715 " + new File(path).getName(), false, new SettingsAction(this, 1, path));
            remove.setContentDescription("\u79fb\u9664 " + path);
            panel.addView(remove);
        }
        for (String name : SHORTCUT_FOLDERS) {
            File folder = Environment.getExternalStoragePublicDirectory(name);
            String path;
            try {
                // The canonical path is compared with the stored favourites and is also the path
                // the add action receives, so both sides use the same form. If resolving it fails,
                // the absolute path is used instead.
                path = folder.getCanonicalPath();
            } catch (Throwable e) {
                path = folder.getAbsolutePath();
            }
            // Folders that do not exist are skipped. For example, if the Downloads folder is
            // already stored under this same path, no add button appears for it.
            if (folder.isDirectory() && !favorites.contains(path)) {
                TextView add = button("+ " + name, false, new SettingsAction(this, 0, path));
                add.setContentDescription("\u6dfb\u52a0 " + path);
                panel.addView(add);
            }
        }
        panel.addView(label("\u4f1a\u5458", 11.0F, Color.rgb(111, 174, 255)));
        panel.addView(button("\u4f1a\u5458\u6743\u76ca", false, new SettingsAction(this, 2, null)));
        panel.addView(button("\u8fd4\u56de", false, new SettingsAction(this, 3, null)));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
    }

    public final TextView label(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size * scale);
        view.setTextColor(color);
        view.setPadding(dp(4), dp(10), dp(4), dp(6));
        return view;
    }

    public final TextView button(String text, boolean primary, ActionCallback callback) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12.5F * scale);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setMinHeight(dp(42));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.rgb(53, 132, 247) : Color.rgb(29, 32, 38));
        background.setCornerRadius(dp(20));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), background, null));
        view.setContentDescription(text);
        view.setOnClickListener(new ClickListener(2, callback));
        // The back long press is bound on every button made here, not only on the back button.
        bindBackLongPress(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(6);
        view.setLayoutParams(params);
        return view;
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, 42 dp gives 115.5 + 0.5, which is 116 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }
}
