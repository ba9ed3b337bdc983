package com.cyvevel.sync.core;

import android.app.Notification;

/** Notification settings of API 36. */
public final class Api36Helper {
    private Api36Helper() {}

    /** Nothing to set: the transfer notification keeps API 36's defaults. */
    public static void configure(Notification.Builder builder) {
    }
}
