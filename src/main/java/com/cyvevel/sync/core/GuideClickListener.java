/*
 * Keeps one boolean per page in the first_use_guides preferences, keyed by page.name(). dialog is
 * a holder whose value must already hold the shown Dialog when the button is clicked.
 */
package com.cyvevel.sync.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cyvevel.sync.SwipeBackActivity;

/**
 * "我知道了" on a first-use guide: marks the page seen, closes the guide and runs the deferred
 * action, if any.
 */
public final class GuideClickListener implements View.OnClickListener {
    public final SwipeBackActivity activity;
    public final SyncPage page;
    public final ValueHolder dialog;
    public final ActionCallback retry;

    public GuideClickListener(SwipeBackActivity activity, SyncPage page, ValueHolder dialog, ActionCallback retry) {
        this.activity = activity;
        this.page = page;
        this.dialog = dialog;
        this.retry = retry;
    }

    @Override
    public final void onClick(View view) {
        // apply() stores asynchronously, so the dialog closes and retry runs without waiting for
        // the write.
        activity.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean(page.name(), true).apply();
        ((Dialog) dialog.value).dismiss();
        if (retry != null) {
            retry.invoke();
        }
    }
}
