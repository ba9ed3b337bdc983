/*
 * Receives player events through callbacks that all default to doing nothing, so an implementation
 * overrides only the events it cares about. Each method only receives the new state or event
 * value, and the interface keeps no state of its own.
 */
package com.cyvevel.sync.core;

import java.util.List;

public interface PlaybackListener {
   default void onPlayerStateChanged(PlayerState state) {}

   default void onRepeatModeChanged(int repeatMode) {}

   default void onShuffleModeChanged(int shuffleMode) {}

   default void onLoadingChanged(boolean loading) {}

   default void onPlaybackStateChanged(int state) {}

   /**
    * The reason comes before the new playWhenReady flag.
    */
   default void onPlayWhenReadyChanged(int reason, boolean playWhenReady) {}

   /**
    * As in onPlayWhenReadyChanged, the reason comes before the flag.
    */
   default void onPlaybackSuppressionChanged(int reason, boolean suppressed) {}

   default void onIsPlayingChanged(boolean playing) {}

   default void onMetadataChanged(Metadata metadata) {}

   default void onAudioAttributesChanged(EmptyItemList attributes) {}

   default void onVideoSizeChanged(VideoSize videoSize) {}

   default void onTimelineChanged(MediaFormat2 timeline, int reason) {}

   default void onCuesChanged(List cues) {}

   default void onVideoFrameRendered(ListenerState state) {}

   default void onEnabledChanged(boolean enabled) {}

   default void onVideoInputFormatChanged(Format format) {}

   default void onDecoderInputFormatChanged(Format format) {}

   default void onLoopingChanged(boolean looping) {}

   default void onPlayerErrorChanged(MediaMetadata error) {}

   default void onPositionDiscontinuity(int first, int second) {}

   default void onPlaybackRateChanged(int rate) {}

   default void onSkipped() {}

   default void onPlaybackParametersChanged(Chunk parameters) {}

   /**
    * Takes the old and new positions together with an int reason.
    */
   default void onPositionChanged(CacheKey oldPosition, CacheKey newPosition, int reason) {}

   default void onPlayerError(PlaybackError error) {}
}
