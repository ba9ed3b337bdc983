/*
 * Each call leaves frames queued, discards the newest, or turns it into a bitmap handed to the
 * service through SyncCallback 14. The choice depends on the service's pendingRetry, destroyed and
 * lastEventTime fields.
 */
package com.cyvevel.sync.core;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import com.cyvevel.sync.ScreenshotService;

import java.nio.ByteBuffer;

/**
 * Frames of the projection's virtual display. They are dropped as they come, unless a capture
 * waits: then the newest frame becomes the screenshot (SyncCallback 14).
 */
public final class ImageListener implements ImageReader.OnImageAvailableListener {
    public final ScreenshotService service;

    public ImageListener(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        ScreenshotService service = this.service;
        // Frames of the first 250 ms after the tap may still show the button; they stay queued
        // until the capture task takes the newest one.
        if (service.pendingRetry && SystemClock.uptimeMillis() - service.lastEventTime < 250L) {
            return;
        }
        // acquireLatestImage drops older queued frames, so only the newest is kept.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // Closing at once returns the buffer to the reader while no capture waits.
        if (!service.pendingRetry || service.destroyed) {
            image.close();
            return;
        }
        Bitmap bitmap;
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            // Rows may be padded past the width; the padded picture is cut to the screen.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(pixels);
            bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            // createBitmap may return the source itself when the crop covers all of it, so padded
            // is recycled only when a separate copy exists.
            if (bitmap != padded) {
                padded.recycle();
            }
        } finally {
            image.close();
        }
        new SyncCallback(14, service).apply(bitmap, null);
    }
}
