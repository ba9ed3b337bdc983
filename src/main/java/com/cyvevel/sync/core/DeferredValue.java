/*
 * Produces a value on demand by kind. Kind 0 gives the cancel flag read from a
 * CloudTransferService's cancelRequested at the moment of the call. Kind 5 gives a new
 * SessionClient of kind 0 built on a SessionClient's api.
 */
package com.cyvevel.sync.core;

import android.content.Context;

/**
 * Small deferred values, picked by kind: 0 whether a cloud transfer is cancelled, 5 the account
 * client of a membership client.
 */
public final class DeferredValue implements ActionCallback {
    public final int kind;
    public final Object target;

    public DeferredValue(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // CloudTransferService: the running job's cancel check.
                return ((com.cyvevel.sync.cloud.CloudTransferService) this.target).cancelRequested.get();
            case 5:
                return new SessionClient((Context) ((SessionClient) this.target).api, 0);
        }
        // Any other kind yields null.
        return null;
    }
}
