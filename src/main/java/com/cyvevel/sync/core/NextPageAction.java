/*
 * Advances MainActivity's list by one page when a later page exists.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

/** "下一页" of MainActivity's lists; on the last page it does nothing. */
public final class NextPageAction implements ActionCallback {
    public final MainActivity activity;
    public final int pageCount;

    public NextPageAction(MainActivity activity, int pageCount) {
        this.activity = activity;
        this.pageCount = pageCount;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        int page = activity.pageIndex;
        // pageCount is fixed at construction. Example with 3: pages 0 and 1 advance, page 2 stays;
        // with 0 or 1 nothing ever happens.
        if (page < this.pageCount - 1) {
            activity.pageIndex = page + 1;
            activity.loadPage(true);
        }
        return Unit.INSTANCE;
    }
}
