/*
 * Reports a duration of -1 and maps every requested time to position 0, passing its constructor
 * value to UnsetTimeline.
 */
package com.cyvevel.sync.core;

public final class UnsetDurationAdapter extends UnsetTimeline implements SeekMapSource {
    @Override
    public final long getDurationUs() {
        return -1L;
    }

    @Override
    public final long getPositionUs(long timeUs) {
        return 0L;
    }

    public UnsetDurationAdapter(long value) {
        super(value);
    }
}
