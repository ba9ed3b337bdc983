/*
 * Feeds a test-set frame to accessibility screenshots: takeScreenshot files it under a new buffer,
 * which the Bitmap shadow looks up on wrapping.
 */
package com.cyvevel.sync.stubs;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the screen behind an accessibility screenshot: the system answers takeScreenshot
 * with a GPU buffer of what the display shows, and Bitmap.wrapHardwareBuffer reads it. Robolectric
 * answers with an empty 1x1 buffer that wrapHardwareBuffer refuses, and its native graphics wrap no
 * buffers. A test sets what the display shows with {@link #show}; before that, Robolectric's own
 * answer is given. Tests enable it with
 * {@code @Config(shadows = {AccessibilityScreenshotStandIn.class, AccessibilityScreenshotStandIn.BitmapStandIn.class})}
 * in native graphics.
 */
@Implements(AccessibilityService.class)
public class AccessibilityScreenshotStandIn extends ShadowAccessibilityService {
    private static final Map<HardwareBuffer, Bitmap> CONTENTS = new WeakHashMap<>();
    private static Bitmap display;

    /** What the display shows from now on; null goes back to Robolectric's answer. */
    public static void show(Bitmap frame) {
        display = frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Implementation
    @Override
    protected void takeScreenshot(int displayId, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
        Bitmap frame = display;
        if (frame == null) {
            super.takeScreenshot(displayId, executor, callback);
            return;
        }
        HardwareBuffer buffer = HardwareBuffer.create(frame.getWidth(), frame.getHeight(), HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        synchronized (CONTENTS) {
            CONTENTS.put(buffer, frame);
        }
        AccessibilityService.ScreenshotResult result = ReflectionHelpers.callConstructor(AccessibilityService.ScreenshotResult.class,
                ClassParameter.from(HardwareBuffer.class, buffer),
                ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)),
                ClassParameter.from(long.class, SystemClock.elapsedRealtimeNanos()));
        executor.execute(() -> callback.onSuccess(result));
    }

    /** Bitmap.wrapHardwareBuffer over a buffer this stand-in handed out: its frame. */
    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class BitmapStandIn extends ShadowNativeBitmap {
        @Implementation
        protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer buffer, long colorSpace) {
            Bitmap frame;
            synchronized (CONTENTS) {
                frame = CONTENTS.get(buffer);
            }
            // Android wraps the buffer as a HARDWARE bitmap; this gives an ARGB_8888 copy of the
            // frame.
            return frame == null ? ShadowNativeBitmap.nativeWrapHardwareBufferBitmap(buffer, colorSpace) : frame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
