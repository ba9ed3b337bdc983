/*
 * Static helpers shared across the app: null-safe comparisons, app-status normalization from
 * backend answers, validation of new file names, QR encoding, update cleanup, screenshot saving
 * and a microphone permission check. None keeps state; the ones that touch storage or preferences
 * act on the Activity or Context passed in.
 */
package com.cyvevel.sync.core;

import org.json.JSONObject;

/** Small checks shared across the app: null-safe equality and unset-property failures. */
public final class Checks {
    private Checks() {}

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equalsText(String first, String second) {
        return areEqual(first, second);
    }

    /** Below zero, zero or above zero as first comes before, with or after second. */
    public static int compareChars(char first, char second) {
        // Returns the difference of the char codes, so 'a' and 'c' give -2; chars fit in 16 bits,
        // so the subtraction cannot overflow an int.
        return first - second;
    }

    /** A blocked app counts as not enabled, whatever its enabled flag says. */
    public static AppStatus normalizeStatus(AppStatus status) {
        // Only a status that is both blocked and enabled is replaced, keeping its message; every
        // other status comes back as the same object.
        return status.blocked && status.enabled ? new AppStatus(false, true, status.message) : status;
    }

    /** The app status an error answer of the backend carries ("app_status"), or null. */
    public static AppStatus statusFromError(Throwable error) {
        // Only an ApiException carries a body; any other error, or a body without app_status,
        // gives null, which AuthResultCallback treats as a network problem.
        JSONObject body = error instanceof ApiException ? ((ApiException) error).body : null;
        JSONObject status = body != null ? body.optJSONObject("app_status") : null;
        // The parsed status is normalized too, so callers get the same rule as for a regular
        // status answer.
        return status != null ? normalizeStatus(AppStatus.parse(status)) : null;
    }

    /** Always throws: a property that must have been set before this point is still null. */
    public static void throwUninitializedProperty(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /**
     * The name of a new folder or TXT file, trimmed; a TXT name gets ".txt" when it lacks it.
     * Throws IllegalArgumentException with the text to show for an empty, reserved, too long
     * (over 255 UTF-8 bytes) name or one with a character file systems refuse.
     */
    public static String validateName(String text, boolean directory) {
        // Trimming comes first, so a name of spaces only counts as empty.
        String name = text.trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // The check ignores case, so Notes.TXT is kept as is, while notes becomes notes.txt;
        // folders get no extension.
        if (!directory && !name.toLowerCase(java.util.Locale.ROOT).endsWith(".txt")) {
            name = name + ".txt";
        }
        // Checked after the extension is added, so only a folder can end up named . or ..; a file
        // named . becomes .txt.
        if (name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("\u4e0d\u80fd\u4f7f\u7528\u8fd9\u4e2a\u540d\u79f0");
        }
        for (int index = 0; index < name.length(); index++) {
            char c = name.charAt(index);
            // Control characters below space and the nine listed characters are refused at their
            // first occurrence.
            if (c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0) {
                throw new IllegalArgumentException("\u540d\u79f0\u4e0d\u80fd\u5305\u542b / \\ : * ? \" < > |");
            }
        }
        // Measured in UTF-8 bytes after .txt is added. For example, 100 CJK characters at 3 bytes
        // each plus 4 for .txt make 304 bytes, so the name fails although it is only 104
        // characters long.
        if (name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 255) {
            throw new IllegalArgumentException("\u540d\u79f0\u8fc7\u957f");
        }
        return name;
    }

    /**
     * A QR code of content as a width x height module matrix (ZXing). Content too long for a QR code
     * throws IllegalArgumentException (callers such as AuthFlowCallback catch nothing).
     */
    public static com.google.zxing.common.BitMatrix encodeQrCode(String content, int width, int height, java.util.Map<com.google.zxing.EncodeHintType, ?> hints) {
        try {
            // WriterException is wrapped so callers need not declare it; QRCodeWriter accepts null
            // hints and then uses its defaults.
            return new com.google.zxing.qrcode.QRCodeWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, width, height, hints);
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The cached update is installed now: its APK and the cached metadata go, and with them a
     * deferral of that version.
     */
    public static void clearInstalledUpdate(android.app.Activity activity, UpdateInfo info) {
        // The APK is found by name alone, as update-<latestVersion>.apk under the app's external
        // files folder; a missing file is not an error, because delete's result is not checked.
        new java.io.File(activity.getExternalFilesDir(null), "update-" + info.latestVersion + ".apk").delete();
        // apply stores the removal of the three keys in the background; the other entries of the
        // preferences file stay.
        activity.getSharedPreferences("official_app_update", android.content.Context.MODE_PRIVATE).edit().remove("metadata").remove("deferred").remove("deferred_until").apply();
    }

    /**
     * Writes bitmap as PNG to Download/sync/截图 as 截图_yyyyMMdd_HHmmss.png, a taken name with
     * " (n)", and returns the file. Throws when the folder cannot be made or the write fails.
     */
    public static java.io.File saveScreenshot(android.graphics.Bitmap bitmap) throws java.io.IOException {
        java.io.File directory = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "sync/\u622a\u56fe");
        // A folder that already exists is used; otherwise mkdirs must succeed or nothing is
        // written.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u622a\u56fe\u76ee\u5f55");
        }
        // The stamp has one-second resolution, so two shots in the same second share it and the
        // loop below adds a counter.
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.ROOT).format(new java.util.Date());
        java.io.File file = new java.io.File(directory, "\u622a\u56fe_" + stamp + ".png");
        // Tries (1), (2) and so on after the stamp until a free name is found.
        for (int n = 1; file.exists(); n++) {
            file = new java.io.File(directory, "\u622a\u56fe_" + stamp + " (" + n + ").png");
        }
        // Any failure while writing removes the partial file and rethrows the same exception.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // compress returns false rather than throwing when encoding fails, so that case is
            // turned into an IOException.
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)) {
                throw new java.io.IOException("PNG encoding failed");
            }
        } catch (java.io.IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /** PERMISSION_GRANTED once the user allowed the microphone. */
    public static int checkRecordAudioPermission(android.content.Context context) {
        return PermissionUtils.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO);
    }
}
