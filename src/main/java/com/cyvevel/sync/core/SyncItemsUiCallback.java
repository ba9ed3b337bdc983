package com.cyvevel.sync.core;

import android.app.Activity;

import com.cyvevel.sync.SyncItemsActivity;

public final class SyncItemsUiCallback implements ValueFunction {
    public final int mode;
    public final SyncItemsActivity activity;

    public SyncItemsUiCallback(SyncItemsActivity syncItemsActivity, int i) {
        this.mode = i;
        this.activity = syncItemsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        Activity activity = this.activity;
        // The cast runs before the mode check, so even mode 0, which ignores the result, throws
        // ClassCastException for a non-Result argument.
        ResultValue result = (ResultValue) obj;
        switch (mode) {
            case 0:
                int i10 = SyncItemsActivity.BACKGROUND_COLOR;
                // Both branches only post work to the UI thread and return at once.
                activity.runOnUiThread(new DispatchTask(18, activity));
                return unit;
            default:
                int i11 = SyncItemsActivity.BACKGROUND_COLOR;
                activity.runOnUiThread(new TaskDispatcher(24, result, activity));
                return unit;
        }
    }
}
