/*
 * Binds a track to its sample reader and output; a TrueHdSampleQueue is created only when the
 * track's sample MIME type is audio/true-hd, and otherwise that field stays null.
 */
package com.cyvevel.sync.core;

public final class TrackBindings {
    public final StreamConfig sampleReader;
    public final MediaTrack track;
    public final ChunkSink output;
    public final TrueHdSampleQueue trueHdSampleQueue;
    public int trackIndex;

    public TrackBindings(MediaTrack track, StreamConfig sampleReader, ChunkSink output) {
        this.track = track;
        this.sampleReader = sampleReader;
        this.output = output;
        trueHdSampleQueue =
                "audio/true-hd".equals(track.format.sampleMimeType) ? new TrueHdSampleQueue() : null;
    }
}
