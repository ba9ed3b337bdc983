/*
 * Reports a playback position in microseconds. It is the stored positionUs, plus, once started,
 * the real time elapsed since startTimeMs converted by the current playback parameters. Time is
 * read from SystemClock.elapsedRealtime; the clock field is only null-checked before each read.
 * setCurrent folds the elapsed time into positionUs before swapping parameters, so time already
 * played is not converted again at the new speed.
 */
package com.cyvevel.sync.core;

import android.os.SystemClock;

/**
 * 跟踪播放位置的时钟。
 */
public final class PlaybackClock implements SeekableSource {
    public final Clock clock;
    public boolean started;
    public long startTimeMs; // ms
    public long positionUs; // us
    public Chunk playbackParameters;

    public PlaybackClock(Clock clock) {
        this.clock = clock;
        this.playbackParameters = Chunk.DEFAULT;
    }

    @Override
    public final Chunk getCurrent() {
        return playbackParameters;
    }

    public final void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
        if (this.started) {
            this.clock.getClass();
            // Resets the baseline so elapsed time is counted from the newly set position.
            this.startTimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final long getLength() {
        long position = this.positionUs;
        if (this.started) {
            this.clock.getClass();
            long elapsedRealtime = SystemClock.elapsedRealtime() - this.startTimeMs; // ms
            Chunk playbackParameters = this.playbackParameters;
            // At normal speed the elapsed milliseconds go through msToUs; otherwise they are
            // multiplied by the parameters' scaledUsPerMs factor.
            if (playbackParameters.speed == 1.0f) {
                elapsedRealtime = TrackConstants.msToUs(elapsedRealtime);
            } else {
                elapsedRealtime *= playbackParameters.scaledUsPerMs;
            }
            position += elapsedRealtime; // current position + delta
        }
        return position;
    }

    @Override
    public final void setCurrent(Chunk chunk) {
        if (this.started) {
            // Rebases first, so the old speed applies only to time that has already passed.
            setPositionUs(getLength());
        }
        this.playbackParameters = chunk;
    }

    public final void start() {
        // Calling start again has no effect and does not reset the baseline.
        if (!this.started) {
            this.clock.getClass();
            this.startTimeMs = SystemClock.elapsedRealtime();
            this.started = true;
        }
    }
}
