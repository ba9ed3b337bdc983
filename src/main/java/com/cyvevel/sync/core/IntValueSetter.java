/*
 * A Consumer whose behavior depends on which constructor built it. The one-argument form (mode 1)
 * passes the value to a PlaybackListener as the shuffle mode. The four-argument form (mode 0)
 * writes the value into a StateUpdate and ignores its other arguments.
 */
package com.cyvevel.sync.core;

public final class IntValueSetter implements Consumer {
    public final int mode;
    public final int value;

    public IntValueSetter(int value) {
        this.mode = 1;
        this.value = value;
    }

    @Override
    public final void accept(Object target) {
        // The target must match the mode's expected type, or the cast throws ClassCastException.
        switch (this.mode) {
            case 0:
                StateUpdate update = (StateUpdate) target;
                update.getClass();
                int newValue = this.value;
                // A value of 1 sets flagged, but no value clears it here.
                if (newValue == 1) {
                    update.flagged = true;
                }
                update.value = newValue;
                return;
            default:
                PlaybackListener listener = (PlaybackListener) target;
                int shuffleMode = this.value;
                listener.onShuffleModeChanged(shuffleMode);
                return;
        }
    }

    public IntValueSetter(PendingMessage pendingMessage, int value, CacheKey cacheKey, CacheKey cacheKey2) {
        this.mode = 0;
        this.value = value;
    }
}
