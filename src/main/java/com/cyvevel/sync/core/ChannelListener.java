/*
 * Answers any push message by posting a refresh to TransferActivity's main handler, so the refresh
 * runs on that handler's thread rather than the caller's.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.TransferActivity;

/**
 * A message on TransferActivity's push channel: the state changed, so the session that opened the
 * channel (requestId) refreshes at once (MainThreadTask on the main thread).
 */
public final class ChannelListener implements ValueFunction {
    public final int requestId;
    public final int kind;
    public final TransferActivity activity;

    public ChannelListener(int requestId, int kind, TransferActivity activity) {
        this.requestId = requestId;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object message) {
        // The message content is ignored; requestId tells MainThreadTask which session to refresh,
        // and 4 is passed as its kind.
        this.activity.mainHandler.post(new MainThreadTask(this.requestId, 4, this.activity));
        return Unit.INSTANCE;
    }
}
