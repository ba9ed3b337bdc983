/*
 * Serves as both the long-press listener and the dialog's positive-button listener, so one object
 * carries the item's id and title from the press to the delete request.
 */
package com.cyvevel.sync.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.cyvevel.sync.SyncItemsActivity;

/**
 * Long press on a row of SyncItemsActivity: asks, then deletes the item on the server; the list is
 * read again whatever the answer (SyncItemsUiCallback 0).
 */
public final class ItemLongClickListener implements View.OnLongClickListener, DialogInterface.OnClickListener {
    public final SyncItemsActivity activity;
    public final long itemId;
    public final String title;

    public ItemLongClickListener(SyncItemsActivity activity, long itemId, String title) {
        this.activity = activity;
        this.itemId = itemId;
        this.title = title;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The negative button has no listener and only closes the dialog; the title appears quoted
        // in the message.
        new AlertDialog.Builder(this.activity).setTitle("\u786e\u8ba4\u5220\u9664")
                .setMessage("\u5220\u9664\u201c" + this.title + "\u201d\u540e\u624b\u673a\u548c\u624b\u8868\u90fd\u4e0d\u518d\u663e\u793a\u3002")
                .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u5220\u9664", this).show();
        // Returning true consumes the press, so the row's click does not also fire.
        return true;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The status line changes before the request is queued, so it shows while the delete is
        // pending.
        this.activity.status.setText("\u6b63\u5728\u5220\u9664\u2026");
        SessionClient.enqueueRequest(this.activity.auth, "delete", this.itemId, new SyncItemsUiCallback(this.activity, 0), 0);
    }
}
