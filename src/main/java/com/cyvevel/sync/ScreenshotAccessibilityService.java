/*
 * Keeps a handle to the connected accessibility service so captures can go through it, and mirrors
 * the keep_alive preference as a low-importance ongoing notification. When the system connects the
 * service, it publishes itself in instance and applies the switch. updateKeepAlive can be called
 * again whenever the switch changes. Unbinding or destruction clears instance and removes the
 * notification. capture asks the system for a screenshot and hands a software copy to the caller.
 */
package com.cyvevel.sync;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import com.cyvevel.sync.core.PairCallback;

import java.lang.ref.WeakReference;

/**
 * The accessibility service ScreenshotService captures through in accessibility mode (no screen
 * capture grant per start). instance is set while the system keeps it connected; while connected
 * and "无障碍保活" (screenshot_settings' keep_alive) is on, it shows an ongoing notification.
 */
public final class ScreenshotAccessibilityService extends AccessibilityService {
    public static final int KEEP_ALIVE_NOTIFICATION = 84;
    /**
     * Volatile, so any thread that reads it sees the latest connect or disconnect. Being a
     * WeakReference, it does not keep the service object alive.
     */
    public static volatile WeakReference instance;

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        // Set before updateKeepAlive, so the handle exists as soon as the service connects,
        // whatever the switch says.
        instance = new WeakReference(this);
        updateKeepAlive();
    }

    /** Shows or removes the keep-alive notification as the switch says. */
    public final void updateKeepAlive() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A missing key counts as off, so a fresh install shows no notification and any earlier
        // one is cancelled.
        if (!getSharedPreferences("screenshot_settings", MODE_PRIVATE).getBoolean("keep_alive", false)) {
            manager.cancel(KEEP_ALIVE_NOTIFICATION);
            return;
        }
        manager.createNotificationChannel(new NotificationChannel("sync_screenshot", "\u622a\u5c4f", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens the screenshot settings screen. FLAG_IMMUTABLE is
        // required for PendingIntents from API 31 on.
        PendingIntent settings = PendingIntent.getActivity(this, 0, new Intent(this, ScreenshotActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(KEEP_ALIVE_NOTIFICATION, new Notification.Builder(this, "sync_screenshot").setSmallIcon(R.drawable.ic_screenshot)
                .setContentTitle("Sync 无障碍保活已开启").setOngoing(true).setContentIntent(settings).build());
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Cleared on both unbind and destroy, whichever comes first, so later reads of instance
        // find null instead of a disconnected service.
        instance = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(KEEP_ALIVE_NOTIFICATION);
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        instance = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(KEEP_ALIVE_NOTIFICATION);
        super.onDestroy();
    }

    /**
     * Takes a picture of the default display (API 30+). callback gets a software bitmap and null,
     * or null and null when the system refuses (SyncCallback 14 then shows its fixed message).
     */
    public final void capture(final PairCallback callback) {
        // The callback methods run on the main executor, so callback.apply is called on the main
        // thread on both the success and the failure path.
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                HardwareBuffer buffer = result.getHardwareBuffer();
                Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                // A hardware bitmap cannot be written as PNG; a software copy is kept.
                Bitmap bitmap = hardware != null ? hardware.copy(Bitmap.Config.ARGB_8888, false) : null;
                // Closed only after the copy is made, because the wrapped hardware bitmap reads
                // from this buffer.
                buffer.close();
                callback.apply(bitmap, null);
            }

            @Override
            public void onFailure(int errorCode) {
                // errorCode is dropped, so every kind of failure reaches the caller as the same
                // null pair.
                callback.apply(null, null);
            }
        });
    }
}
