package com.cyvevel.sync;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.cyvevel.sync.core.AccessibilityHelper;
import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.ClickHandler;
import com.cyvevel.sync.core.DragTouchListener;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.FlagState;
import com.cyvevel.sync.core.MembershipJobCallback;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.core.PointerPosition;
import com.cyvevel.sync.core.PointerState;
import com.cyvevel.sync.core.ProjectionCallback;
import com.cyvevel.sync.core.ResultValue;
import com.cyvevel.sync.core.ScreenshotForegroundHelper;
import com.cyvevel.sync.core.ScreenshotTask;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.StorageUtils;
import com.cyvevel.sync.core.TaskDispatcher;
import com.cyvevel.sync.core.UnitValue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that keeps a screenshot button floating over other apps, using either a media
 * projection grant or accessibility capture. The result receiver gets one report per start: code 1
 * on success, or code 2 with startup_error and accessibility_reconnect. It is then cleared, so a
 * later event cannot report twice.
 */
public final class ScreenshotService extends Service {
    public static volatile WeakReference instance;

    public SessionClient membership;
    public WindowManager windowManager;
    public MediaProjection mediaProjection;

    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;

    public android.widget.ImageButton floatingButton;

    public android.widget.TextView hintView;
    public android.view.WindowManager.LayoutParams buttonParams;

    public boolean destroyed;
    public boolean accessibilityMode;
    public boolean starting;
    public boolean connected;
    public boolean stopped;
    public boolean busy;
    public boolean pendingRetry;
    public long connectDeadline;
    public long lastEventTime;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public ResultReceiver resultReceiver;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
    public final ScreenshotTask bindTask = new ScreenshotTask(this, 2);

    public final android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
    public final ScreenshotTask overlayCheck = new ScreenshotTask(this, 3);
    public final ScreenshotTask retryTask = new ScreenshotTask(this, 4);

    public final ProjectionCallback projectionCallback = new ProjectionCallback(this);

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = new WeakReference(this);
        this.membership = new SessionClient(this);
        Object windowService = getSystemService("window");
        this.windowManager = (WindowManager) windowService;
        this.windowManager.getDefaultDisplay().getRealMetrics(this.displayMetrics);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (Checks.areEqual(intent != null ? intent.getAction() : null, "com.cyvevel.sync.STOP_SCREENSHOT")) {
            stopWithButtonDisabled();
            return 2;
        } else if (intent == null) {
            Object buttonPrefs = getSharedPreferences("screenshot_settings", 0);
            ((android.content.SharedPreferences) buttonPrefs).getClass();
            boolean buttonEnabled = ((android.content.SharedPreferences) buttonPrefs).getBoolean("button_enabled", false);
            Object modePrefs = getSharedPreferences("screenshot_settings", 0);
            ((android.content.SharedPreferences) modePrefs).getClass();
            boolean accessibility = ((android.content.SharedPreferences) modePrefs).getBoolean("accessibility_mode", false);
            WeakReference accessibilityRef = ScreenshotAccessibilityService.instance;
            boolean running = StorageUtils.isAccessibilityConnected(this);
            if (!buttonEnabled || !accessibility || !running) {
                stopWithButtonDisabled();
                return 2;
            }
        }

        if (intent != null) {
            Object result = (ResultReceiver) intent.getParcelableExtra("startup_result");
            if (result != null) {
                this.resultReceiver = (ResultReceiver) result;
            }
        }

        // The shown code never clears stopped, so once this instance has stopped, every later
        // start is refused until a new instance is created.
        if (stopped) {
            if (this.resultReceiver != null) {
                Bundle errorResult = new Bundle();
                errorResult.putString("startup_error", "截屏服务正在停止，请稍后重试");
                errorResult.putBoolean("accessibility_reconnect", false);
                this.resultReceiver.send(2, errorResult);
            }

            this.resultReceiver = null;
            stopSelf();
            return 2;
        } else if (connected) {
            markStarted();
            return accessibilityMode ? 1 : 2;
        } else if (starting) {
            return accessibilityMode ? 1 : 2;
        } else {
            // Set before startForeground so a second start arriving meanwhile takes the branch
            // above instead of starting again.
            starting = true;
            accessibilityMode = intent != null
                    ? intent.getBooleanExtra("accessibility_capture", false)
                    : getSharedPreferences("screenshot_settings", 0).getBoolean("accessibility_mode", false);
            // Media projection type, or special use for accessibility capture on API 34+
            int foregroundTypes = !accessibilityMode
                    ? 0x20
                    : Build.VERSION.SDK_INT >= 34 ? 0x40000000 : 0;

            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    ScreenshotForegroundHelper.startForegroundWithType(this, buildNotification(), foregroundTypes);
                } else {
                    startForeground(7301, buildNotification());
                }
            } catch (Exception foregroundError) {
                if (this.resultReceiver != null) {
                    Bundle foregroundResult = new Bundle();
                    foregroundResult.putString("startup_error", "系统无法启动截屏服务，请重试");
                    foregroundResult.putBoolean("accessibility_reconnect", false);
                    this.resultReceiver.send(2, foregroundResult);
                }

                this.resultReceiver = null;
                stopWithButtonDisabled();
                return 2;
            }

            Intent projectionIntent = intent != null
                    ? (Intent) intent.getParcelableExtra("projection_consent")
                    : null;
            // A start needs a grant (projection consent or accessibility mode), overlay
            // permission, and storage access. Storage access means all files access on API 30+, or
            // a readable external storage root (listFiles non-null) on pre-29 or legacy storage.
            boolean hasValidGrant = accessibilityMode || projectionIntent != null;
            if (hasValidGrant
                    && Settings.canDrawOverlays(this)
                    && (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()
                    || (Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy())
                    && Environment.getExternalStorageDirectory().listFiles() != null)) {
                SessionClient.submit(this.membership, 13, null, null, new MembershipJobCallback(5, this, new ActionTask(12, this, projectionIntent)), 6);
                return accessibilityMode ? 1 : 2;
            } else {
                if (this.resultReceiver != null) {
                    Bundle permissionResult = new Bundle();
                    permissionResult.putString("startup_error", "截屏授权不完整，请重新授权");
                    permissionResult.putBoolean("accessibility_reconnect", false);
                    this.resultReceiver.send(2, permissionResult);
                }

                this.resultReceiver = null;
                stopWithButtonDisabled();
                return 2;
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (this.resultReceiver != null) {
            Bundle stoppedResult = new Bundle();
            stoppedResult.putString("startup_error", "截屏服务已停止，请重新开启");
            stoppedResult.putBoolean("accessibility_reconnect", false);
            this.resultReceiver.send(2, stoppedResult);
        }

        this.resultReceiver = null;
        // Set before teardown so callbacks that run later (showMessage,
        // ensureAccessibilityConnected, showFloatingButton) return early.
        destroyed = true;
        // In accessibility mode the button stays enabled while the accessibility service is still
        // connected, which is the condition a sticky restart checks.
        if (accessibilityMode) {
            Object activeAccessibility = ScreenshotAccessibilityService.instance;
            if (!StorageUtils.isAccessibilityConnected(this)) {
                Object failedPrefs = getSharedPreferences("screenshot_settings", 0);
                ((android.content.SharedPreferences) failedPrefs).getClass();
                ((android.content.SharedPreferences) failedPrefs).edit().putBoolean("button_enabled", false).apply();

            }
        } else {
            Object serviceConnectPrefs = getSharedPreferences("screenshot_settings", 0);
            ((android.content.SharedPreferences) serviceConnectPrefs).getClass();
            ((android.content.SharedPreferences) serviceConnectPrefs).edit().putBoolean("button_enabled", false).apply();

        }

        if (AccessibilityHelper.getCurrentService() == this) {
            instance = null;
        }

        handler.removeCallbacksAndMessages(null);
        removeFloatingButton();
        removeHintView();
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
        }

        if (this.imageReader != null) {
            this.imageReader.close();
        }

        // The callback is unregistered before stop() so that stopping the projection does not
        // reach projectionCallback during teardown.
        if (this.mediaProjection != null) {
            this.mediaProjection.unregisterCallback(this.projectionCallback);
        }

        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
        }

        ((ExecutorService) this.membership.dispatcher).shutdownNow();
        this.executor.shutdown();
        // 1 is STOP_FOREGROUND_REMOVE, so the notification is removed too.
        stopForeground(1);
        super.onDestroy();
    }

    /**
     * Polls every 150 ms until the accessibility service instance exists. It gives up with an
     * error once uptime passes connectDeadline or the service is no longer reported connected.
     * Removing bindTask first keeps only one poll pending.
     */
    public final void ensureAccessibilityConnected() {
        if (!destroyed && !stopped && accessibilityMode) {
            handler.removeCallbacks(this.bindTask);
            Reference service = ScreenshotAccessibilityService.instance;
            if ((service != null ? (ScreenshotAccessibilityService) service.get() : null) != null) {
                connected = true;
                markStarted();
                hideOverlaysWhenReady();
            } else if (StorageUtils.isAccessibilityConnected(this) && SystemClock.uptimeMillis() < connectDeadline) {
                handler.postDelayed(this.bindTask, 150L);
            } else {
                abortWithError("Sync 截屏尚未连接，请在无障碍设置中关闭后重新开启", true);
            }
        }
    }

    /**
     * Saves the mode and enables the button so a restart with a null intent can resume, then
     * reports success once.
     */
    public final void markStarted() {
        starting = false;
        Object accessibilityPrefs = getSharedPreferences("screenshot_settings", 0);
        ((android.content.SharedPreferences) accessibilityPrefs).getClass();
        ((android.content.SharedPreferences) accessibilityPrefs).edit().putBoolean("accessibility_mode", accessibilityMode).apply();
        Object legacyPrefs = getSharedPreferences("screenshot_settings", 0);
        ((android.content.SharedPreferences) legacyPrefs).getClass();
        ((android.content.SharedPreferences) legacyPrefs).edit().putBoolean("button_enabled", true).apply();

        if (this.resultReceiver != null) {
            this.resultReceiver.send(1, Bundle.EMPTY);
        }

        this.resultReceiver = null;
    }

    public final void showMessage(String message) {
        if (destroyed) {
            return;
        }

        showHintView(message);
        handler.postDelayed(new ScreenshotTask(this, 5), 950L);
    }

    /**
     * The message stays on screen for 1500 ms before ScreenshotTask 0 runs. The button is removed
     * at once and stays away because showFloatingButton returns early once stopped is set.
     */
    public final void abortWithError(String message, boolean reconnect) {
        stopped = true;
        connected = false;
        Object failedPrefs = getSharedPreferences("screenshot_settings", 0);
        ((android.content.SharedPreferences) failedPrefs).getClass();
        ((android.content.SharedPreferences) failedPrefs).edit().putBoolean("button_enabled", false).apply();
        if (this.resultReceiver != null) {
            Bundle errorResult = new Bundle();
            errorResult.putString("startup_error", message);
            errorResult.putBoolean("accessibility_reconnect", reconnect);
            this.resultReceiver.send(2, errorResult);
        }

        this.resultReceiver = null;
        removeFloatingButton();
        showHintView(message);
        handler.postDelayed(new ScreenshotTask(this, 0), 1500L);
    }

    public final void showHintView(String message) {
        removeHintView();
        // No hint is shown without overlay permission, or while any activity of the app is
        // started.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        Application app = getApplication();
        app.getClass();
        if (((SyncApplication) app).startedActivityCount > 0) {
            return;
        }

        android.widget.TextView hintView = new android.widget.TextView(this);
        hintView.setText(message);
        hintView.setTextSize(16.0F);
        hintView.setTextColor(-1);
        hintView.setGravity(17);
        hintView.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        android.graphics.drawable.GradientDrawable hintBackground = new android.graphics.drawable.GradientDrawable();
        hintBackground.setCornerRadius((float) dpToPx(6));
        hintBackground.setColor(android.graphics.Color.rgb(30, 33, 35));
        hintView.setBackground((android.graphics.drawable.Drawable) hintBackground);
        // Width is the smaller of 180 dp and screen width minus 40 dp. At density 2.75 on a 1080
        // px screen, 495 px is chosen over 970 px. 2038 is TYPE_APPLICATION_OVERLAY. Flags 24 make
        // the hint unfocusable and untouchable, so touches pass through. -3 is TRANSLUCENT.
        android.view.WindowManager.LayoutParams hintParams = new android.view.WindowManager.LayoutParams(Math.min(dpToPx(180), this.displayMetrics.widthPixels - dpToPx(40)), -2, 2038, 24, -3);
        hintParams.gravity = 17;
        try {
            WindowManager manager = this.windowManager;
            if (manager == null) {
                Checks.throwUninitializedProperty("windows");
            }

            manager.addView((android.view.View) hintView, (android.view.ViewGroup.LayoutParams) hintParams);
            // Assigned only after addView succeeds. A failed add leaves hintView null, so it does
            // not block showFloatingButton.
            this.hintView = hintView;
        } catch (Throwable _activityError) {
        }
    }

    public final void removeHintView() {
        if (this.hintView != null) {
            try {
                WindowManager manager = this.windowManager;
                if (manager == null) {
                    Checks.throwUninitializedProperty("windows");
                }

                // Immediate removal ensures the old view is gone before showHintView adds a new
                // one.
                manager.removeViewImmediate(this.hintView);
            } catch (Throwable _activityError) {
            }
        }

        this.hintView = null;
    }

    public final void showFloatingButton() {
        if (!destroyed && !stopped) {
            Object buttonPrefs = getSharedPreferences("screenshot_settings", 0);
            ((android.content.SharedPreferences) buttonPrefs).getClass();
            boolean buttonEnabled = ((android.content.SharedPreferences) buttonPrefs).getBoolean("button_enabled", false);
            boolean isConnected = connected;
            Application app = getApplication();
            app.getClass();
            boolean appInForeground = ((SyncApplication) app).startedActivityCount > 0;
            boolean isBusy = busy;
            boolean hintShown = hintView != null;
            // The button appears only when it is enabled, connected, idle, no hint is showing, and
            // no activity of the app is started.
            if (!buttonEnabled || !isConnected || appInForeground || isBusy || hintShown) {
                return;
            } else if (!Settings.canDrawOverlays(this)) {
                stopWithButtonDisabled();
                return;
            } else if (floatingButton != null) {
                return;
            } else {
                int buttonSize = dpToPx(40);
                Object p = buttonParams;
                // The params are created once and reused, so a position changed through them
                // survives removing and showing the button again. Gravity 51 (TOP|LEFT) makes x
                // and y absolute. The start is 20 dp from the right edge, vertically centred. At
                // 1080x2400 px and density 2.75 the size is 110 px, so x = 915 and y = 1145. Flags
                // 40 (not focusable, not touch modal) let touches outside the button reach the app
                // below.
                if (buttonParams == null) {
                    p = new android.view.WindowManager.LayoutParams(buttonSize, buttonSize, 2038, 40, -3);
                    ((android.view.WindowManager.LayoutParams) p).gravity = 51;
                    ((android.view.WindowManager.LayoutParams) p).x = this.displayMetrics.widthPixels - buttonSize - dpToPx(20);
                    ((android.view.WindowManager.LayoutParams) p).y = (this.displayMetrics.heightPixels - buttonSize) / 2;
                    buttonParams = (android.view.WindowManager.LayoutParams) p;
                }

                android.widget.ImageButton button = new android.widget.ImageButton(this);
                button.setImageResource(R.drawable.ic_screenshot);
                button.setContentDescription("\u622a\u5c4f");
                button.setTooltipText("\u622a\u5c4f");
                button.setPadding(dpToPx(9), dpToPx(9), dpToPx(9), dpToPx(9));
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setShape(1);
                bg.setColor(android.graphics.Color.rgb(18, 123, 112));
                button.setBackground((android.graphics.drawable.Drawable) bg);
                button.setElevation((float) dpToPx(3));
                button.setOnClickListener(new ClickHandler(1, this));
                PointerState firstPointer = new PointerState();
                PointerState secondPointer = new PointerState();
                PointerPosition firstPosition = new PointerPosition();
                PointerPosition secondPosition = new PointerPosition();
                FlagState firstFlag = new FlagState();
                FlagState secondFlag = new FlagState();
                // The press task shares its flag with the touch listener
                TaskDispatcher pressTask = new TaskDispatcher(17, secondFlag, this);
                int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                button.setOnTouchListener(new DragTouchListener(firstPointer, secondPointer, firstPosition, (android.view.WindowManager.LayoutParams) p, secondPosition, firstFlag, secondFlag, this, pressTask, touchSlop, button));
                Object result;
                try {
                    WindowManager manager = windowManager;
                    if (manager == null) {
                        Checks.throwUninitializedProperty("windows");
                    }

                    manager.addView(button, (android.view.ViewGroup.LayoutParams) p);
                    // floatingButton is set only after addView succeeds. A failed add aborts with
                    // an error instead.
                    floatingButton = button;
                    result = UnitValue.INSTANCE;
                } catch (Throwable error) {
                    result = new Failure(error);
                }

                if (ResultValue.exceptionOf(result) != null) {
                    abortWithError("无法显示悬浮窗，请重新授权", false);
                    return;
                }
            }
        }
    }

    /**
     * While no activity of the app is started, overlayCheck is scheduled 200 ms later. Once one is
     * started, both overlays are removed and no check is scheduled.
     */
    public final void hideOverlaysWhenReady() {
        handler.removeCallbacks(this.overlayCheck);
        Application app = getApplication();
        app.getClass();
        if (((SyncApplication) app).startedActivityCount > 0) {
            removeFloatingButton();
            removeHintView();
        } else {
            handler.postDelayed(this.overlayCheck, 200L);
        }
    }

    public final void removeFloatingButton() {
        if (floatingButton != null) {
            try {
                WindowManager manager = windowManager;
                if (manager == null) {
                    Checks.throwUninitializedProperty("windows");
                }

                manager.removeViewImmediate(floatingButton);
            } catch (Throwable _activityError) {
            }
        }

        floatingButton = null;
    }

    public final void stopWithButtonDisabled() {
        stopped = true;
        connected = false;
        Object buttonPrefs = getSharedPreferences("screenshot_settings", 0);
        ((android.content.SharedPreferences) buttonPrefs).getClass();
        ((android.content.SharedPreferences) buttonPrefs).edit().putBoolean("button_enabled", false).apply();
        // Clears every pending poll and hint timer before stopping, so none runs against a
        // stopping service.
        handler.removeCallbacksAndMessages(null);
        removeFloatingButton();
        removeHintView();
        stopSelf();
    }

    public final int dpToPx(int value) {
        // The result is truncated, not rounded: 9 dp at density 2.75 gives 24 px.
        return (int) ((float) value * getResources().getDisplayMetrics().density);
    }

    public final Notification buildNotification() {
        Object notificationService = getSystemService("notification");
        notificationService.getClass();

        ((NotificationManager) notificationService).createNotificationChannel(new NotificationChannel("sync_screenshot", "\u622a\u5c4f", 2));

        // The flags are FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT. Immutability is required for
        // PendingIntents on API 31+.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, (new Intent(this, ScreenshotService.class)).setAction("com.cyvevel.sync.STOP_SCREENSHOT"), 67108864 | 134217728);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ScreenshotActivity.class), 67108864 | 134217728);

        Notification notification = (new Notification.Builder(this, "sync_screenshot")).setSmallIcon(R.drawable.ic_screenshot).setContentTitle("Sync 截图按钮已开启").setContentText("离开 Sync 后显示，返回应用自动隐藏").setOngoing(true).setContentIntent(pendingIntent).addAction((new Notification.Action.Builder(null, "停止截屏", stopIntent)).build()).build();
        return notification;
    }
}
