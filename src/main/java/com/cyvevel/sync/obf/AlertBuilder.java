/*
 * Collects a dialog's parts in public fields for AlertDialog to read; each show builds and shows a
 * new dialog from the fields as they stand.
 */
package com.cyvevel.sync.obf;

import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/** The parts of a dialog, set as fields; show makes the dialog and shows it. */
public final class AlertBuilder {
    public final Context context;
    /**
     * False by default, so a dialog stays up on back or outside touch unless a caller sets it.
     */
    public boolean cancelable;
    public String title;
    public String message;
    public List items;
    public DialogInterface.OnClickListener itemListener;
    /**
     * Only the first entry is used, as the checked one of a single-choice list.
     */
    public int[] checkedItems;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public String negativeText;
    public DialogInterface.OnClickListener negativeListener;

    public AlertBuilder(Context context) {
        this.context = context;
    }

    public final void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
    }

    public final void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }

    public final void show() {
        new AlertDialog(this.context, this).show();
    }
}
