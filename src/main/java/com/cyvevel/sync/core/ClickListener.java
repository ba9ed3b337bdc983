/*
 * Adapts an ActionCallback to a View click listener; kind only records which screen built the view
 * and does not change what a click does.
 */
package com.cyvevel.sync.core;

import android.view.View;

/**
 * Runs the callback of a button or card. Kind names the screen that built the view: 0 account
 * link, 1 sign-in screen, 2 settings, 3 cloud card, 4 cloud button, 5 home and gallery buttons,
 * 6 home menu row, 7 membership, 9 recorder, 10 update, 11 lists and notes, 12 note editor,
 * 13 transfer, 14 share, 15 store install. Every kind runs its callback once per click.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final ActionCallback callback;

    public ClickListener(int kind, ActionCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is ignored and the callback's return value is dropped.
        this.callback.invoke();
    }
}
