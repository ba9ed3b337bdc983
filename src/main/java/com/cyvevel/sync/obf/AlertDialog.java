/*
 * Turns an AlertBuilder into a platform AlertDialog once, at construction; show only displays it,
 * so later changes to the builder do not reach it.
 */
package com.cyvevel.sync.obf;

import android.content.Context;

/**
 * A dialog made from an AlertBuilder's parts. With checked items, the list shows the first of them
 * checked.
 */
public final class AlertDialog {
    public final android.app.AlertDialog dialog;

    public AlertDialog(Context context, AlertBuilder builder) {
        android.app.AlertDialog.Builder parts = new android.app.AlertDialog.Builder(context).setCancelable(builder.cancelable)
                .setTitle(builder.title).setMessage(builder.message);
        if (builder.items != null) {
            // items must hold CharSequences, or toArray throws ArrayStoreException.
            CharSequence[] labels = (CharSequence[]) builder.items.toArray(new CharSequence[0]);
            // A non-empty checkedItems makes a single-choice list; a null or empty one gives a
            // plain list.
            if (builder.checkedItems != null && builder.checkedItems.length > 0) {
                parts.setSingleChoiceItems(labels, builder.checkedItems[0], builder.itemListener);
            } else {
                parts.setItems(labels, builder.itemListener);
            }
        }
        // A button is added only when its text is set, so a null text leaves it out.
        if (builder.positiveText != null) {
            parts.setPositiveButton(builder.positiveText, builder.positiveListener);
        }
        if (builder.negativeText != null) {
            parts.setNegativeButton(builder.negativeText, builder.negativeListener);
        }
        this.dialog = parts.create();
    }

    public final void show() {
        this.dialog.show();
    }
}
