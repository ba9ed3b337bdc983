package com.cyvevel.sync.core;

import android.app.Activity;

import com.cyvevel.sync.auth.AccountLinkActivity;

import java.util.Set;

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
                Unit unit = Unit.INSTANCE;
                Activity accountLinkActivity = this.activity;
                Set set = AccountLinkActivity.trustedPackages;
                // Result 0 is Activity.RESULT_CANCELED; it is set before finish so the calling
                // screen receives it.
                accountLinkActivity.setResult(0);
                accountLinkActivity.finish();
                // Unit.INSTANCE is returned as the callback's value.
                return unit;
            default:
                Unit unit2 = Unit.INSTANCE;
                Activity accountLinkActivity2 = this.activity;
                Set set2 = AccountLinkActivity.trustedPackages;
                accountLinkActivity2.setResult(0);
                accountLinkActivity2.finish();
                return unit2;
        }
    }
}
