/*
 * Debounces reading-progress saves: each scroll removes any pending save and posts a new one 300
 * ms later, so a save runs once scrolling pauses, unless saving is suppressed.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.ReaderActivity;

public final class ScrollChangeListener implements
        android.view.View.OnScrollChangeListener {
    public final ReaderActivity reader;
    @Override public final void onScrollChange(
            android.view.View v, int scrollX, int scrollY, int oldX, int oldY) {
        if (!this.reader.suppressSave) {
            this.reader.mainHandler.removeCallbacks(this.reader.saveProgressTask);
            this.reader.mainHandler.postDelayed(this.reader.saveProgressTask, 300L);
        }
    }
    public ScrollChangeListener(ReaderActivity reader) { this.reader = reader; }
}
