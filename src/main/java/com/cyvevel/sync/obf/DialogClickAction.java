/*
 * Serves as the click listener for both the list entries and the buttons of the gallery's dialogs;
 * any kind other than 0 takes target as a plain ActionCallback.
 */
package com.cyvevel.sync.obf;

import android.content.DialogInterface;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.Pair;

import java.util.List;

/**
 * Kind 0: a list entry was chosen; target holds the (label, action) pairs, and the chosen pair's
 * action runs after the dialog closes. Kind 1: the button's action (target) runs.
 */
public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.kind == 0) {
            // which is the chosen entry's index, so the pairs must be in the order of the shown
            // labels.
            dialog.dismiss();
            ((ActionCallback) ((Pair) ((List) this.target).get(which)).second).invoke();
            return;
        }
        ((ActionCallback) this.target).invoke();
    }
}
