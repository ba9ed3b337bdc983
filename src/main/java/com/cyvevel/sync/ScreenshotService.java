/*
 * Runs a foreground service that, after startup checks, shows a draggable floating overlay button
 * while no activity of the app is started, and reports how startup ended to a ResultReceiver
 * passed in the start intent. onStartCommand either stops, replies again, waits, or begins a
 * start: it enters the foreground, checks the grant, overlay and storage permissions, then submits
 * the start work to SessionClient. markStarted replies with code 1; the error paths and onDestroy
 * reply with code 2 and a bundle, and every reply clears the receiver. The flags starting,
 * connected and stopped, together with the "screenshot_settings" preferences, decide what a
 * repeated or system-restarted start command does.
 */
package com.cyvevel.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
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
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.cyvevel.sync.core.AccessibilityHelper;
import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.ClickHandler;
import com.cyvevel.sync.core.DragTouchListener;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.FlagState;
import com.cyvevel.sync.core.JobRunnable;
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

public final class ScreenshotService extends Service {
    /**
     * Set in onCreate, so the running service can be reached without being kept alive; onDestroy
     * clears it only when AccessibilityHelper.getCurrentService() returns this service.
     */
    public static volatile WeakReference instance;

    public SessionClient membership;
    public WindowManager windowManager;
    public MediaProjection mediaProjection;

    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;

    public android.widget.ImageButton floatingButton;

    public android.widget.TextView hintView;
    public android.view.WindowManager.LayoutParams buttonParams;

    /**
     * destroyed is set only in onDestroy. starting is true from the start attempt until
     * markStarted. stopped is set by abortWithError and stopWithButtonDisabled and is never
     * cleared, so later start commands only reply with an error and stop. busy suppresses the
     * floating button.
     */
    public boolean destroyed;
    public boolean accessibilityMode;
    public boolean starting;
    public boolean connected;
    public boolean stopped;
    public boolean busy;
    public boolean pendingRetry;
    /**
     * An uptime limit in milliseconds; once SystemClock.uptimeMillis() reaches it,
     * ensureAccessibilityConnected stops polling and aborts.
     */
    public long connectDeadline;
    public long lastEventTime;

    /**
     * Bound to the main looper, so every posted task runs on the main thread. onDestroy and
     * stopWithButtonDisabled cancel all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ResultReceiver resultReceiver;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
    /**
     * Kept as single instances so handler.removeCallbacks can cancel an earlier post before it is
     * posted again.
     */
    public final ScreenshotTask bindTask = new ScreenshotTask(this, 2);

    public final android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
    public final ScreenshotTask overlayCheck = new ScreenshotTask(this, 3);
    public final ScreenshotTask retryTask = new ScreenshotTask(this, 4);

    /**
     * Unregistered in onDestroy before the projection is stopped.
     */
    public final ProjectionCallback projectionCallback = new ProjectionCallback(this);

    @Override
    public final IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = new WeakReference(this);
        this.membership = new SessionClient(this);
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Real metrics include the system bars. These fixed pixel sizes place and size both
        // overlays, and they are read only once, here.
        this.windowManager.getDefaultDisplay().getRealMetrics(this.displayMetrics);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared null-safely; the notification's stop action sends this intent.
        // The receiver is not cleared here, so onDestroy replies to it later.
        if (Checks.areEqual(intent != null ? intent.getAction() : null, "com.cyvevel.sync.STOP_SCREENSHOT")) {
            stopWithButtonDisabled();
            return START_NOT_STICKY;
        } else if (intent == null) {
            boolean buttonEnabled = getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("button_enabled", false);
            boolean accessibility = getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("accessibility_mode", false);
            boolean running = StorageUtils.isAccessibilityConnected(this);
            if (!buttonEnabled || !accessibility || !running) {
                stopWithButtonDisabled();
                return START_NOT_STICKY;
            }
        }

        if (intent != null) {
            // Stored only when present, so an intent without one keeps the receiver given earlier.
            ResultReceiver result = intent.getParcelableExtra("startup_result");
            if (result != null) {
                this.resultReceiver = result;
            }
        }

        // Once stopped, this instance cannot start again; the caller gets code 2 and must start a
        // fresh service.
        if (stopped) {
            if (this.resultReceiver != null) {
                Bundle errorResult = new Bundle();
                errorResult.putString("startup_error", "截屏服务正在停止，请稍后重试");
                errorResult.putBoolean("accessibility_reconnect", false);
                this.resultReceiver.send(2, errorResult);
            }

            this.resultReceiver = null;
            stopSelf();
            return START_NOT_STICKY;
        } else if (connected) {
            // Already running: the start is confirmed again, and markStarted re-saves the flags
            // and replies with code 1.
            markStarted();
            return accessibilityMode ? START_STICKY : START_NOT_STICKY;
        } else if (starting) {
            // A start is already under way; the receiver stored above receives its outcome, so no
            // second attempt begins.
            return accessibilityMode ? START_STICKY : START_NOT_STICKY;
        } else {
            // Setting starting first makes any start command that arrives meanwhile take the
            // branch above.
            starting = true;
            accessibilityMode = intent != null
                    ? intent.getBooleanExtra("accessibility_capture", false)
                    : getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("accessibility_mode", false);
            // Media projection type, or special use for accessibility capture on API 34+
            int foregroundTypes = !accessibilityMode
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ScreenshotForegroundHelper.startForegroundWithType(this, buildNotification(), foregroundTypes);
                } else {
                    // Below Q the service enters the foreground without a type.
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
                return START_NOT_STICKY;
            }

            // Only the projection branch expects this consent. In accessibility mode it is null,
            // and the mode alone counts as the grant.
            Intent projectionIntent = intent != null
                    ? (Intent) intent.getParcelableExtra("projection_consent")
                    : null;
            boolean hasValidGrant = accessibilityMode || projectionIntent != null;
            // Storage passes with all-files access on API 30+, or when running below Q or with
            // legacy storage and the external storage root can be listed. For example, API 29 with
            // legacy storage and a listable root passes, and so does API 33 with all-files access
            // granted.
            if (hasValidGrant
                    && Settings.canDrawOverlays(this)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
                    || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                    && Environment.getExternalStorageDirectory().listFiles() != null)) {
                // The start work runs through the session client, carrying the consent intent. The
                // return value makes only accessibility mode sticky, which is what the null-intent
                // branch at the top handles.
                SessionClient.submit(this.membership, 13, null, null, new JobRunnable(5, this, new ActionTask(12, this, projectionIntent)), 6);
                return accessibilityMode ? START_STICKY : START_NOT_STICKY;
            } else {
                if (this.resultReceiver != null) {
                    Bundle permissionResult = new Bundle();
                    permissionResult.putString("startup_error", "截屏授权不完整，请重新授权");
                    permissionResult.putBoolean("accessibility_reconnect", false);
                    this.resultReceiver.send(2, permissionResult);
                }

                this.resultReceiver = null;
                stopWithButtonDisabled();
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public final void onDestroy() {
        // A caller still waiting for a reply learns that the service stopped.
        if (this.resultReceiver != null) {
            Bundle stoppedResult = new Bundle();
            stoppedResult.putString("startup_error", "截屏服务已停止，请重新开启");
            stoppedResult.putBoolean("accessibility_reconnect", false);
            this.resultReceiver.send(2, stoppedResult);
        }

        this.resultReceiver = null;
        destroyed = true;
        // In accessibility mode button_enabled stays true while the accessibility service is
        // connected, so a sticky restart with a null intent can pass the check in onStartCommand.
        if (accessibilityMode) {
            if (!StorageUtils.isAccessibilityConnected(this)) {
                getSharedPreferences("screenshot_settings", MODE_PRIVATE).edit().putBoolean("button_enabled", false).apply();

            }
        } else {
            getSharedPreferences("screenshot_settings", MODE_PRIVATE).edit().putBoolean("button_enabled", false).apply();

        }

        if (AccessibilityHelper.getCurrentService() == this) {
            instance = null;
        }

        // Pending tasks are cancelled first, so none can add views back after the overlays are
        // removed.
        handler.removeCallbacksAndMessages(null);
        removeFloatingButton();
        removeHintView();
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
        }

        if (this.imageReader != null) {
            this.imageReader.close();
        }

        if (this.mediaProjection != null) {
            // Unregistering before stop keeps the callback from reacting to this teardown's own
            // stop.
            this.mediaProjection.unregisterCallback(this.projectionCallback);
        }

        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
        }

        ((ExecutorService) this.membership.dispatcher).shutdownNow();
        // The dispatcher above is cut off with shutdownNow. This executor instead finishes the
        // tasks already queued and takes no new ones.
        this.executor.shutdown();
        // The notification is removed too.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Polls every 150 ms until ScreenshotAccessibilityService.instance holds a live object, then
     * marks the service connected and confirms the start. If the accessibility service stops
     * reporting connected, or the deadline passes, it aborts and asks the caller to reconnect.
     * With a deadline 3000 ms ahead, that allows about 20 polls. It does nothing once the service
     * is destroyed or stopped, or when not in accessibility mode.
     */
    public final void ensureAccessibilityConnected() {
        if (!destroyed && !stopped && accessibilityMode) {
            // Removing the task first leaves at most one poll pending.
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
     * Saving the mode and button_enabled lets a later restart with a null intent pass the checks
     * in onStartCommand. Code 1 carries an empty bundle.
     */
    public final void markStarted() {
        starting = false;
        getSharedPreferences("screenshot_settings", MODE_PRIVATE).edit().putBoolean("accessibility_mode", accessibilityMode).apply();
        getSharedPreferences("screenshot_settings", MODE_PRIVATE).edit().putBoolean("button_enabled", true).apply();

        if (this.resultReceiver != null) {
            this.resultReceiver.send(1, Bundle.EMPTY);
        }

        this.resultReceiver = null;
    }

    /**
     * Ignored after onDestroy, since the window may be gone. Otherwise the hint is shown and a
     * follow-up task is posted after 950 ms.
     */
    public final void showMessage(String message) {
        if (destroyed) {
            return;
        }

        showHintView(message);
        handler.postDelayed(new ScreenshotTask(this, 5), 950L);
    }

    /**
     * Unlike stopWithButtonDisabled, this keeps pending callbacks and the hint. It removes only
     * the button and defers the next task by 1500 ms, so the message stays readable. The reconnect
     * flag goes to the caller in the code 2 bundle.
     */
    public final void abortWithError(String message, boolean reconnect) {
        stopped = true;
        connected = false;
        getSharedPreferences("screenshot_settings", MODE_PRIVATE).edit().putBoolean("button_enabled", false).apply();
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
        // Any old hint is removed first, so at most one hint is shown.
        removeHintView();
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        // While any activity of the app is started, no hint is drawn over it.
        if (((SyncApplication) getApplication()).startedActivityCount > 0) {
            return;
        }

        android.widget.TextView hintView = new android.widget.TextView(this);
        hintView.setText(message);
        hintView.setTextSize(16.0F);
        hintView.setTextColor(android.graphics.Color.WHITE);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        android.graphics.drawable.GradientDrawable hintBackground = new android.graphics.drawable.GradientDrawable();
        hintBackground.setCornerRadius(dpToPx(6));
        hintBackground.setColor(android.graphics.Color.rgb(30, 33, 35));
        hintView.setBackground(hintBackground);
        // Width is the smaller of 180 dp and screen width minus 40 dp. At density 2.75 on a 1080
        // px screen, 495 px is chosen over 970 px. The hint is unfocusable and untouchable, so
        // touches pass through.
        android.view.WindowManager.LayoutParams hintParams = new android.view.WindowManager.LayoutParams(Math.min(dpToPx(180), this.displayMetrics.widthPixels - dpToPx(40)), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        hintParams.gravity = Gravity.CENTER;
        // If adding the view fails, the failure is swallowed and hintView stays null.
        try {
            WindowManager manager = this.windowManager;
            if (manager == null) {
                Checks.throwUninitializedProperty("windows");
            }

            manager.addView(hintView, hintParams);
            this.hintView = hintView;
        } catch (Throwable ignored) {
        }
    }

    public final void removeHintView() {
        if (this.hintView != null) {
            try {
                WindowManager manager = this.windowManager;
                if (manager == null) {
                    Checks.throwUninitializedProperty("windows");
                }

                // The field is cleared even if removal throws, so a failed removal is not retried.
                manager.removeViewImmediate(this.hintView);
            } catch (Throwable ignored) {
            }
        }

        this.hintView = null;
    }

    public final void showFloatingButton() {
        // Each guard returns quietly, except missing overlay permission, which stops the whole
        // service. An open hint also blocks the button, and an existing button is never added
        // twice.
        if (!destroyed && !stopped) {
            boolean buttonEnabled = getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("button_enabled", false);
            boolean appInForeground = ((SyncApplication) getApplication()).startedActivityCount > 0;
            boolean hintShown = hintView != null;
            if (!buttonEnabled || !connected || appInForeground || busy || hintShown) {
                return;
            } else if (!Settings.canDrawOverlays(this)) {
                stopWithButtonDisabled();
                return;
            } else if (floatingButton != null) {
                return;
            } else {
                // 40 dp square; at density 2.75 it is 110 px.
                int buttonSize = dpToPx(40);
                android.view.WindowManager.LayoutParams params = buttonParams;
                // The params are created once and reused, so a position changed through them
                // survives removing and showing the button again. Gravity TOP|LEFT makes x
                // and y absolute. The start is 20 dp from the right edge, vertically centred. At
                // 1080x2400 px and density 2.75 the size is 110 px, so x = 915 and y = 1145. Not
                // focusable and not touch modal, the overlay lets touches outside the button reach
                // the app below.
                if (buttonParams == null) {
                    params = new android.view.WindowManager.LayoutParams(buttonSize, buttonSize, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.x = this.displayMetrics.widthPixels - buttonSize - dpToPx(20);
                    params.y = (this.displayMetrics.heightPixels - buttonSize) / 2;
                    buttonParams = params;
                }

                android.widget.ImageButton button = new android.widget.ImageButton(this);
                button.setImageResource(R.drawable.ic_screenshot);
                button.setContentDescription("\u622a\u5c4f");
                button.setTooltipText("\u622a\u5c4f");
                button.setPadding(dpToPx(9), dpToPx(9), dpToPx(9), dpToPx(9));
                android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
                background.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                background.setColor(android.graphics.Color.rgb(18, 123, 112));
                button.setBackground(background);
                button.setElevation(dpToPx(3));
                button.setOnClickListener(new ClickHandler(1, this));
                // Fresh state objects for each shown button, so drag and press state from an
                // earlier button does not carry over. The listener also gets the same params
                // object that is added to the window.
                PointerState firstPointer = new PointerState();
                PointerState secondPointer = new PointerState();
                PointerPosition firstPosition = new PointerPosition();
                PointerPosition secondPosition = new PointerPosition();
                FlagState firstFlag = new FlagState();
                FlagState secondFlag = new FlagState();
                // The press task shares its flag with the touch listener
                TaskDispatcher pressTask = new TaskDispatcher(17, secondFlag, this);
                // The system's scaled touch slop, passed to the touch listener.
                int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                button.setOnTouchListener(new DragTouchListener(firstPointer, secondPointer, firstPosition, params, secondPosition, firstFlag, secondFlag, this, pressTask, touchSlop, button));
                // The add yields UnitValue on success or a Failure holding the error. On failure
                // floatingButton stays null and the service aborts without a reconnect hint.
                Object result;
                try {
                    WindowManager manager = windowManager;
                    if (manager == null) {
                        Checks.throwUninitializedProperty("windows");
                    }

                    manager.addView(button, params);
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
     * While an activity of the app is started, both overlays are removed at once and nothing is
     * reposted. Otherwise overlayCheck is reposted after 200 ms, with any earlier post cancelled
     * first.
     */
    public final void hideOverlaysWhenReady() {
        handler.removeCallbacks(this.overlayCheck);
        if (((SyncApplication) getApplication()).startedActivityCount > 0) {
            removeFloatingButton();
            removeHintView();
        } else {
            handler.postDelayed(this.overlayCheck, 200L);
        }
    }

    /**
     * buttonParams is kept, so the next showFloatingButton reuses the last position.
     */
    public final void removeFloatingButton() {
        if (floatingButton != null) {
            try {
                WindowManager manager = windowManager;
                if (manager == null) {
                    Checks.throwUninitializedProperty("windows");
                }

                manager.removeViewImmediate(floatingButton);
            } catch (Throwable ignored) {
            }
        }

        floatingButton = null;
    }

    /**
     * Stops at once. The stored receiver is kept, so onDestroy sends it the stopped reply. The
     * pending callbacks are cleared before stopSelf, so no delayed task runs on a stopping
     * service.
     */
    public final void stopWithButtonDisabled() {
        stopped = true;
        connected = false;
        getSharedPreferences("screenshot_settings", MODE_PRIVATE).edit().putBoolean("button_enabled", false).apply();
        handler.removeCallbacksAndMessages(null);
        removeFloatingButton();
        removeHintView();
        stopSelf();
    }

    /**
     * Truncates toward zero: 9 dp at density 2.75 is 24.75, which becomes 24 px.
     */
    public final int dpToPx(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The channel is created again on each call with the same id, which the platform accepts. The
     * stop action sends the stop intent to this service, and tapping the notification opens
     * ScreenshotActivity.
     */
    public final Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        manager.createNotificationChannel(new NotificationChannel("sync_screenshot", "\u622a\u5c4f", NotificationManager.IMPORTANCE_LOW));

        PendingIntent stopIntent = PendingIntent.getService(this, 0, (new Intent(this, ScreenshotService.class)).setAction("com.cyvevel.sync.STOP_SCREENSHOT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ScreenshotActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return (new Notification.Builder(this, "sync_screenshot")).setSmallIcon(R.drawable.ic_screenshot).setContentTitle("Sync 截图按钮已开启").setContentText("离开 Sync 后显示，返回应用自动隐藏").setOngoing(true).setContentIntent(pendingIntent).addAction((new Notification.Action.Builder(null, "停止截屏", stopIntent)).build()).build();
    }
}
