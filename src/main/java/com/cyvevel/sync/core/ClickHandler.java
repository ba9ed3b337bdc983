package com.cyvevel.sync.core;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.ScreenshotService;

/**
 * Screenshot buttons, by kind: 0 the settings screen's "截图按钮" switch, 1 the floating button
 * (capture), 2 the settings screen's back button.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ScreenshotActivity activity = (ScreenshotActivity) this.target;
                // A switched-on button is stopped as the notification's action does.
                if (activity.getSharedPreferences("screenshot_settings", 0).getBoolean("button_enabled", false)) {
                    activity.startService(new Intent(activity, ScreenshotService.class).setAction("com.cyvevel.sync.STOP_SCREENSHOT"));
                } else {
                    activity.requestStart();
                }
                return;
            }
            case 1: {
                ScreenshotService service = (ScreenshotService) this.target;
                // One capture at a time. The button leaves the screen first, so it is not in the
                // picture; the capture follows 250 ms later.
                if (service.busy) {
                    return;
                }
                service.busy = true;
                service.removeFloatingButton();
                service.pendingRetry = true;
                service.lastEventTime = SystemClock.uptimeMillis();
                service.handler.postDelayed(service.retryTask, 250L);
                return;
            }
            default:
                ((ScreenshotActivity) this.target).finish();
                return;
        }
    }
}
