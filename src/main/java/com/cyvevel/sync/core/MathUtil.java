/*
 * Static helpers: float and int clamping, and a check that a URL is https on a host the provider
 * allows.
 */
package com.cyvevel.sync.core;

/** Clamping for the zoom view's scale and translation, and the check of a drive's link. */
public final class MathUtil {
    private MathUtil() {}

    public static float clamp(float value, float min, float max) {
        // Example: clamp(5, 0, 3) is min(5, 3) = 3; clamp(-1, 0, 3) returns 0.
        return value < min ? min : Math.min(value, max);
    }

    /** ViewUtils.coerceIn under the name the zoom view calls. */
    public static int clampInt(int value, int min, int max) {
        return ViewUtils.coerceIn(value, min, max);
    }

    /** A drive's link must be https on one of that drive's hosts, at the default port. */
    public static void validateUrl(String url, CloudProvider provider) throws java.net.URISyntaxException {
        java.net.URI uri = new java.net.URI(url);
        String host = uri.getHost();
        // getPort is -1 when the URL names no port, so both no port and an explicit 443 pass. A
        // malformed URL throws URISyntaxException from the constructor instead.
        if (!"https".equals(uri.getScheme()) || host == null || (uri.getPort() != -1 && uri.getPort() != 443) || !provider.isAllowedHost(host)) {
            throw new IllegalStateException("云盘返回的地址无效");
        }
    }
}
