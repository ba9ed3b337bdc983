/*
 * Reacts to a dialog button click on an AuthActivity, choosing the reaction by the action code
 * fixed at construction.
 */
package com.cyvevel.sync.core;

import android.content.DialogInterface;

import com.cyvevel.sync.auth.AuthActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AuthActivity activity;

    public DialogButtonListener(AuthActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: case 1:
                activity.finishAffinity(); break;
            case 2:
                // For action 2, statusChecked is cleared before checkSessionOnce is called; any
                // code other than 0, 1 or 2 only shows the account screen.
                activity.showAccountScreen(null); activity.statusChecked = false; activity.checkSessionOnce(); break;
            default: activity.showAccountScreen(null); break;
        }
    }
}
