/*
 * Listens on behalf of ScreenshotService for the end of a MediaProjection.
 */
package com.cyvevel.sync.core;

import android.media.projection.MediaProjection;

import com.cyvevel.sync.ScreenshotService;

/** The system ended the screen capture grant (another capture began, or it was revoked). */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final ScreenshotService service;

    public ProjectionCallback(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        // A service that is already stopped gets no error from this callback.
        if (!this.service.stopped) {
            this.service.abortWithError("截屏授权已结束，请重新开启", false);
        }
    }
}
