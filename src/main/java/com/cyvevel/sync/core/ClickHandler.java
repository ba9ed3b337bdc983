/*
 * Serves as the one click listener for the screenshot feature; kind picks the action and target
 * holds the ScreenshotActivity or ScreenshotService it acts on. The settings switches read and
 * write the screenshot_settings preferences. The floating button drives a capture through the
 * service's flags and handler.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.cyvevel.sync.ScreenshotAccessibilityService;
import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.ScreenshotService;

import java.lang.ref.WeakReference;

/**
 * Screenshot buttons, by kind: 0 the settings screen's "截图按钮" switch, 1 the floating button
 * (capture), 2 the settings screen's back button, 3 its "无障碍保活" switch, 4 its "后台运行权限".
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    /**
     * ScreenshotService for kind 1 and ScreenshotActivity for every other kind; a wrong pairing
     * throws ClassCastException on click.
     */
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
                if (activity.getSharedPreferences("screenshot_settings", Context.MODE_PRIVATE).getBoolean("button_enabled", false)) {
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
                // busy is set before anything else, so a tap during the delay returns at once.
                service.busy = true;
                service.removeFloatingButton();
                // pendingRetry and the timestamp are set before posting, so they are in place when
                // retryTask runs 250 ms later.
                service.pendingRetry = true;
                service.lastEventTime = SystemClock.uptimeMillis();
                service.handler.postDelayed(service.retryTask, 250L);
                return;
            }
            case 3: {
                ScreenshotActivity activity = (ScreenshotActivity) this.target;
                SharedPreferences settings = activity.getSharedPreferences("screenshot_settings", Context.MODE_PRIVATE);
                // commit writes before returning, so the new value is stored before the service is
                // told.
                settings.edit().putBoolean("keep_alive", !settings.getBoolean("keep_alive", false)).commit();
                // A connected service follows at once; one that connects later reads the setting then.
                WeakReference connected = ScreenshotAccessibilityService.instance;
                // The reference is null or cleared when no service is connected; both cases skip
                // the update.
                ScreenshotAccessibilityService service = connected == null ? null : (ScreenshotAccessibilityService) connected.get();
                if (service != null) {
                    service.updateKeepAlive();
                }
                return;
            }
            case 4: {
                ScreenshotActivity activity = (ScreenshotActivity) this.target;
                // Opens the system request to exempt this package from battery optimizations,
                // addressed by a package: URI.
                activity.openSettings(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            default:
                ((ScreenshotActivity) this.target).finish();
                return;
        }
    }
}
