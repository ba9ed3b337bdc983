/*
 * Hosts the recording screen, which has two layouts: a menu and a recorder control panel. The
 * recorderPage flag picks the layout, and buildContentView rebuilds the whole view tree in code
 * each time that flag changes. The UI reads the shared RecordingService.state, refreshed through
 * refreshUi by a CHANGED broadcast receiver and by tickRunnable on the main handler; onResume
 * starts both and onPause stops both. startRecording runs a chain of guards (already active or
 * starting, first-use guide, microphone permission, storage access) before it asks for a
 * foreground RecordingService start. The permission result and the return from system settings
 * both call startRecording again.
 */
package com.cyvevel.sync;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ActionListener;
import com.cyvevel.sync.core.EnumEntryIterator;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.DisplaySize;
import com.cyvevel.sync.core.ListUtils;
import com.cyvevel.sync.core.PermissionUtils;
import com.cyvevel.sync.core.PollTask;
import com.cyvevel.sync.core.RecordingState;
import com.cyvevel.sync.core.RecordingStatus;
import com.cyvevel.sync.core.StringHelpers;
import com.cyvevel.sync.core.SyncPage;

import java.io.File;
import java.util.Locale;

/** 录音页：录音菜单与录音控制两种界面。 */
public final class RecordingActivity extends SwipeBackActivity {

    /**
     * Request code sent with the RECORD_AUDIO request; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int REQ_RECORD_AUDIO = 2402;
    /**
     * Saved-state key for recorderPage. It is separate from the "open_recorder" intent extra,
     * which is only read when there is no saved state.
     */
    private static final String EXTRA_RECORDER_PAGE = "recorder_page";

    /**
     * statusView exists on both layouts. timerView, actionButton and infoView exist only on the
     * recorder page, and recordButton only on the menu; the others stay null, and refreshUi checks
     * for that.
     */
    public TextView statusView;
    public TextView timerView;
    public TextView actionButton;
    public TextView recordButton;
    public TextView infoView;
    /**
     * Set just before a settings screen is launched from startRecording, then consumed in onResume
     * to re-check storage and retry the start.
     */
    public boolean awaitingSettings;
    /**
     * True from the moment a service start is requested until the first CHANGED broadcast or a
     * failure. It blocks a second start and takes priority over the service state in button
     * labels.
     */
    public boolean starting;
    public boolean recorderPage;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on each CHANGED broadcast: it clears the local starting flag, redraws from the service
     * state, and re-arms the one-second tick only while recording is active. The removeCallbacks
     * call before posting keeps at most one pending tick.
     */
    public final BroadcastReceiver changedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            starting = false;
            refreshUi();
            handler.removeCallbacks(tickRunnable);
            if (RecordingService.state.isActive()) handler.postDelayed(tickRunnable, 1000);
        }
    };
    /**
     * keepScreenOn mirrors whether FLAG_KEEP_SCREEN_ON is currently set, so refreshUi only touches
     * the window flag when the recording state flips.
     */
    public boolean receiverRegistered, keepScreenOn;

    /**
     * Runnable posted on handler by the receiver and by onResume, and removed in onPause and
     * onDestroy.
     */
    public final PollTask tickRunnable = new PollTask(3, this);

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Saved state wins over the launch intent, so a recreated activity stays on the layout it
        // was showing.
        recorderPage = savedState != null
                ? savedState.getBoolean(EXTRA_RECORDER_PAGE)
                : getIntent().getBooleanExtra("open_recorder", false);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        buildContentView();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_RECORDER_PAGE, recorderPage);
        super.onSaveInstanceState(outState);
    }

    @Override public final void onBackPressed() {
        // On the recorder page, back returns to the menu by rebuilding the views in place, without
        // finishing the activity.
        if (recorderPage) {
            recorderPage = false;
            buildContentView();
            return;
        }
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    public final void buildContentView() {
        // Clears the page-specific views before rebuilding, so the views for the layout not being
        // built stay null and refreshUi never writes into a detached view tree.
        timerView = null;
        actionButton = null;
        recordButton = null;
        infoView = null;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = createTextView(recorderPage ? "录音" : "录音功能", 19f, Color.WHITE, true);
        content.addView(title, matchWrapWithBottomMargin(8));
        statusView = createSecondaryText(this, "录音保存到 Download/sync/录音", 11f);
        content.addView(statusView, matchWrapWithBottomMargin(12));

        if (recorderPage) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.ic_microphone);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    dpToPx(32), dpToPx(32));
            iconParams.gravity = Gravity.CENTER;
            iconParams.bottomMargin = dpToPx(10);
            content.addView(icon, iconParams);

            timerView = createTextView("00:00", 27f, Color.WHITE, true);
            content.addView(timerView, matchWrapWithBottomMargin(10));

            actionButton = createButton("开始录音", true, new ActionListener(this, 0));
            content.addView(actionButton, matchWrapWithBottomMargin(8));

            infoView = createSecondaryText(this,
                    "录音期间默认常亮。手动息屏或返回其他页面后，录音仍继续。停止并保存后可播放或导出。",
                    10.5f);
            content.addView(infoView, matchWrapWithBottomMargin(12));

            TextView recordingsButton = createButton("查看已录制音频", false, new ActionListener(this, 1));
            content.addView(recordingsButton, matchWrapWithBottomMargin(8));

            TextView back = createButton("返回录音菜单", false, new ActionListener(this, 2));
            content.addView(back, matchWrapWithBottomMargin(0));
        } else {
            recordButton = createIconRow(R.drawable.ic_microphone,
                    new ActionListener(this, 3),
                    "录音", "息屏继续 · M4A 音频");
            content.addView(recordButton, matchWrapWithBottomMargin(8));

            TextView recordingsButton = createIconRow(R.drawable.ic_audio,
                    new ActionListener(this, 4),
                    "查看已录制音频", "播放 · 长按管理与导出");
            content.addView(recordingsButton, matchWrapWithBottomMargin(10));

            TextView back = createButton("返回主页", false, new ActionListener(this, 5));
            content.addView(back, matchWrapWithBottomMargin(0));
        }

        // Top padding of 36dp keeps the content below the 25dp clock strip that is drawn over the
        // scroll view.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(dpToPx(32), dpToPx(36), dpToPx(32), dpToPx(52));
        scrollView.addView(content);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 9, 12));
        root.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The system UI flags set in onCreate hide the status bar, so this clock shows the time in
        // the top strip. Both formats are set to HH:mm, so it is 24-hour whatever the system
        // setting.
        TextClock statusBarClock = new TextClock(this);
        statusBarClock.setFormat12Hour("HH:mm");
        statusBarClock.setFormat24Hour("HH:mm");
        statusBarClock.setTextSize(scaledTextSize(12f));
        statusBarClock.setGravity(Gravity.CENTER);
        statusBarClock.setTextColor(Color.WHITE);
        statusBarClock.setBackgroundColor(Color.rgb(8, 9, 12));
        root.addView(statusBarClock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(25), Gravity.TOP));

        setContentView(root);
        // Fills the new views from the current service state at once, without waiting for the next
        // tick or broadcast.
        refreshUi();
    }

    /**
     * Builds a two-line row from a secondary button, then overrides its text, a smaller size, a
     * left icon and vertical centring. refreshUi later rewrites recordButton with the same detail
     * suffix, so the two texts must match.
     */
    public final TextView createIconRow(int iconId, final ActionCallback onClick, String title, String detail) {
        TextView row = createButton(title, false, onClick);
        row.setText(title + "\n" + detail);
        row.setTextSize(scaledTextSize(11.5f));
        row.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        row.setCompoundDrawablePadding(dpToPx(6));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Gray text in the standard TextView style, used for the status and info lines.
     */
    public static TextView createSecondaryText(final RecordingActivity activity, String value, float size) {
        return activity.createTextView(value, size, Color.rgb(174, 181, 194), false);
    }

    /**
     * Reads the display_size preference on every call, defaulting to "standard". The loop takes
     * the first DisplaySize whose key equals it; an unknown key falls back to STANDARD. For
     * example, a matched scale of 1.2 turns a base of 12 into 14.4.
     */
    public final float scaledTextSize(float base) {
        String id = getSharedPreferences("sync_file_settings", MODE_PRIVATE)
                .getString("display_size", "standard");
        // 按偏好中的显示尺寸查找缩放比例，找不到时用标准尺寸
        DisplaySize match = null;
        EnumEntryIterator iterator = new EnumEntryIterator(DisplaySize.entries);
        while (iterator.hasNext()) {
            DisplaySize candidate = (DisplaySize) iterator.next();
            if (candidate.key.equals(id)) {
                match = candidate;
                break;
            }
        }
        return base * (match == null ? DisplaySize.STANDARD : match).scale;
    }

    /**
     * Every text view goes through scaledTextSize, so sizes follow the preference when the views
     * are built. Font padding is off, with 2dp extra spacing and a 1.05 multiplier between lines.
     */
    public final TextView createTextView(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(scaledTextSize(size));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dpToPx(2), 1.05f);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    /**
     * Pill-shaped button: a 22dp corner radius on a 44dp minimum height gives round ends. Primary
     * buttons are blue and others dark. The ripple has no mask, so it is bounded by the background
     * shape, and the label doubles as the content description.
     */
    public final TextView createButton(String text, boolean primary, final ActionCallback onClick) {
        TextView button = createTextView(text, 12.5f, Color.WHITE, true);
        button.setMinimumHeight(dpToPx(44));
        button.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        ColorStateList ripple = ColorStateList.valueOf(Color.argb(35, 255, 255, 255));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.rgb(53, 132, 247) : Color.rgb(20, 22, 27));
        background.setCornerRadius(dpToPx(22));
        button.setBackground(new RippleDrawable(ripple, background, null));
        button.setContentDescription(text);
        button.setFocusable(true);
        button.setOnClickListener(new ClickListener(9, onClick));
        return button;
    }

    public final LinearLayout.LayoutParams matchWrapWithBottomMargin(int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpToPx(bottom);
        return params;
    }

    /**
     * Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so
     * 28px.
     */
    public final int dpToPx(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Each guard returns early, in this order: already active, start already pending, first-use
     * guide shown, microphone not granted, storage not accessible.
     */
    public final void startRecording() {
        if (RecordingService.state.isActive()) return;
        if (starting) return;
        if (showFirstUseGuide(SyncPage.RECORDING, new ActionListener(this, 6))) return;
        // The permission dialog result comes back through onRequestPermissionsResult, which calls
        // this method again, so every guard runs again.
        if (Checks.checkRecordAudioPermission(this) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        // 是否已能访问外部存储
        boolean storageReady = sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
                || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                && Environment.getExternalStorageDirectory().listFiles() != null;
        if (!storageReady) {
            // R+ without legacy storage goes to the all-files-access screen for this package;
            // every other case goes to the app details page.
            Intent intent = sdk >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()
                    ? new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName()))
                    : new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
            try {
                // Set before launching, so onResume can tell that the user is returning from
                // settings. It is reset when the launch throws, so no retry happens later.
                awaitingSettings = true;
                startActivity(intent);
            } catch (Throwable e) {
                awaitingSettings = false;
                statusView.setText("请在系统设置允许文件访问后重试");
            }
            return;
        }
        // starting is set before refreshUi, so the action button shows the preparing label and is
        // disabled while the service spins up.
        starting = true;
        statusView.setText("正在准备麦克风…");
        refreshUi();
        try {
            startForegroundService(new Intent(this, RecordingService.class)
                    .setAction("com.cyvevel.sync.recording.START"));
        } catch (Throwable e) {
            starting = false;
            // When the exception has no message, only the fixed prefix is shown.
            statusView.setText("系统无法开启录音：" + (e.getMessage() == null ? "" : e.getMessage()));
            if (actionButton != null) actionButton.setEnabled(true);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_RECORD_AUDIO) return;
        // An empty grantResults array is what Android returns when the request is cancelled, so it
        // is treated as a denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            statusView.setText("未允许麦克风，录音尚未开始。可在系统设置中授权。");
            return;
        }
        // Re-enters the full guard chain, so the storage check still runs after the microphone is
        // granted.
        startRecording();
    }

    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.cyvevel.sync.recording.CHANGED");
        int sdk = Build.VERSION.SDK_INT;
        // Android 13+ requires an explicit export flag, and the receiver is registered as not
        // exported. Older versions instead register it with a package-scoped permission, so only
        // senders holding that permission reach it. From Q onward the op-package name is tried as
        // a fallback, and the method throws if neither permission is held.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) registerReceiver(changedReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        else {
            String permission = getApplicationContext().getPackageName()
                    + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            if (PermissionUtils.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (sdk >= Build.VERSION_CODES.Q) {
                    permission = getOpPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                    if (PermissionUtils.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                        throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
                } else throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
            }
            registerReceiver(changedReceiver, filter, permission, null);
        }
        receiverRegistered = true;
        // Returning from a settings screen launched by startRecording: the same storage expression
        // is evaluated again, and the start is retried only if access now holds.
        if (awaitingSettings) {
            awaitingSettings = false;
            boolean storageReady = sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
                    || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                    && Environment.getExternalStorageDirectory().listFiles() != null;
            if (storageReady) startRecording(); else statusView.setText("未获得存储权限，录音尚未开始");
        }
        // Removing the tick before posting it starts polling at once without stacking a second
        // tick on the queue.
        handler.removeCallbacks(tickRunnable); handler.post(tickRunnable);
    }
    @Override public final void onPause() {
        // Recording continues in the service after pause. Only this screen's polling, broadcast
        // receiver and keep-screen-on flag are released here.
        handler.removeCallbacks(tickRunnable);
        if (receiverRegistered) { unregisterReceiver(changedReceiver); receiverRegistered = false; }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); keepScreenOn = false;
        super.onPause();
    }
    @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

    public final void refreshUi() {
        RecordingStatus recording = RecordingService.state;
        // Elapsed time counts only in RECORDING and is clamped at zero. For example, 125,000 ms
        // gives 125000/60000 = 2 minutes and 125 % 60 = 5 seconds, shown as "02:05". Minutes do
        // not wrap, so one hour shows "60:00".
        long elapsed = recording.state == RecordingState.RECORDING
                ? Math.max(0, SystemClock.elapsedRealtime() - recording.startedAt)
                : 0;
        if (timerView != null) setTextIfChanged(
                timerView, String.format(Locale.ROOT, "%02d:%02d", elapsed / 60000, elapsed / 1000 % 60));
        // The service message replaces the status line only when no local start is pending and the
        // service is not IDLE. Otherwise the save-location hint or a local error stays.
        if (!starting && recording.state != RecordingState.IDLE) setTextIfChanged(statusView, recording.message);
        if (recordButton != null) {
            setTextIfChanged(recordButton, (recording.isActive() ? "继续录音" : "录音") + "\n息屏继续 · M4A 音频");
        }
        if (actionButton != null) {
            // Label priority: a local pending start first, then STARTING, SAVING and RECORDING,
            // and otherwise the start label.
            setTextIfChanged(actionButton,
                    starting ? "正在准备…" : recording.state == RecordingState.STARTING ? "正在准备…"
                            : recording.state == RecordingState.SAVING ? "正在保存…"
                                    : recording.state == RecordingState.RECORDING ? "停止并保存"
                                            : "开始录音");
            // The button is disabled while a start is pending or the service is STARTING or
            // SAVING, and it is dimmed to 0.6 alpha to show that.
            actionButton.setEnabled(!starting && !ListUtils.listOf(new RecordingState[] {
                    RecordingState.STARTING,
                    RecordingState.SAVING}).contains(recording.state));
            actionButton.setAlpha(actionButton.isEnabled() ? 1f : 0.6f);
        }
        if (infoView != null) {
            // After a save, the info line shows only the saved file's name. While a start is
            // pending, or when there is no saved path, it shows the default hint.
            setTextIfChanged(infoView, !starting && !StringHelpers.isBlank(recording.savedPath)
                    ? "已保存：" + new File(recording.savedPath).getName()
                    + "\n进入音频文件页可播放，长按文件可导出。"
                    : "录音期间默认常亮。手动息屏或返回其他页面后，录音仍继续。停止并保存后可播放或导出。");
        }
        // The screen stays on only while actually recording, so STARTING and SAVING let it sleep.
        boolean active = recording.state == RecordingState.RECORDING;
        if (active != keepScreenOn) { keepScreenOn = active; if (active) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    }

    public static void setTextIfChanged(
            TextView view, String value) {
        // Compares string forms so that unchanged text is not reset on every one-second tick.
        if (!Checks.areEqual(view.getText().toString(), value)) view.setText(value);
    }

    public final void openRecordingsDirectory() {
        try {
            // The recordings folder is Download/sync/录音 in public storage; it is created when
            // missing, and a failed mkdirs turns into the caught exception below.
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync/录音");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("无法创建录音目录");
            // Hands the folder path to MainActivity. CLEAR_TOP with SINGLE_TOP brings an existing
            // instance forward, and this activity finishes.
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("open_directory", directory.getAbsolutePath())
                    .putExtra("return_recording", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } catch (Throwable e) {
            // Any failure stays on this screen and shows the exception message, or a generic text
            // when there is none.
            statusView.setText(e.getMessage() == null ? "无法打开录音目录" : e.getMessage());
        }
    }

}
