/*
 * Holds at most one release per package in a static map under the class lock; the metadata answer
 * points its url at this same host's /apk/ path built from package and version, and the checksum
 * is computed from the APK bytes when published, so corruptChecksum can make the two disagree.
 */
package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the update host updates.example: GET /app-update.php?package=P&version=V answers
 * the metadata of the release a test published for P (404 when there is none), and
 * GET /apk/FILE serves that release's APK bytes. Releases live in memory.
 */
public final class UpdateStandIn {
    public static final String HOST = "updates.example";

    static final class Release {
        final String packageName;
        final String version;
        final byte[] apk;
        final String policy;
        final String minVersion;
        String sha256;

        Release(String packageName, String version, byte[] apk, String policy, String minVersion) {
            this.packageName = packageName;
            this.version = version;
            this.apk = apk;
            this.policy = policy;
            this.minVersion = minVersion;
            this.sha256 = sha256(apk);
        }

        String file() {
            return packageName + "-" + version + ".apk";
        }
    }

    static final Map<String, Release> RELEASES = new HashMap<>();
    static int checks;

    private UpdateStandIn() {}

    /** Registers this stand-in for its host (again, for the calling sandbox) and forgets all releases. */
    public static synchronized void start() throws IOException {
        RELEASES.clear();
        checks = 0;
        StubHttpsServer.register(HOST, UpdateStandIn::handle);
    }

    /** policy "optional", "force" or "none"; installed versions below minVersion must update. */
    public static synchronized void publish(String packageName, String version, byte[] apk, String policy, String minVersion) {
        RELEASES.put(packageName, new Release(packageName, version, apk, policy, minVersion));
    }

    /** The metadata's checksum no longer matches the APK it serves. */
    public static synchronized void corruptChecksum(String packageName) {
        RELEASES.get(packageName).sha256 = sha256(new byte[] {1});
    }

    /** Metadata requests so far. */
    public static synchronized int checks() {
        return checks;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = TransferStandIn.query(exchange.getRequestURI().getRawQuery());
        synchronized (UpdateStandIn.class) {
            if (path.equals("/app-update.php")) {
                checks++;
                Release release = RELEASES.get(query.get("package"));
                if (release == null || query.get("version") == null) {
                    StubHttpsServer.send(exchange, 404, "application/json", "{\"error\":\"no_release\"}");
                    return;
                }
                try {
                    JSONObject metadata = new JSONObject().put("package", release.packageName).put("latest_version", release.version)
                            .put("min_version", release.minVersion).put("policy", release.policy)
                            .put("url", "https://" + HOST + "/apk/" + release.file()).put("sha256", release.sha256)
                            .put("size", release.apk.length).put("notes", "\u4fee\u590d\u95ee\u9898\uff0c\u63d0\u5347\u7a33\u5b9a\u6027\u3002").put("defer_hours", 24);
                    StubHttpsServer.send(exchange, 200, "application/json; charset=utf-8", metadata.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
            for (Release release : RELEASES.values()) {
                if (path.equals("/apk/" + release.file())) {
                    StubHttpsServer.send(exchange, 200, "application/vnd.android.package-archive", release.apk);
                    return;
                }
            }
            StubHttpsServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 255));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
