/*
 * Keeps a cookie-signed drive session's Cookie header in its settings JSON. buildHeaders reads it
 * for each request, and cookie merges each Set-Cookie value back in, saving the settings through
 * driveContext only when a value changed.
 */
package com.cyvevel.sync.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A drive signed in by browser cookies: settings holds them under "cookie" as one Cookie header,
 * and cookies the drive sets are merged back into it and saved.
 */
public abstract class CookieSession implements CloudSession {
    public final JSONObject settings;
    public final CloudHttpClient httpClient;
    public final DriveContext driveContext;

    public CookieSession(JSONObject settings, CloudHttpClient httpClient, DriveContext driveContext) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.driveContext = driveContext;
    }

    /** The stored cookies, and the drive's page as referer. */
    public final Map buildHeaders() {
        LinkedHashMap headers = new LinkedHashMap();
        headers.put("Cookie", settings.optString("cookie"));
        headers.put("Referer", getProvider().referer);
        return headers;
    }

    /** Takes one Set-Cookie value: its name=value replaces the stored cookie of that name. */
    public final void cookie(String setCookie) {
        try {
            // Only the first name=value pair counts; attributes after the first semicolon, such as
            // Path or Expires, are dropped.
            String pair = setCookie.split(";", 2)[0].trim();
            int eq = pair.indexOf('=');
            // A value with no '=' or with an empty name is ignored.
            if (eq <= 0) return;
            String name = pair.substring(0, eq);
            LinkedHashMap<String, String> cookies = new LinkedHashMap<>();
            for (String part : settings.optString("cookie").split(";")) {
                int at = part.indexOf('=');
                if (at > 0) cookies.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
            }
            String value = pair.substring(eq + 1);
            // An unchanged value returns early, so a repeated Set-Cookie causes no save.
            if (value.equals(cookies.get(name))) return;
            // Example: stored "a=1; b=2" and "b=3; Path=/" give "a=1; b=3", while a new name is
            // appended last. Stored parts without a name are dropped by the rewrite.
            cookies.put(name, value);
            StringBuilder joined = new StringBuilder();
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                if (joined.length() > 0) joined.append("; ");
                joined.append(entry.getKey()).append('=').append(entry.getValue());
            }
            settings.put("cookie", joined.toString());
            driveContext.save(settings);
        } catch (Throwable e) {
            // JSONException from put is checked; this rethrows it, and any other Throwable,
            // unchanged and unwrapped.
            throw rethrowUnchecked(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
