package com.cyvevel.sync.core;

import android.app.Notification;
import android.graphics.drawable.Icon;

/** Notification calls that exist from API 28 on. */
public final class Api28Helper {
    private Api28Helper() {}

    public static String getResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    /** Actions here carry no semantic meaning. */
    public static void setSemanticAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
