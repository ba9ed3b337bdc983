package com.cyvevel.sync.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the account backend. Each account request is numbered by its code; the backend answers
 * JSON, and an error answer becomes an ApiException carrying the server's tag and message.
 */
public final class AttestationHelper {
    public final Context context;

    // Callers pass 0 for the second argument.
    public AttestationHelper(Context context, int flags) {
        this.context = context;
    }

    /**
     * Sessions are kept encrypted under an Android Keystore key, so without the Keystore nothing that
     * signs in is started.
     */
    public static boolean isAvailable() {
        return Security.getProvider("AndroidKeyStore") != null;
    }

    /**
     * Adds what the privacy text names: this app's id and version, the install id, the device model
     * and the SHA-256 fingerprint of the signing certificate (empty when the system gives none).
     */
    public final JSONObject request(int code, JSONObject body) throws ApiException, IOException, JSONException {
        Context context = this.context;
        SharedPreferences prefs = context.getSharedPreferences("account_attestation", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).commit();
        }
        String version = "";
        StringBuilder fingerprint = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            version = info.versionName;
            if (info.signatures != null && info.signatures.length > 0) {
                for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray())) {
                    fingerprint.append(String.format("%02x", b & 0xff));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // Sent without them; the backend decides.
        }
        body.put("app_id", context.getPackageName()).put("app_version", version).put("install_id", installId).put("device_model", Build.MODEL).put("signature", fingerprint.toString());
        return postRaw(code, body);
    }

    /** Sends the body as it is. */
    public final JSONObject postRaw(int code, JSONObject body) throws ApiException, IOException, JSONException {
        return postJson("account", "https://api.syncapp.example/account/api.php?action=" + code, body);
    }

    /**
     * An HTTP error status, an "error" field or an answer that is not JSON is an error answer. Its tag
     * is the server's; without one it is tag + "_unavailable", and 5xx answers may be retried.
     */
    public final JSONObject postJson(String tag, String url, JSONObject body) throws ApiException, IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            String text = SessionClient.readResponseBody(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            boolean json = text.trim().startsWith("{");
            JSONObject response = json ? new JSONObject(text) : new JSONObject();
            if (!json || status >= 400 || response.has("error")) {
                throw new ApiException(response.optString("error", tag + "_unavailable"), response.optString("message", "服务暂时不可用（" + status + "）"), response.optBoolean("retryable", status >= 500), response, null, 32);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
