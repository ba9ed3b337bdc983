/*
 * Probes AudioTrack for direct playback support, using the shared attributes below: one method
 * keeps the table's encodings that the device plays directly, and the other finds the largest
 * channel count accepted for an encoding and sample rate.
 */
package com.cyvevel.sync.core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Iterator;

public abstract class AudioFormatSupport {
    public static final AudioAttributes playbackAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(3).setFlags(0).build();

    public static ImmutableSet getSupportedEncodings() {
        ItemIterator emptyIterator = ImmutableSet.EMPTY_ITERATOR;
        ImmutableSetBuilder builder = new ImmutableSetBuilder();
        IndexedMap encodingChannels = AudioCapabilitiesTable.ENCODING_CHANNELS;
        MapKeySet keySet = encodingChannels.keySet;
        // The key set view is built once and cached on the map, so later calls reuse it.
        if (keySet == null) {
            MapKeyList keyList = new MapKeyList(encodingChannels.entries, 0, encodingChannels.size);
            keySet = encodingChannels.keySet = new MapKeySet(encodingChannels, keyList);
        }
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            Integer encoding = (Integer)iterator.next();
            int encodingValue = encoding;
            // Encoding 30 is skipped below SDK 34, and every other encoding must pass a probe at
            // 48000 Hz with channel mask 12.
            if (TrackConstants.SDK_INT < 34 && encodingValue == 30) continue;
            if (!AudioTrack.isDirectPlaybackSupported(new AudioFormat.Builder().setChannelMask(12).setEncoding(encodingValue).setSampleRate(48000).build(), playbackAttributes)) continue;
            builder.add(encoding);
        }
        // Encoding 2 is always added, so the returned set is never empty.
        builder.add(2);
        return builder.build();
    }

    public static int getMaxChannelCount(int encoding, int sampleRate) {
        // Tries counts from 10 down to 1 and returns the first one accepted, so if 10 and 9 fail
        // and 8 passes it returns 8; it returns 0 if none is accepted.
        for (int channelCount = 10; channelCount > 0; --channelCount) {
            if (!AudioTrack.isDirectPlaybackSupported(new AudioFormat.Builder().setEncoding(encoding).setSampleRate(sampleRate).setChannelMask(TrackConstants.channelMaskForCount(channelCount)).build(), playbackAttributes)) continue;
            return channelCount;
        }
        return 0;
    }
}
