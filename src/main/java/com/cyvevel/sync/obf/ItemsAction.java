/*
 * Deferred action that either passes its item list to a stored function or starts the activity's
 * operation on those items for a confirmed delete. Any kind other than 8 is treated as the delete.
 */
package com.cyvevel.sync.obf;

import android.os.Build;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ValueFunction;
import com.cyvevel.sync.core.Unit;
import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.List;

/**
 * An action on a fixed list of items. Kind 8 runs the operation on them (on the I/O thread);
 * kind 9 is the confirmed delete, which starts that operation.
 */
public final class ItemsAction implements ActionCallback {
    public final int kind;
    public final List items;
    public final Object target;

    public ItemsAction(int kind, List items, Object target) {
        this.kind = kind;
        this.items = items;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 8:
                return ((ValueFunction) this.target).invoke(this.items);
            default: {
                GalleryActivity activity = (GalleryActivity) this.target;
                // Items viewed in trash, and all items below API 30, are deleted outright with
                // kind 2; otherwise kind 0 moves them to trash.
                boolean permanent = activity.viewMode.equals("trash") || Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
                activity.runWithItems(this.items, permanent ? "\u5f7b\u5e95\u5220\u9664" : "\u5220\u9664", new ListCallback(permanent ? 2 : 0, activity));
                return Unit.INSTANCE;
            }
        }
    }
}
