/*
 * Wraps a SessionImpl built from a LogSessionId; the no-argument form holds null and requires an
 * SDK level below 31.
 */
package com.cyvevel.sync.core;

import android.media.metrics.LogSessionId;

public final class SessionHolder {
    public final SessionImpl session;

    static {
        if (DeviceInfo.SDK_INT < 31) {
            new SessionHolder();
        } else {
            int defaultId = SessionImpl.DEFAULT_ID;
        }
    }

    public SessionHolder() {
        this((SessionImpl) null);
        // The SDK check runs after the field is already set to null, so a failing require still
        // comes from inside the constructor.
        PathUtils.require(DeviceInfo.SDK_INT < 31);
    }

    public SessionHolder(LogSessionId logId) {
        this(new SessionImpl(logId));
    }

    public SessionHolder(SessionImpl session) {
        this.session = session;
    }

}
