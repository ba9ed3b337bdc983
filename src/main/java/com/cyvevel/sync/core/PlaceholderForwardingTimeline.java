/*
 * Wraps a BaseTimeline and reports the same periods and windows, each flagged as a placeholder.
 */
package com.cyvevel.sync.core;

/**
 * Forwards to the wrapped timeline and marks every period and window it returns as a placeholder.
 */
public final class PlaceholderForwardingTimeline extends ForwardingTimeline {
    @Override
    public final Period getPeriod(int periodIndex, Period period, boolean setIds) {
        super.getPeriod(periodIndex, period, setIds);
        // Set after the delegate fills the object, so the delegate cannot override it.
        period.isPlaceholder = true;
        return period;
    }

    @Override
    public final Window2 getWindow(int windowIndex, Window2 window, long defaultPositionProjectionUs) {
        super.getWindow(windowIndex, window, defaultPositionProjectionUs);
        // As in getPeriod, the flag is set only after the delegate has filled the window.
        window.isPlaceholder = true;
        return window;
    }

    public PlaceholderForwardingTimeline(BaseTimeline timeline) {
        super(timeline);
    }
}
