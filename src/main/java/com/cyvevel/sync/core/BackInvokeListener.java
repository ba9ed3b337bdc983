/*
 * Handles a system back gesture on the update screen: a forced update closes the whole task, while
 * an optional one is deferred.
 */
package com.cyvevel.sync.core;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class BackInvokeListener implements
        android.window.OnBackInvokedCallback {
    public final AppUpdateActivity activity;
    @Override public final void onBackInvoked() {
        if (this.activity.forceUpdate) {
            this.activity.finishAffinity();
        } else {
            this.activity.deferUpdate();
        }
    }
    public BackInvokeListener(AppUpdateActivity activity) { this.activity = activity; }
}
