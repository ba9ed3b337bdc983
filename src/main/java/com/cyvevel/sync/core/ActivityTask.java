/*
 * Wraps a cloud UI activity, an int type, a long time and a follow-up callback, so that invoking
 * the task submits a CloudUiCallback built from those four values to the activity's session
 * client.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.cloud.CloudUiActivity;

public final class ActivityTask implements ActionCallback {
    public final CloudUiActivity activity;
    public final int type;
    public final long time;
    public final ActionCallback callback;

    /**
     * Parameter names differ from the fields they fill: service becomes type, member becomes time,
     * connect becomes callback.
     */
    public ActivityTask(CloudUiActivity activity, int service, long member, ActionCallback connect) {
        this.activity = activity;
        this.type = service;
        this.time = member;
        this.callback = connect;
    }

    @Override
    public final Object invoke() {
        // membershipManager must already be set. The throw null only runs if Checks.throwUninitializedProperty returns.
        SessionClient membership = activity.membershipManager;
        if (membership == null) {
            Checks.throwUninitializedProperty("membership");
            throw null;
        }
        // The captured fields go unchanged into the CloudUiCallback, and the task returns
        // Unit.INSTANCE once submit returns.
        SessionClient.submit(membership, 10,
                null, null,
                new CloudUiCallback(activity, type, time, callback), 6);
        return Unit.INSTANCE;
    }
}
