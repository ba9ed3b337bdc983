package com.cyvevel.sync;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import com.cyvevel.sync.core.PairCallback;

import java.lang.ref.WeakReference;

/**
 * The accessibility service ScreenshotService captures through in accessibility mode (no screen
 * capture grant per start). instance is set while the system keeps it connected.
 */
public final class ScreenshotAccessibilityService extends AccessibilityService {
    public static volatile WeakReference instance;

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = new WeakReference(this);
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Takes a picture of the default display (API 30+). callback gets a software bitmap and null,
     * or null and null when the system refuses (SyncCallback 14 then shows its fixed message).
     */
    public final void capture(final PairCallback callback) {
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                HardwareBuffer buffer = result.getHardwareBuffer();
                Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                // A hardware bitmap cannot be written as PNG; a software copy is kept.
                Bitmap bitmap = hardware != null ? hardware.copy(Bitmap.Config.ARGB_8888, false) : null;
                buffer.close();
                callback.apply(bitmap, null);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.apply(null, null);
            }
        });
    }
}
