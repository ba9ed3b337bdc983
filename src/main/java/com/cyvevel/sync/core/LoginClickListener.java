/*
 * Switches on the kind set at construction: kind 0 calls refresh on the same screen, and any other
 * kind starts AuthActivity.
 */
package com.cyvevel.sync.core;

import android.content.Intent;
import android.view.View;

import com.cyvevel.sync.SyncMembershipActivity;
import com.cyvevel.sync.auth.AuthActivity;

/**
 * The membership screen's status line: kind 0 reads the membership again, kind 1 opens sign-in.
 * The screen reads again on resume, so after sign-in it shows the new account's state.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int kind;
    public final SyncMembershipActivity activity;

    public LoginClickListener(int kind, SyncMembershipActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.refresh();
                break;
            default:
                activity.startActivity(new Intent(activity, AuthActivity.class));
                break;
        }
    }
}
