/*
 * Reacts to each frame the codec reports as rendered by handing its timestamp to the
 * VideoRenderer. Below SDK 30 it sends a message placed at the front of the renderer's handler
 * queue; from 30 on it calls renderFrame directly. Both type branches behave the same.
 */
package com.cyvevel.sync.core;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;

public final class FrameRenderListener implements MediaCodec.OnFrameRenderedListener {
    public final VideoRenderer renderer;
    public final int type;

    public FrameRenderListener(CodecCallbacks owner, VideoRenderer renderer, int type) {
        this.type = type;
        this.renderer = renderer;
    }

    @Override
    public final void onFrameRendered(MediaCodec codec, long timeUs, long nanos) {
        switch (type) {
            case 0:
                VideoRenderer videoRenderer = renderer;
                Handler handler = videoRenderer.handler;
                if (TrackConstants.SDK_INT < 30) {
                    // A Message carries only two ints, so the 64-bit timestamp is split into arg1
                    // for the high 32 bits and arg2 for the low 32, e.g. 4294967301 (2^32 + 5)
                    // gives arg1 1 and arg2 5; rejoining needs arg1 shifted left 32 plus arg2 read
                    // as unsigned.
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 0,
                        (int) (timeUs >> 32), (int) timeUs));
                } else {
                    videoRenderer.renderFrame(timeUs);
                }
                break;
            default:
                VideoRenderer otherRenderer = renderer;
                Handler otherHandler = otherRenderer.handler;
                if (TrackConstants.SDK_INT < 30) {
                    otherHandler.sendMessageAtFrontOfQueue(Message.obtain(otherHandler, 0,
                        (int) (timeUs >> 32), (int) timeUs));
                } else {
                    otherRenderer.renderFrame(timeUs);
                }
                break;
        }
    }
}
