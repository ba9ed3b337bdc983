/*
 * Streams an HTTP response straight into a file while hashing it, so the length and SHA-256 are
 * checked in the same pass that writes the file. Any failure ends in the catch block, from a
 * non-200 status to a short stream or a digest mismatch. That block removes whatever was written
 * and rethrows, and the connection is disconnected in every case.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/** Downloads the update APK and checks it against the size and SHA-256 the metadata gives. */
public final class FileDownloader {
    private FileDownloader() {}

    /**
     * Writes url into file, reporting (bytes so far, size) to progress. A wrong size or checksum
     * deletes the file and throws with the text the update screen shows.
     */
    public static void download(String url, String checksum, long size, File file, PairCallback progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx answer reaches the status check below and fails
            // like any status other than 200.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("\u4e0b\u8f7d\u5931\u8d25\uff08" + connection.getResponseCode() + "\uff09");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long done = 0;
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // More bytes than announced is already a wrong file; stop before writing them.
                    if (done + read > size) {
                        throw new IOException("\u5b89\u88c5\u5305\u5927\u5c0f\u4e0d\u7b26");
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    done += read;
                    // Progress is reported after every chunk on the downloading thread, for
                    // example (8192, size) after the first full buffer.
                    progress.apply(Long.valueOf(done), Long.valueOf(size));
                }
            } finally {
                out.close();
                in.close();
            }
            // A stream that ends early fails here: with size 1000 and only 600 bytes read, done is
            // 600.
            if (done != size) {
                throw new IOException("\u5b89\u88c5\u5305\u5927\u5c0f\u4e0d\u7b26");
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 255 turns a negative byte into 0 to 255, so byte -1 becomes "ff".
                // The result is always 64 lowercase hex digits, and equalsIgnoreCase also accepts
                // an uppercase checksum.
                hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            if (!hex.toString().equalsIgnoreCase(checksum)) {
                throw new IOException("\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25");
            }
        } catch (Exception e) {
            // This also runs when the file was never created, as after a bad status.
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
