package com.cyvevel.sync.core;

import com.cyvevel.sync.ScreenshotService;

import java.lang.ref.Reference;

/** The ScreenshotService that is running now, as ScreenshotService.instance holds it. */
public final class AccessibilityHelper {
    private AccessibilityHelper() {}

    /** The service ScreenshotService.instance still refers to, or null. */
    public static Object getCurrentService() {
        Reference reference = ScreenshotService.instance;
        return reference != null ? reference.get() : null;
    }
}
