/*
 * Pairs an AudioTrack with one AudioTimestamp made at construction, plus three mutable long
 * offsets that start at zero.
 */
package com.cyvevel.sync.obf;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

public final class AudioTimestampHolder {
    public final AudioTrack track;
    public final AudioTimestamp timestamp;
    public long nanosOffset;
    public long lastPlaybackPosition;
    public long framesOffset;

    public AudioTimestampHolder(AudioTrack audioTrack) {
        this.track = audioTrack;
        this.timestamp = new AudioTimestamp();
    }
}
