package com.cyvevel.sync.stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for what a screen capture's virtual display shows: the frames it queues into the
 * capture's ImageReader. Robolectric's ImageReader gets no frames (its native acquire hands out an
 * empty image even when none was queued). A test queues a frame with {@link #show}; the reader's
 * listener is told, and acquireLatestImage/acquireNextImage hand it out as an RGBA_8888 image.
 * Everything else (the reader's native buffer queue and its Surface, which the virtual display is
 * given) stays Robolectric's native one, so the reader's natives are called by default as in the
 * shadow it extends. Tests enable it with {@code @Config(shadows = VirtualDisplayStandIn.class)}
 * in native graphics.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class VirtualDisplayStandIn extends ShadowNativeImageReader {
    private static final Map<ImageReader, ArrayDeque<Bitmap>> FRAMES = new WeakHashMap<>();

    @RealObject private ImageReader reader;

    /** The display shows frame next: it is queued and the reader's listener is told. */
    public static void show(ImageReader reader, Bitmap frame) {
        synchronized (FRAMES) {
            FRAMES.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(frame.copy(Bitmap.Config.ARGB_8888, false));
        }
        ReflectionHelpers.callStaticMethod(ShadowNativeImageReader.class, "triggerOnImageAvailableCallbacks",
                ClassParameter.from(ImageReader.class, reader));
    }

    /**
     * Neither acquire method counts the images already handed out, unlike the real ImageReader,
     * which throws IllegalStateException once maxImages images are acquired and not yet closed.
     */
    @Implementation
    protected Image acquireLatestImage() {
        synchronized (FRAMES) {
            ArrayDeque<Bitmap> queue = FRAMES.get(reader);
            Bitmap latest = null;
            while (queue != null && !queue.isEmpty()) {
                latest = queue.poll();
            }
            return latest == null ? null : new FrameImage(latest);
        }
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (FRAMES) {
            ArrayDeque<Bitmap> queue = FRAMES.get(reader);
            Bitmap next = queue == null ? null : queue.poll();
            return next == null ? null : new FrameImage(next);
        }
    }

    /** One RGBA_8888 frame, its rows padded by 16 bytes as real readers often pad them. */
    static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final int rowStride;
        private final ByteBuffer pixels;

        FrameImage(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            rowStride = width * 4 + 16;
            pixels = ByteBuffer.allocateDirect(rowStride * height);
            ByteBuffer tight = ByteBuffer.allocate(width * 4 * height);
            frame.copyPixelsToBuffer(tight);
            for (int row = 0; row < height; row++) {
                pixels.position(row * rowStride);
                pixels.put(tight.array(), row * width * 4, width * 4);
            }
            pixels.rewind();
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0 in this stub, unlike a real Image, whose timestamp is the frame's time in
            // nanoseconds.
            return 0L;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        /**
         * Closing does nothing in this stub, so the pixels stay readable and nothing is given back
         * to the reader; a real Image frees its planes on close and throws IllegalStateException
         * if it is used afterwards.
         */
        @Override
        public void close() {
        }
    }
}
