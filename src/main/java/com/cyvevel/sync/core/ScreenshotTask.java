package com.cyvevel.sync.core;

import android.os.SystemClock;

import com.cyvevel.sync.ScreenshotAccessibilityService;
import com.cyvevel.sync.ScreenshotService;

import java.lang.ref.Reference;

/**
 * ScreenshotService's timers, by kind: 0 stop after an abort message, 2 poll for the accessibility
 * service, 3 show the button once no app screen is started, 4 take or retry a capture, 5 end of a
 * hint.
 */
public final class ScreenshotTask implements Runnable {
    public final ScreenshotService service;
    public final int kind;

    public ScreenshotTask(ScreenshotService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                service.stopWithButtonDisabled();
                return;
            case 2:
                service.ensureAccessibilityConnected();
                return;
            case 3:
                service.showFloatingButton();
                return;
            case 4: {
                if (!service.pendingRetry || service.destroyed) {
                    return;
                }
                // No picture 3 s after the tap ends the capture with the fixed message.
                if (SystemClock.uptimeMillis() - service.lastEventTime >= 3000L) {
                    new SyncCallback(14, service).apply(null, null);
                    return;
                }
                if (service.accessibilityMode) {
                    Reference reference = ScreenshotAccessibilityService.instance;
                    ScreenshotAccessibilityService capture = reference != null ? (ScreenshotAccessibilityService) reference.get() : null;
                    if (capture != null) {
                        capture.capture(new SyncCallback(14, service));
                    }
                } else {
                    // The newest frame of the virtual display; none yet leaves it to the listener.
                    new ImageListener(service).onImageAvailable(service.imageReader);
                }
                // Asked again a second later (the system allows one accessibility capture a
                // second) until a result removes this task.
                if (service.pendingRetry) {
                    service.handler.postDelayed(service.retryTask, 1000L);
                }
                return;
            }
            default:
                // The hint is gone and the button comes back.
                service.removeHintView();
                service.busy = false;
                service.showFloatingButton();
                return;
        }
    }
}
