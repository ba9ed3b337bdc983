/*
 * Routes a JSON reply to one of two activities picked by kind: kind 1 handles a screenshot
 * permission check on a ScreenshotActivity, any other kind a membership refresh on a
 * SyncMembershipActivity. Each branch drops the reply unless the activity is still alive and
 * requestId matches the request it is waiting on, so replies to superseded requests have no
 * effect.
 */
package com.cyvevel.sync.core;

import android.view.View;
import android.widget.TextView;

import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.SyncMembershipActivity;

import org.json.JSONObject;

public final class ResponseCallback implements JsonCallback {
    public final int kind;
    public final Object target;
    public final int requestId;

    /**
     * Fixes kind to 2, so this callback always takes the membership branch.
     */
    public ResponseCallback(int requestId, SyncMembershipActivity activity) {
        this.kind = 2;
        this.requestId = requestId;
        this.target = activity;
    }

    @Override
    public void onResponse(JSONObject response, ApiException error) {
        int kind = this.kind;
        boolean z = false;
        Object target = this.target;
        int requestId = this.requestId;
        switch (kind) {
            case 1: {
                ScreenshotActivity activity = (ScreenshotActivity) target;
                int stability = ScreenshotActivity.stability;
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.awaitingPermission && requestId == activity.permissionRequestId) {
                    if (error == null && response != null) {
                        JSONObject features = response.optJSONObject("features");
                        // Only a features object with screenshot set true proceeds, and it returns
                        // with awaitingPermission still set.
                        if (features != null && features.optBoolean("screenshot")) {
                            activity.takeScreenshot();
                            return;
                        }
                    }
                    // An error, a missing reply or a missing feature ends the wait and shows the
                    // error message, or a fixed notice when there is no error.
                    activity.awaitingPermission = false;
                    activity.hideProgress();
                    TextView status = activity.status;
                    status.setText(error != null ? error.message : "\u8bf7\u5148\u5f00\u901a Sync\u6587\u4ef6\u4f1a\u5458");
                }
                return;
            }
            default: {
                SyncMembershipActivity activity = (SyncMembershipActivity) target;
                if (requestId == activity.refreshVersion && !activity.isFinishing() && !activity.isDestroyed()) {
                    // A matching reply cancels the pending refresh runnable before its result is
                    // applied.
                    activity.mainHandler.removeCallbacks(activity.refreshRunnable);
                    if (error != null) {
                        TextView statusView = activity.statusView;
                        if (statusView != null) {
                            statusView.setText(error.message);
                        }
                        // A login_required error also attaches a LoginClickListener to the status
                        // view.
                        if ("login_required".equals(error.tag)) {
                            View clickTarget = activity.statusView;
                            if (clickTarget != null) {
                                clickTarget.setOnClickListener(new LoginClickListener(1, activity));
                            }
                        }
                    } else {
                        // A null reply or an absent or false membership flag counts as not a
                        // member; the content is then rebuilt with permissionsLoaded set.
                        activity.isMember = response != null && response.optBoolean("membership") ? true : z;
                        activity.permissionsLoaded = true;
                        activity.buildContent();
                    }
                }
                return;
            }
        }
    }

    public ResponseCallback(int requestId, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }
}
