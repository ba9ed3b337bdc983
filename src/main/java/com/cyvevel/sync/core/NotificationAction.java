/*
 * Holds a notification action's fields as plain data: a fixed title, no icon, the given
 * PendingIntent and empty extras.
 */
package com.cyvevel.sync.core;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/** A notification's action button without an icon: the transfer notification's "取消". */
public final class NotificationAction {
    public final IconCompat icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    /**
     * Always true for the only constructor.
     */
    public final boolean allowGeneratedReplies;
    public final boolean showsUserInterface;

    public NotificationAction(PendingIntent actionIntent) {
        this.icon = null;
        this.title = "取消";
        this.actionIntent = actionIntent;
        // A fresh Bundle per instance, so extras are never shared between actions.
        this.extras = new Bundle();
        this.allowGeneratedReplies = true;
        this.showsUserInterface = true;
    }
}
