/*
 * Wraps two window calls that exist only from API 30, so callers can keep them behind a version
 * check. setDecorFitsSystemWindows(false) lets content draw behind the system bars.
 */
package com.cyvevel.sync.core;

import android.view.Window;
import android.view.WindowInsetsController;

/** System bar calls of API 30 and later. */
public final class SystemBarsHelper {
    private SystemBarsHelper() {}

    public static void disableDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Hidden bars come back for a moment on a swipe from the edge. */
    public static void setSwipeTransientBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
