package com.cyvevel.sync.core;

import android.app.Notification;

/** Notification calls that exist from API 29 on. */
public final class Api29Helper {
    private Api29Helper() {}

    public static void setContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    /** The notification is no bubble. */
    public static void setBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
