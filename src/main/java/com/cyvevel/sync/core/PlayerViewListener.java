/*
 * Relays player and view callbacks to one PlayerView by calling its short-named members as each
 * event arrives. Both playback-state callbacks first refresh the view, then either show the
 * control view j, when b() is true and w is set, or call c(false). onMetadataChanged records the
 * uid of the player's current period in lastPeriodUid. It uses one reusable Period object for
 * every timeline lookup.
 */
package com.cyvevel.sync.core;

import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

public final class PlayerViewListener
        implements PlaybackListener,
        View.OnLayoutChangeListener,
        View.OnClickListener,
        PlayerEventListener {
    public Object lastPeriodUid;
    public final PlayerView playerView;
    /**
     * Scratch Period overwritten by each getPeriod call in onMetadataChanged.
     */
    public final Period period;

    public PlayerViewListener(PlayerView playerView) {
        this.playerView = playerView;
        period = new Period();
    }

    @Override
    public final void onAudioAttributesChanged(EmptyItemList currentCues) {
        // Null checks on g, c and j skip the call when that member is null.
        if (playerView.g != null) {
            playerView.g.setCues(currentCues.items);
        }
    }

    @Override
    public final void onRepeatModeChanged2(int repeatMode) {
        playerView.j();
    }

    @Override
    public final void onPositionChanged(
            CacheKey oldPosition,
            CacheKey newPosition,
            int reason) {
        // The control view is shown only when b() and w both hold and j is non-null; otherwise
        // nothing happens.
        if (playerView.b() && playerView.w) {
            ControlView controlView = playerView.j;
            if (controlView != null) {
                controlView.show();
            }
        }
    }

    @Override
    public final void onSkipped() {
        if (playerView.c != null) {
            playerView.c.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onClick(View view) {
        playerView.g();
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                     int oldRight, int oldBottom) {
        // The view arrives as a plain View and is cast, so this listener must only be attached to
        // a TextureView or the cast throws.
        PlayerView.a((TextureView) view, playerView.y);
    }

    @Override
    public final void onMetadataChanged(Metadata metadata) {
        PlayerView playerView = this.playerView;
        Player player = playerView.m;
        // getClass() fails fast with a NullPointerException when m is null; the cast that follows
        // assumes m is a PlayerImpl.
        player.getClass();
        BaseTimeline timeline = ((PlayerImpl) player).getCurrentTimeline();
        // An empty timeline clears lastPeriodUid and falls through to l(false).
        if (timeline.isEmpty()) {
            lastPeriodUid = null;
        } else {
            PlayerImpl playerImpl = (PlayerImpl) player;
            playerImpl.updateState();
            if (!((Metadata) playerImpl.playbackInfo.periodInfo.metadata).entries.isEmpty()) {
                // updateState is called again before the period index is read from playbackInfo.
                playerImpl.updateState();
                int currentPeriodIndex;
                if (!playerImpl.playbackInfo.timeline.isEmpty()) {
                    PlaybackInfo playbackInfo = playerImpl.playbackInfo;
                    currentPeriodIndex =
                            playbackInfo.timeline.getIndexOfPeriod(
                                    playbackInfo.periodId.uid);
                } else {
                    currentPeriodIndex = 0;
                }
                // Example: if the playback period uid sits at index 2, lastPeriodUid becomes the
                // uid of period 2 in the current timeline, and l(false) then runs.
                lastPeriodUid = timeline.getPeriod(currentPeriodIndex, this.period, true).uid;
            } else {
                // With no entries, the early return below skips l(false) only while the remembered
                // period is still in the timeline and its windowIndex equals the player's current
                // window index.
                if (lastPeriodUid != null) {
                    int periodIndex = timeline.getIndexOfPeriod(lastPeriodUid);
                    if (periodIndex != -1) {
                        int windowIndex = timeline.getPeriod(periodIndex, this.period, false).windowIndex;
                        if (playerImpl.getCurrentWindowIndex() == windowIndex) {
                            return;
                        }
                    }
                    // A remembered period that is gone (index -1) or that belongs to another
                    // window is forgotten, and l(false) runs.
                    lastPeriodUid = null;
                }
            }
        }
        playerView.l(false);
    }

    @Override
    public final void onPlaybackSuppressionChanged(int reason, boolean isSuppressed) {
        PlayerView playerView = this.playerView;
        playerView.i();
        if (playerView.b() && playerView.w) {
            ControlView controlView = playerView.j;
            if (controlView != null) {
                controlView.show();
            }
        } else {
            playerView.c(false);
        }
    }

    @Override
    public final void onPlaybackRateChanged(int playbackState) {
        PlayerView playerView = this.playerView;
        playerView.i();
        // Unlike the suppression callback, this one also calls k() before choosing between showing
        // the controls and c(false).
        playerView.k();
        if (playerView.b() && playerView.w) {
            ControlView controlView = playerView.j;
            if (controlView != null) {
                controlView.show();
            }
        } else {
            playerView.c(false);
        }
    }

    @Override
    public final void onVideoFrameRendered(ListenerState state) {
        playerView.h();
    }
}
