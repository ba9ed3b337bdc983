/*
 * Runs the screenshot settings screen: it shows the saved switches, and turning the button on
 * walks a fixed chain of checks before starting ScreenshotService. requestStart sets
 * awaitingPermission and submits the membership check; a member's start then goes through
 * takeScreenshot. takeScreenshot checks overlay and storage access, then picks the accessibility
 * path or the screen capture grant, whose result arrives in onActivityResult.
 * startScreenshotService sets pending and waits for the service's answer. While either flag is
 * set, the switch reads as starting and cannot be tapped, and numbered requests tie each answer to
 * its attempt.
 */
package com.cyvevel.sync;

import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.ActivityCallback;
import com.cyvevel.sync.core.ClickHandler;
import com.cyvevel.sync.core.PreferenceChangeListener;
import com.cyvevel.sync.core.ResponseCallback;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.StorageUtils;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.UiStyles;

/**
 * "截图设置": switches the floating screenshot button (ScreenshotService) on and off, and the
 * accessibility service's keep-alive notification; opens the battery optimisation exemption. A start checks
 * membership (features.screenshot), overlay permission and storage access, then captures through
 * the accessibility service when the system has it switched on, else asks for a screen capture
 * grant.
 */
public final class ScreenshotActivity extends SwipeBackActivity {
    public static final int DEFAULT_MODE = 0;

    /**
     * Main-thread handler that receives the service's startup answer through the ResultReceiver.
     * It is cleared in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Kept here: the preferences hold their listeners weakly. */
    public final PreferenceChangeListener settingsListener = new PreferenceChangeListener(0, this);
    public SessionClient membership;
    public TextView status;
    public TextView buttonSwitch;
    public TextView keepAliveSwitch;
    public ProgressBar progress;
    /** The latest service start; ActivityCallback drops the reports of older ones. */
    public int requestCounter;
    /**
     * True from a service start until its answer is handled. Together with awaitingPermission, it
     * blocks new starts and disables the switch.
     */
    public boolean pending;
    /** The latest membership check; ResponseCallback drops the answers of older ones. */
    public int permissionRequestId;
    /**
     * True while the membership check is out; takeScreenshot sets it back to false.
     */
    public boolean awaitingPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        membership = new SessionClient(this);
        buildContent();
        // Registered after buildContent, so the views already exist when a settings change is
        // delivered.
        getSharedPreferences("screenshot_settings", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(settingsListener);
        SwipeBackActivity.showGuideFor(this, SyncPage.SCREENSHOT);
    }

    @Override
    public void onDestroy() {
        getSharedPreferences("screenshot_settings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(settingsListener);
        // Drops any startup answer still queued here, since a ResultReceiver built with a handler
        // posts its results to that handler.
        handler.removeCallbacksAndMessages(null);
        membership.shutdown();
        super.onDestroy();
    }

    public final void buildContent() {
        // scale comes from the saved display size and multiplies every text size. density converts
        // dp to pixels; for example, the 10 dp status padding is 20 px at density 2.0.
        float scale = StorageUtils.displaySize(this).scale;
        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        title.setText("截图设置");
        title.setTextSize(15.0F * scale);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView statusView = new TextView(this);
        statusView.setText("截图保存到 Download/sync/截图");
        statusView.setTextSize(11.5F * scale);
        statusView.setTextColor(Color.rgb(174, 181, 194));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
        status = statusView;
        panel.addView(statusView);
        ProgressBar bar = new ProgressBar(this);
        bar.setVisibility(View.GONE);
        progress = bar;
        panel.addView(bar);
        // Both switches are kept in fields so updateUi can rewrite their text; the two plain
        // buttons are not stored.
        buttonSwitch = button("截图按钮", Color.rgb(18, 123, 112), new ClickHandler(0, this), panel, density, scale);
        keepAliveSwitch = button("无障碍保活", Color.rgb(18, 123, 112), new ClickHandler(3, this), panel, density, scale);
        button("后台运行权限", Color.rgb(29, 32, 38), new ClickHandler(4, this), panel, density, scale);
        TextView back = button("返回", Color.rgb(29, 32, 38), new ClickHandler(2, this), panel, density, scale);
        bindBackLongPress(back);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
        // Fills in the switch texts from the saved values before the screen is first shown.
        updateUi();
    }

    public final TextView button(String text, int color, ClickHandler onClick, LinearLayout panel, float density, float scale) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setContentDescription(text);
        button.setTextSize(12.5F * scale);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        // A 42 dp minimum height is 84 px at density 2.0; the 8 dp bottom margin spaces out the
        // stacked buttons.
        button.setMinHeight((int) (42 * density));
        button.setBackgroundColor(color);
        button.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (8 * density);
        panel.addView(button, params);
        return button;
    }

    /** The switches show the saved button_enabled, or that a start is under way, and keep_alive. */
    public final void updateUi() {
        boolean enabled = getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("button_enabled", false);
        // A start in progress wins over the saved value. While pending is set, the switch reads as
        // opening even if button_enabled is still false. It is also disabled, so a second tap
        // cannot begin another start.
        boolean starting = pending || awaitingPermission;
        buttonSwitch.setText("截图按钮\n" + (starting ? "正在开启…" : enabled ? "已开启 · 点击关闭" : "已关闭 · 点击开启"));
        buttonSwitch.setEnabled(!starting);
        boolean keepAlive = getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("keep_alive", false);
        keepAliveSwitch.setText("无障碍保活\n" + (keepAlive ? "已开启 · 点击关闭" : "已关闭 · 点击开启"));
    }

    public final void hideProgress() {
        progress.setVisibility(View.GONE);
        updateUi();
    }

    /** ClickHandler 0 with the button off: the membership check comes first (ResponseCallback 1). */
    public final void requestStart() {
        if (pending || awaitingPermission) {
            return;
        }
        // Both are set before the submit, so a tap during the check hits the guard above. The
        // incremented id goes with the callback, so only this check's answer is acted on.
        awaitingPermission = true;
        permissionRequestId++;
        progress.setVisibility(View.VISIBLE);
        status.setText("正在校验会员…");
        updateUi();
        SessionClient.submit(membership, 13, null, null, new ResponseCallback(permissionRequestId, 1, this), 6);
    }

    /**
     * A member's start: overlay permission and storage access, each missing one stops it with its
     * message and opens its system page; then the accessibility capture, or the screen capture grant.
     */
    public final void takeScreenshot() {
        awaitingPermission = false;
        // The membership check is over either way. hideProgress also refreshes the switch, so it
        // can be tapped again if a permission below turns out to be missing.
        hideProgress();
        // Each missing permission opens its settings page and ends this start. After granting it,
        // the user taps the switch again and the checks run from the top.
        if (!Settings.canDrawOverlays(this)) {
            status.setText("请允许 Sync 显示在其他应用上层后重试");
            openSettings(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        if (!StorageUtils.hasStorageAccess()) {
            status.setText("请允许 Sync 访问文件后重试，截图保存到 Download/sync/截图");
            // From API 30, storage access is granted on the all-files access page; on older
            // versions the app details page is opened instead.
            openSettings(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()))
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        // The accessibility capture needs API 30 (takeScreenshot).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && StorageUtils.isAccessibilityConnected(this)) {
            startScreenshotService(new Intent(this, ScreenshotService.class).putExtra("accessibility_capture", true));
            return;
        }
        status.setText("请在系统提示中允许 Sync 截取屏幕");
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Without the accessibility service, the system consent Intent is handed to ActionTask;
        // onActivityResult handles an answer that arrives under request code 83.
        new ActionTask(11, this, manager.createScreenCaptureIntent()).invoke();
    }

    public final void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 83 is handled here; all other results are passed over.
        if (requestCode != 83) {
            return;
        }
        // A refusal or missing data leaves the button off. awaitingPermission was already cleared
        // in takeScreenshot, so the switch stays tappable.
        if (resultCode != RESULT_OK || data == null) {
            status.setText("未获得截屏授权，截图按钮未开启");
            return;
        }
        // The whole consent Intent goes along as projection_consent for the service to use.
        startScreenshotService(new Intent(this, ScreenshotService.class).putExtra("projection_consent", data));
    }

    /**
     * The service answers once through startup_result: 1 started, 2 with startup_error (and
     * accessibility_reconnect, which opens the accessibility settings).
     */
    public final void startScreenshotService(Intent intent) {
        pending = true;
        // pending and the request number are set before anything can answer. For example, with
        // requestCounter at 2, this start gets 3, and every report of it, from the service or from
        // the catch below, is built with 3.
        final int request = ++requestCounter;
        status.setText("正在开启截图按钮…");
        updateUi();
        intent.putExtra("startup_result", new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                String message = "截图按钮已开启，退出 Sync 后显示";
                // Any code other than 1 counts as a failure; if startup_error is absent, the
                // generic message is shown.
                if (resultCode != 1) {
                    message = resultData.getString("startup_error", "截图按钮未开启");
                    if (resultData.getBoolean("accessibility_reconnect")) {
                        openSettings(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    }
                }
                new ActivityCallback(request, ScreenshotActivity.this).invoke(message);
            }
        });
        try {
            startForegroundService(intent);
        } catch (Throwable error) {
            // If the system refuses to start the service, the failure is reported under the same
            // request number a service answer would use.
            new ActivityCallback(request, this).invoke("系统无法启动截屏服务，请重试");
        }
    }
}
