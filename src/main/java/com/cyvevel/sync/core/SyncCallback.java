package com.cyvevel.sync.core;

import android.graphics.Bitmap;
import android.view.Display;

import com.cyvevel.sync.ScreenshotService;
import com.cyvevel.sync.ShareActivity;
import com.cyvevel.sync.TransferActivity;

import java.util.List;

/**
 * Serves several callback interfaces at once; kind picks the branch each method runs, and target
 * is cast to the type that branch expects, so a kind paired with the wrong target fails with
 * ClassCastException.
 */
public final class SyncCallback implements Consumer, LongMapper, FormatScorer, PairCallback {
    public final int kind;
    public final Object target;

    /**
     * Always sets kind 3; pendingMessage and the time argument are not stored.
     */
    public SyncCallback(PendingMessage pendingMessage, Object target, long ignoredTime) {
        this.kind = 3;
        this.target = target;
    }

    /**
     * pendingMessage is not stored; only kind and target are kept.
     */
    public SyncCallback(PendingMessage pendingMessage, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public SyncCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kinds 14, 16 and 15 are handled here; every other kind falls through to transfer progress
     * and expects two Long arguments.
     */
    public Object apply(Object first, Object second) {
        switch (this.kind) {
            case 14: {
                ScreenshotService screenshotService = (ScreenshotService)this.target;
                Bitmap bitmap = (Bitmap)first;
                String error = (String)second;
                // Only a result that arrives while a retry is pending and before destroy is used;
                // any other bitmap is recycled here so it is not leaked.
                if (screenshotService.pendingRetry && !screenshotService.destroyed) {
                    screenshotService.pendingRetry = false;
                    // Cancels the pending retry so it cannot fire after this result has been
                    // taken.
                    screenshotService.handler.removeCallbacks(screenshotService.retryTask);
                    if (bitmap != null) {
                        if (screenshotService.destroyed) {
                            bitmap.recycle();
                        } else {
                            // The bitmap is handed to the executor task and not recycled here.
                            screenshotService.executor.execute(new TaskDispatcher(18, screenshotService, bitmap));
                        }
                    } else {
                        // Falls back to a fixed message when no error text is supplied.
                        screenshotService.showMessage(error == null ? "\u65e0\u6cd5\u622a\u5c4f" : error);
                    }
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
                return Unit.INSTANCE;
            }
            case 16: {
                char[] delimiters = (char[])this.target;
                // Null when no delimiter occurs from the start index on; otherwise the match
                // position with length 1.
                int index = StringUtils2.indexOfAny((CharSequence)first, delimiters, (Integer)second, false);
                if (index < 0) {
                    return null;
                }
                return new ValuePair(index, 1);
            }
            case 15: {
                ShareActivity shareActivity = (ShareActivity)this.target;
                long done = (Long)first;
                long total = (Long)second;
                int noFlags = ShareActivity.NO_FLAGS;
                // Posted to the main handler so the progress update runs on that handler's thread
                // rather than the caller's.
                shareActivity.mainHandler.post(new TaskDispatcher(20, shareActivity, new ProgressUpdateTask(shareActivity, done, total)));
                return Unit.INSTANCE;
            }
            default: 
        }
        TransferActivity transferActivity = (TransferActivity)this.target;
        long done = (Long)first;
        long total = (Long)second;
        // Same posting rule as kind 15: progress reaches the activity only through its main
        // handler.
        transferActivity.mainHandler.post(new TransferProgressTask(transferActivity, done, total));
        return Unit.INSTANCE;
    }

    @Override
    public void accept(Object listener) {
        // Any kind not listed, including 5, takes the default branch and casts target to
        // PlaybackError.
        switch (this.kind) {
            case 9: {
                RendererHolder rendererHolder = (RendererHolder)this.target;
                ((PlaybackListener)listener).onPlayerErrorChanged(rendererHolder.player.currentMetadata);
                return;
            }
            case 8: {
                EmptyItemList emptyItemList = (EmptyItemList)this.target;
                ((PlaybackListener)listener).onAudioAttributesChanged(emptyItemList);
                return;
            }
            case 7: {
                List list = (List)this.target;
                ((PlaybackListener)listener).onCuesChanged(list);
                return;
            }
            case 6: {
                MediaMetadata mediaMetadata = (MediaMetadata)this.target;
                ((PlaybackListener)listener).onPlayerErrorChanged(mediaMetadata);
                return;
            }
            default: {
                PlaybackError playbackError = (PlaybackError)this.target;
                ((PlaybackListener)listener).onPlayerError(playbackError);
                return;
            }
            case 4: {
                PlaybackLock playbackLock = (PlaybackLock)this.target;
                OffsetTarget offsetTarget = (OffsetTarget)listener;
                long deltaX = playbackLock.deltaX;
                // Adds the lock's deltas to the target's offsets, so repeated calls accumulate.
                offsetTarget.x += deltaX;
                long deltaY = playbackLock.deltaY;
                offsetTarget.y += deltaY;
                return;
            }
            // Only dereferences the listener, so a null listener throws NullPointerException;
            // nothing else changes.
            case 3: {
                ((OffsetTarget)listener).getClass();
                return;
            }
            case 2: {
                OffsetSource offsetSource = (OffsetSource)this.target;
                OffsetTarget offsetTarget = (OffsetTarget)listener;
                offsetTarget.source = offsetSource;
                return;
            }
        }
    }

    @Override
    public int accepts(Object candidate) {
        Format format = (Format)this.target;
        CodecInfo codecInfo = (CodecInfo)candidate;
        String mimeType = codecInfo.mimeType;
        if (!mimeType.equals(format.sampleMimeType)) {
            if (mimeType.equals(CodecLookup.alternativeMimeType(format))) {
                return codecInfo.isFormatSupported(format, false) ? 1 : 0;
            }
            return 0;
        }
        return codecInfo.isFormatSupported(format, false) ? 1 : 0;
    }

    public void updateRefreshRate(Display display) {
        FrameReleaseTimer timer = (FrameReleaseTimer)this.target;
        timer.getClass();
        if (display != null) {
            long frameDurationNs;
            // At 60 Hz this gives 16,666,666 ns per frame, and the offset is 80% of it: 13,333,332
            // ns.
            timer.vsyncDurationNs = frameDurationNs = (long)(1.0E9 / (double)display.getRefreshRate());
            timer.vsyncOffsetNs = frameDurationNs * 80L / 100L;
            return;
        }
        AccessibilityHelper.logWarning("VideoFrameReleaseHelper", "Unable to query display refresh rate");
        // Both fields take the same marker that this package uses for an unset time.
        timer.vsyncDurationNs = -9223372036854775807L;
        timer.vsyncOffsetNs = -9223372036854775807L;
    }

    @Override
    public long map(long timeUs) {
        StreamMetadata metadata = (StreamMetadata)this.target;
        // Converts microseconds to a sample index clamped to 0..totalSamples-1; 500,000 us at
        // 44,100 Hz gives 22,050.
        return TrackConstants.constrainValue(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L);
    }
}
