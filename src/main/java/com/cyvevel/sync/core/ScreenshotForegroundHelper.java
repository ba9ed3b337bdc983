package com.cyvevel.sync.core;

import android.app.Notification;
import android.app.Service;

/** The API 29 form of startForeground, which names the service's foreground types. */
public final class ScreenshotForegroundHelper {
    private ScreenshotForegroundHelper() {}

    public static void startForegroundWithType(Service service, Notification notification, int types) {
        service.startForeground(7301, notification, types);
    }
}
