package com.cyvevel.sync.core;

import android.content.Intent;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.SyncItemsActivity;
import com.cyvevel.sync.auth.AuthActivity;

/** Home's account rows: kind 0 the unified account (sign-in or the signed-in view), 1 the synced lists and notes. */
public final class AccountAction implements ActionCallback {
    public final MainActivity activity;
    public final int kind;

    public AccountAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (this.kind == 0) {
            activity.startActivity(new Intent(activity, AuthActivity.class));
        } else {
            activity.startActivity(new Intent(activity, SyncItemsActivity.class));
        }
        return Unit.INSTANCE;
    }
}
