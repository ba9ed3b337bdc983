/*
 * Callback that posts work to the activity's UI thread. Mode 0 posts a dispatch task without the
 * result, and any other mode posts a task carrying the result.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.SyncItemsActivity;

public final class SyncItemsUiCallback implements ValueFunction {
    public final int mode;
    public final SyncItemsActivity activity;

    public SyncItemsUiCallback(SyncItemsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        // The cast runs in both modes, so an argument that is not a ResultValue fails even in mode
        // 0.
        ResultValue result = (ResultValue) value;
        switch (mode) {
            case 0:
                activity.runOnUiThread(new DispatchTask(18, activity));
                return unit;
            default:
                activity.runOnUiThread(new TaskDispatcher(24, result, activity));
                return unit;
        }
    }
}
