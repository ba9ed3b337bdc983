/*
 * Relays a SurfaceTexture frame-available callback by setting the wrapped SurfaceFrameSource's
 * frameAvailable flag to true; it never clears the flag.
 */
package com.cyvevel.sync.core;

import android.graphics.SurfaceTexture;

public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final SurfaceFrameSource surface;

    public FrameListener(SurfaceFrameSource surface) {
        this.surface = surface;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.surface.frameAvailable.set(true);
    }
}
