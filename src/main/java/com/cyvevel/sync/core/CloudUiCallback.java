/*
 * Handles the membership answer for a CloudUiActivity access check. It clears the page's loading
 * flag, then hands off to an access request queued while this one ran. It drops answers for a page
 * that has moved on, and otherwise runs the action or shows why it cannot.
 */
package com.cyvevel.sync.core;

import android.view.View;

import com.cyvevel.sync.cloud.CloudUiActivity;

import org.json.JSONObject;

/**
 * The membership answer for CloudUiActivity.checkAccess: a member's action runs while the page
 * and the signed-in account are still those the check began with.
 */
public final class CloudUiCallback implements JsonCallback {
    public final CloudUiActivity activity;
    /**
     * The page generation and account id captured when the check began; both are compared when the
     * answer arrives.
     */
    public final int generation;
    public final long accountId;
    public final ActionCallback action;

    public CloudUiCallback(CloudUiActivity activity, int generation, long accountId, ActionCallback action) {
        this.activity = activity;
        this.generation = generation;
        this.accountId = accountId;
        this.action = action;
    }

    @Override
    public final void onResponse(JSONObject response, ApiException error) {
        CloudUiActivity activity = this.activity;
        activity.loading = false;
        // An access asked for while this one ran goes next, if its page is still current.
        PendingAccess pending = activity.pendingRetry;
        activity.pendingRetry = null;
        // The queued request starts a new check and this answer is dropped, even if it would have
        // allowed the action.
        if (pending != null && pending.generation == activity.generation && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.checkAccess(pending.action);
            return;
        }
        if (generation != activity.generation || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String message;
        AccountSession session = new SessionStore(activity.getApplicationContext()).currentSession();
        JSONObject features = error == null && response != null ? response.optJSONObject("features") : null;
        if (error != null) {
            message = error.message;
        } else if ((session != null ? session.user.id : 0L) != accountId) {
            message = "统一账号已改变，请重试";
        } else if (features != null && features.optBoolean("cloud")) {
            action.invoke();
            return;
        } else {
            message = "请先开通 Sync文件会员";
        }
        View progress = activity.progressBar;
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        activity.getStatusView().setText(message);
    }
}
