/*
 * Reacts to the end of TransferActivity's push channel: invoke drops the socket, records a new
 * Token as pendingToken and posts TaskDispatcher 26 carrying that same token.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.TransferActivity;

/**
 * TransferActivity's push channel has ended: it is dropped, and a new one is asked for only after
 * the back-off that TaskDispatcher 26 sets. Polling goes on meanwhile.
 */
public final class TransferSocketCallback implements ValueFunction {
    public final TransferActivity activity;
    public final int kind;

    public TransferSocketCallback(TransferActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object error) {
        // A fresh Token per ending means a token posted for an earlier ending no longer matches
        // pendingToken.
        Token token = new Token();
        activity.socket = null;
        activity.pendingToken = token;
        activity.mainHandler.post(new TaskDispatcher(26, activity, token));
        return Unit.INSTANCE;
    }
}
