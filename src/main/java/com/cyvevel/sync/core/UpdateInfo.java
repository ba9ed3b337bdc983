/*
 * Parses one package's update metadata from JSON and answers whether an installed version must
 * update. parse rejects metadata for other packages, isForced combines the policy with
 * compareVersions against min_version, and compareVersions reads each dotted part through
 * leadingNumber.
 */
package com.cyvevel.sync.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update host's metadata for one package: the latest version, where its APK is with its
 * SHA-256 and size, and how the update is offered (policy "optional", "force" or "none").
 */
public final class UpdateInfo {
    public final String latestVersion;
    public final String minVersion;
    public final String policy;
    public final String url;
    public final String checksum;
    public final long size;
    public final String notes;
    public final long deferHours;

    public UpdateInfo(String latestVersion, String minVersion, String policy, String url, String checksum, long size, String notes, long deferHours) {
        this.latestVersion = latestVersion;
        this.minVersion = minVersion;
        this.policy = policy;
        this.url = url;
        this.checksum = checksum;
        this.size = size;
        this.notes = notes;
        this.deferHours = deferHours;
    }

    /** Null when the metadata is for another package. */
    public static UpdateInfo parse(String body, String packageName) throws JSONException {
        JSONObject json = new JSONObject(body);
        if (!packageName.equals(json.optString("package"))) {
            return null;
        }
        // Throws JSONException on malformed JSON or when latest_version, url, sha256 or size is
        // missing; the other keys fall back to "" for min_version and notes, "optional" for policy
        // and 24 for defer_hours.
        return new UpdateInfo(json.getString("latest_version"), json.optString("min_version", ""),
                json.optString("policy", "optional"), json.getString("url"), json.getString("sha256"),
                json.getLong("size"), json.optString("notes"), json.optLong("defer_hours", 24L));
    }

    /** A forced update is one the policy forces, or one the installed version is below the minimum of. */
    public final boolean isForced(String installedVersion) {
        return "force".equals(this.policy) || compareVersions(installedVersion, this.minVersion) < 0;
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0, so "1.2" equals "1.2.0". */
    public static int compareVersions(String first, String second) {
        // Parts are compared as numbers, not text: "1.10" against "1.9" compares 1 with 1, then 10
        // with 9, and returns 1.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        // The loop runs to the longer list; "1.2.1" against "1.2" meets 1 against 0 and returns 1.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            long firstNumber = i < firstParts.length ? leadingNumber(firstParts[i]) : 0L;
            long secondNumber = i < secondParts.length ? leadingNumber(secondParts[i]) : 0L;
            if (firstNumber != secondNumber) {
                return firstNumber < secondNumber ? -1 : 1;
            }
        }
        return 0;
    }

    /** The digits a part starts with ("3-beta" gives 3); none give 0. */
    public static long leadingNumber(String part) {
        int end = 0;
        // At most 18 digits are read, which always fits in a long, so a very long digit run cannot
        // overflow parseLong; "12abc" gives 12.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }
}
