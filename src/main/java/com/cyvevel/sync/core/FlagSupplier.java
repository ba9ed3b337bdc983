/*
 * Returns a fixed value chosen by the kind given at construction. Only kind 3 does any work,
 * calling NativeProtection.checkNativeReady on each invoke.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.auth.NativeProtection;

/**
 * Small fixed callbacks selected by kind: 0 and 2 are the placeholder actions of buttons whose
 * click listener is set afterwards, 1 is a cancel check that never cancels, 3 runs the native
 * protection's self-test.
 */
public final class FlagSupplier implements ActionCallback {
    public final int kind;

    public FlagSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 1:
                return Boolean.FALSE;
            case 3:
                return Boolean.valueOf(NativeProtection.checkNativeReady());
            // Kinds 0 and 2 and any unlisted kind all return Unit.INSTANCE.
            default:
                return Unit.INSTANCE;
        }
    }
}
