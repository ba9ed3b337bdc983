package com.cyvevel.sync.core;

import android.app.Dialog;

import com.cyvevel.sync.auth.AuthActivity;

/**
 * AuthActivity's posted tasks: 0 shows the blocked dialog again when it went away while the app is
 * still blocked; 1 is the session re-check every 300 s while the screen is resumed.
 */
public final class ScheduledRunnable implements Runnable {
    public final AuthActivity activity;
    public final int kind;

    public ScheduledRunnable(AuthActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Dialog dialog = activity.currentDialog;
                // Replacing the dialog dismisses the old one too; the new one is already up then.
                if (activity.blockedStatus != null && !activity.isFinishing() && !activity.isDestroyed()
                        && (dialog == null || !dialog.isShowing())) {
                    activity.showBlockedDialog(activity.blockedStatus);
                }
                return;
            }
            default:
                activity.refreshSession(false);
                return;
        }
    }
}
