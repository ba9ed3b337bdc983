package com.cyvevel.oww.update;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.cyvevel.sync.core.BackInvokeListener;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.core.TaskDispatcher;
import com.cyvevel.sync.core.UiStyles;
import com.cyvevel.sync.core.UpdateInfo;
import com.cyvevel.sync.core.UpdateResultRunnable;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The official update screen, opened with the update host's metadata: "立即更新" downloads the APK,
 * checks its size and SHA-256 and hands it to the installer; "稍后" defers this version for the
 * hours the metadata gives. A forced update offers no "稍后", and back closes the app.
 */
public final class AppUpdateActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(9));
    public UpdateInfo updateInfo;
    public boolean forceUpdate;
    public boolean downloading;
    public File apkFile;
    public TextView statusText;
    public TextView updateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String metadata = getIntent().getStringExtra("metadata");
        String installed;
        try {
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            updateInfo = UpdateInfo.parse(metadata, getPackageName());
        } catch (Exception e) {
            installed = "";
            updateInfo = null;
        }
        if (updateInfo == null) {
            finish();
            return;
        }
        forceUpdate = updateInfo.isForced(installed);
        // Kept so that a later check can tell when this version has been installed.
        getSharedPreferences("official_app_update", MODE_PRIVATE).edit().putString("metadata", metadata).apply();
        apkFile = new File(getExternalFilesDir(null), "update-" + updateInfo.latestVersion + ".apk");
        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        title.setText("\u53d1\u73b0\u65b0\u7248\u672c " + updateInfo.latestVersion);
        title.setTextSize(15.0F);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView notes = new TextView(this);
        notes.setText(updateInfo.notes);
        notes.setTextSize(11.5F);
        notes.setTextColor(Color.rgb(174, 181, 194));
        notes.setPadding(0, (int) (10 * density), 0, (int) (6 * density));
        panel.addView(notes);
        statusText = new TextView(this);
        statusText.setText(forceUpdate ? "\u6b64\u7248\u672c\u9700\u8981\u66f4\u65b0\u540e\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528"
                : "\u5f53\u524d\u7248\u672c " + installed + " \u00b7 \u5b89\u88c5\u5305 " + updateInfo.size / 1024 + " KB");
        statusText.setTextSize(11.0F);
        statusText.setTextColor(Color.rgb(111, 174, 255));
        statusText.setPadding(0, 0, 0, (int) (12 * density));
        panel.addView(statusText);
        updateButton = button("\u7acb\u5373\u66f4\u65b0", true, new UpdateResultRunnable(this, null, 2));
        panel.addView(updateButton);
        if (!forceUpdate) {
            panel.addView(button("\u7a0d\u540e", false, new UpdateResultRunnable(this, null, 3)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackInvokeListener(this));
        }
    }

    /** Below API 33, and where the back callback is not in use, back takes the same way. */
    @Override
    public void onBackPressed() {
        new BackInvokeListener(this).onBackInvoked();
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    public final TextView button(String text, boolean primary, UpdateResultRunnable action) {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12.5F);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setMinHeight((int) (42 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.rgb(53, 132, 247) : Color.rgb(29, 32, 38));
        background.setCornerRadius(20 * density);
        view.setBackground(background);
        view.setContentDescription(text);
        view.setOnClickListener(new ClickListener(10, action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (6 * density);
        view.setLayoutParams(params);
        return view;
    }

    /** One download at a time; TaskDispatcher 0 runs it and posts the outcome. */
    public final void startDownload() {
        if (downloading) {
            return;
        }
        downloading = true;
        statusText.setText("\u6b63\u5728\u4e0b\u8f7d 0%");
        updateButton.setText("\u4e0b\u8f7d\u4e2d\u2026");
        executor.execute(new TaskDispatcher(0, this, apkFile));
    }

    /** "稍后": this version is not offered again before the deferral runs out. */
    public final void deferUpdate() {
        getSharedPreferences("official_app_update", MODE_PRIVATE).edit()
                .putString("deferred", updateInfo.latestVersion)
                .putLong("deferred_until", System.currentTimeMillis() + updateInfo.deferHours * 3600000L)
                .apply();
        finish();
    }
}
