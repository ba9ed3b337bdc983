package com.cyvevel.sync.core;

import android.app.Notification;

/** Notification calls that exist from API 31 on. */
public final class Api31Helper {
    private Api31Helper() {}

    /** The cancel action works on a locked device too. */
    public static void setAuthenticationRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
