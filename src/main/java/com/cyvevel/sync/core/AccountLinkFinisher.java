package com.cyvevel.sync.core;

import android.app.Activity;

import com.cyvevel.sync.auth.AccountLinkActivity;

/** Cancels the account link screen: sets a cancelled result and finishes it. */
public final class AccountLinkFinisher implements ActionCallback {

    public final int index;
    public final AccountLinkActivity activity;

    public AccountLinkFinisher(AccountLinkActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        // Every index takes the same path.
        switch (this.index) {
            case 0:
                // The cancelled result is set before finish so the calling screen receives it.
                this.activity.setResult(Activity.RESULT_CANCELED);
                this.activity.finish();
                return Unit.INSTANCE;
            default:
                this.activity.setResult(Activity.RESULT_CANCELED);
                this.activity.finish();
                return Unit.INSTANCE;
        }
    }
}
