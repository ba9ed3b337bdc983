package com.cyvevel.sync.core;

import android.view.View;

import com.cyvevel.sync.ReaderActivity;

/**
 * Restores a text page's stored scroll offset once the scroll view has been laid out, then lets
 * saving run again and saves the position.
 */
public final class ScrollRestoreListener implements View.OnLayoutChangeListener {
    public final ReaderActivity reader;
    public final int page;

    public ScrollRestoreListener(ReaderActivity reader, int page) {
        this.reader = reader;
        this.page = page;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        Integer offset = reader.pageScrollPositions.get(page);
        view.scrollTo(0, offset != null ? offset : 0);
        reader.suppressSave = false;
        reader.savePosition();
    }
}
