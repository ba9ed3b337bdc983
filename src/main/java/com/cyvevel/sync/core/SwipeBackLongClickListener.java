/*
 * A long press on the attached view calls the activity's returnHome, and returning true marks the
 * long click as consumed.
 */
package com.cyvevel.sync.core;

import android.view.View;

import com.cyvevel.sync.SwipeBackActivity;

public final class SwipeBackLongClickListener implements View.OnLongClickListener {
    public final SwipeBackActivity activity;

    public SwipeBackLongClickListener(SwipeBackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.returnHome();
        return true;
    }
}
