package com.cyvevel.sync.core;

public final class IntValueSetter implements Consumer {
    public final int mode;
    public final int value;

    /**
     * Mode 1: accept expects a PlaybackListener and passes value to onShuffleModeChanged.
     */
    public IntValueSetter(int i) {
        this.mode = 1;
        this.value = i;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                StateUpdate update = (StateUpdate) obj;
                update.getClass();
                int i = this.value;
                // Mode 0: value 1 also sets flagged. Other values only set value and leave flagged
                // unchanged.
                if (i == 1) {
                    update.flagged = true;
                }
                update.value = i;
                return;
            default:
                PlaybackListener listener = (PlaybackListener) obj;
                int i2 = this.value;
                listener.onShuffleModeChanged(i2);
                return;
        }
    }

    /**
     * Mode 0 constructor; accept then expects a StateUpdate.
     */
    public IntValueSetter(PendingMessage pendingMessage, int i, CacheKey cacheKey, CacheKey cacheKey2) {
        this.mode = 0;
        this.value = i;
    }
}
