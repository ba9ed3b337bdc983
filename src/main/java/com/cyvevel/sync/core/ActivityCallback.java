/*
 * Delivers a string result back to one of two activities and updates its UI, acting as a
 * one-argument callback that always returns Unit. The mode field, set by whichever constructor was
 * used, picks the target: 0 for a CloudUiActivity, 1 for a ScreenshotActivity. The value field
 * carries the request token that was current when the callback was built. A result is shown only
 * if that token still equals the activity's own counter, so replies to superseded requests are
 * dropped.
 */
package com.cyvevel.sync.core;

import android.view.View;
import android.widget.TextView;

import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.cloud.CloudUiActivity;

public final class ActivityCallback implements ValueFunction {
    public final int mode;
    public final int value;
    public final SwipeBackActivity activity;

    public ActivityCallback(int value, ScreenshotActivity screenshotActivity) {
        this.mode = 1;
        this.value = value;
        this.activity = screenshotActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        int mode = this.mode;
        SwipeBackActivity owner = this.activity;
        int token = this.value;
        switch (mode) {
            case 0:
                CloudUiActivity cloudUiActivity = (CloudUiActivity) owner;
                String message = (String) obj;
                int background = CloudUiActivity.colorBackground;
                cloudUiActivity.loading = false;
                PendingAccess pending = cloudUiActivity.pendingRetry;
                cloudUiActivity.pendingRetry = null;
                // A queued retry from the same generation takes priority: it reruns the access
                // check instead of showing the message, provided the activity is still alive.
                if (pending != null && pending.generation == cloudUiActivity.generation && !cloudUiActivity.isFinishing() && !cloudUiActivity.isDestroyed()) {
                    cloudUiActivity.checkAccess(pending.action);
                } else if (token == cloudUiActivity.generation && !cloudUiActivity.isDestroyed()) {
                    View view = cloudUiActivity.progressBar;
                    if (view != null) {
                        // 8 is View.GONE, so the spinner stops taking layout space.
                        view.setVisibility(8);
                    }
                    cloudUiActivity.getStatusView().setText(message);
                }
                break;
            default:
                ScreenshotActivity screenshotActivity = (ScreenshotActivity) owner;
                String message2 = (String) obj;
                int defaultMode = ScreenshotActivity.DEFAULT_MODE;
                // Throws NullPointerException on a null message before any state changes.
                message2.getClass();
                if (token == screenshotActivity.requestCounter) {
                    screenshotActivity.pending = false;
                    screenshotActivity.updateUi();
                    TextView status = screenshotActivity.status;
                    if (status == null) {
                        Checks.throwUninitializedProperty("status");
                        throw null;
                    }
                    status.setText(message2);
                }
                break;
        }
        return unit;
    }

    public ActivityCallback(CloudUiActivity cloudUiActivity, int value) {
        this.mode = 0;
        this.activity = cloudUiActivity;
        this.value = value;
    }
}
