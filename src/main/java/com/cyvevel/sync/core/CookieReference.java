/*
 * Adapts CookieSession.cookie to the ValueFunction shape CloudHttpClient calls: each value passed
 * in is cast to String and merged into the session's stored cookies.
 */
package com.cyvevel.sync.core;

/**
 * The reference receiver::cookie handed to CloudHttpClient for each Set-Cookie value. The owner,
 * name, signature and flags describe the reference for reflection, which nothing here uses.
 */
public final class CookieReference implements ValueFunction {
    public final CookieSession receiver;
    public final int kind;

    public CookieReference(CookieSession receiver, Class owner, String name, String signature, int flags, int kind) {
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object setCookie) {
        receiver.cookie((String) setCookie);
        // Returns Unit.INSTANCE, as the function has no value of its own.
        return Unit.INSTANCE;
    }
}
