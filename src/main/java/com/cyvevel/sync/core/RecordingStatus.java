package com.cyvevel.sync.core;

/**
 * What the recorder service is doing, as the recorder page shows it: the phase, the
 * elapsedRealtime the recording started at, the status text and the saved file's path ("" while
 * there is none).
 */
public final class RecordingStatus {
    public final RecordingState state;
    public final long startedAt;
    public final String message;
    public final String savedPath;

    public RecordingStatus(RecordingState state, long startedAt, String message, String savedPath) {
        this.state = state;
        this.startedAt = startedAt;
        this.message = message;
        this.savedPath = savedPath;
    }

    /** Every phase but IDLE holds the microphone or the file, so no new recording may start. */
    public final boolean isActive() {
        return this.state != RecordingState.IDLE;
    }
}
