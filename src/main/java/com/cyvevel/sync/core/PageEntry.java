/*
 * An immutable pair of a covered page's state and a status view; the constructor stores both
 * references as given.
 */
package com.cyvevel.sync.core;

import android.widget.TextView;

/** A covered page on CloudDriveActivity's page stack, with the secondary status view it had. */
public final class PageEntry {
    public final PageState state;
    public final TextView savedOtherStatusView;

    public PageEntry(PageState state, TextView savedOtherStatusView) {
        this.state = state;
        this.savedOtherStatusView = savedOtherStatusView;
    }
}
