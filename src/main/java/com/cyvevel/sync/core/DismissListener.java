/*
 * Routes a dialog dismissal by kind: kind 0 reposts an AuthActivity step while a blocked status
 * remains, and any other kind runs its target as an ActionTask.
 */
package com.cyvevel.sync.core;

import android.content.DialogInterface;

import com.cyvevel.sync.auth.AuthActivity;

public final class DismissListener implements
        DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    @Override public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
            AuthActivity activity = (AuthActivity) this.target;
            // Posting is skipped once the activity is finishing or destroyed, and the post runs
            // the step after the dismissal callback returns.
            if (activity.blockedStatus != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.handler.post(new ScheduledRunnable(activity, 0));
            }
            }
            break;
            default:
            ((ActionTask) this.target).invoke();
            break;
        }
    }
    public DismissListener(int kind, Object target) { this.kind = kind; this.target = target; }
}
