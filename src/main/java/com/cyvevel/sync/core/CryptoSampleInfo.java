/*
 * Holds one sample's presentation time, flags and encryption details; each instance creates its
 * own MediaCodec.CryptoInfo, which is never replaced.
 */
package com.cyvevel.sync.core;

import android.media.MediaCodec;

public final class CryptoSampleInfo {
    public long presentationTimeUs;
    public int flags;
    public final MediaCodec.CryptoInfo cryptoInfo;
    public int subSampleCount;
    public int cryptoMode;

    public CryptoSampleInfo() {
        this.cryptoInfo = new MediaCodec.CryptoInfo();
    }
}
