/*
 * Closes the captured dialog through cancel, so the dialog's cancel listener, if one is set, runs
 * as it would for the back key; kind is stored but not read.
 */
package com.cyvevel.sync.core;

import android.app.Dialog;

/** A dialog's own "取消" button (kind 1): closes the dialog. */
public final class DialogCancelListener implements ActionCallback {
    public final Dialog dialog;
    public final int kind;

    public DialogCancelListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        this.dialog.cancel();
        return Unit.INSTANCE;
    }
}
