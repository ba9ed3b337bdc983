package com.cyvevel.sync.core;

import org.json.JSONObject;

/**
 * The backend's word on this app ("cloud control"): whether it may be used, whether it is blocked,
 * and the text to show.
 */
public final class AppStatus {
    public final boolean enabled;
    public final boolean blocked;
    public final String message;

    public AppStatus(boolean enabled, boolean blocked, String message) {
        this.enabled = enabled;
        this.blocked = blocked;
        this.message = message;
    }

    /** A missing flag counts against the app: not enabled, or not blocked. */
    public static AppStatus parse(JSONObject json) {
        return new AppStatus(json.optBoolean("enabled"), json.optBoolean("blocked"), json.optString("message"));
    }
}
