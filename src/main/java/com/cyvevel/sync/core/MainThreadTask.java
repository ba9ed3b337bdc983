/*
 * Runnable whose type picks one action on target. Type 1 scrolls a ScrollView to y = value. Type 2
 * does the same to a MainActivity's contentScroll when it exists. Any other type asks a
 * TransferActivity to refresh with no delay, but only when value is still its current session.
 * Note the constructor order (value, type, target).
 */
package com.cyvevel.sync.core;

import android.widget.ScrollView;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.TransferActivity;

public final class MainThreadTask implements Runnable {
    public final int type;
    public final Object target;
    public final int value;

    public MainThreadTask(int value, int type, Object target) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (type) {
            case 1: {
                ScrollView scrollView = (ScrollView) target;
                int y = value;
                scrollView.scrollTo(0, y);
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                int targetY = value;
                ScrollView scrollView = activity.contentScroll;
                if (scrollView != null) {
                    scrollView.scrollTo(0, targetY);
                }
                break;
            }
            default: {
                TransferActivity activity = (TransferActivity) target;
                int version = value;
                // A task whose version isCurrentSession rejects is dropped, so a late runnable
                // does not trigger a refresh.
                if (TransferActivity.isCurrentSession(activity, version)) {
                    activity.scheduleRefresh(0L);
                }
            }
        }
    }
}
