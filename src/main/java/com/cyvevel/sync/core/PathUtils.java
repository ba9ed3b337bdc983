/*
 * Holds static helpers for paths and for cloud downloads. The string checks test whether a
 * storage-relative path lies under Android/data or Android/obb. download connects a CloudSession,
 * a CloudHttpClient and a ProgressListener. It gets a link from the session and streams the body
 * through the client's connection into a part file, reporting progress as it goes. It then checks
 * the length and hash and moves the result into place.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** File and path helpers. */
public final class PathUtils {
    private PathUtils() {}

    /** A read-only list of the one element. */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    /** Android/data or Android/obb, or a folder below them (paths relative to the storage root). */
    public static boolean isAndroidDataPath(String path) {
        return isChildOf("Android/data", path) || isChildOf("Android/obb", path);
    }

    /** An Android/data or Android/obb path without empty, "." or ".." segments. */
    public static boolean isValidPath(String path) {
        if (!isAndroidDataPath(path)) {
            return false;
        }
        // The limit of -1 keeps trailing empty strings, so "Android/data/" yields a final empty
        // segment and is refused, as is "Android/data//x".
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** Whether path is parent itself or lies below it. */
    public static boolean isChildOf(String parent, String path) {
        // The appended "/" keeps "Android/database" from counting as lying below "Android/data".
        return path.equals(parent) || path.startsWith(parent + "/");
    }

    /**
     * Downloads a drive's file to dest. The bytes go first to "." + dest's name + "." + a key of
     * the node + ".part" in cacheRoot, which a later attempt resumes with a Range request; the
     * complete file, checked against the node's size and SHA-1 where the drive gives them, is
     * then moved to dest.
     */
    public static void download(CloudSession source, CloudNode node, File dest, CloudHttpClient request, File cacheRoot, ProgressListener progress) throws Exception {
        DownloadLink link = source.fetch(node);
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
            throw new IllegalStateException("无法创建下载缓存目录");
        }
        // The key hashes the provider name and node id. The same node therefore reuses its part
        // file on a retry, while a different node saved under the same destination name gets a
        // separate part file.
        File part = new File(cacheRoot, "." + dest.getName() + "." + Integer.toHexString((source.getProvider().name() + "\n" + node.id).hashCode()) + ".part");
        // have is the number of bytes already saved, and 0 when there is no part file.
        long have = part.isFile() ? part.length() : 0L;
        // A part that is already whole (or too long) is started over.
        if (node.size > 0L && have >= node.size) {
            part.delete();
            have = 0L;
        }
        Map<String, String> headers = new LinkedHashMap<>(link.headers);
        if (have > 0L) {
            // With 400 bytes held, the header is "bytes=400-".
            headers.put("Range", "bytes=" + have + "-");
        }
        HttpURLConnection connection = request.openConnection(link.url, "GET", headers);
        try {
            int code = connection.getResponseCode();
            // A server that ignores the range sends the whole file again.
            if (code == HttpURLConnection.HTTP_OK) {
                have = 0L;
            } else if (code != HttpURLConnection.HTTP_PARTIAL || have == 0L) {
                throw new IllegalStateException(code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ? "云盘下载链接已失效，请重试" : "云盘下载失败（HTTP " + code + "）");
            }
            long length = connection.getContentLengthLong();
            // The total is the bytes held plus the bytes remaining, for example 400 + 600 = 1000.
            // When the server gives no length (-1), the node's size is used.
            long total = length >= 0L ? have + length : node.size;
            long done = have;
            progress.onProgress(done, total);
            InputStream input = connection.getInputStream();
            // The part is opened in append mode only when resuming, so a fresh download replaces
            // any old bytes.
            try (OutputStream output = new FileOutputStream(part, have > 0L)) {
                byte[] buffer = new byte[65536];
                while (true) {
                    // The client is checked for cancellation before each read of up to 64 KiB.
                    request.checkCancelled();
                    int read = input.read(buffer);
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    done += read;
                    progress.onProgress(done, total);
                }
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
            // The client's connection field is cleared once the connection is disconnected, on
            // success and on failure.
            request.connection = null;
        }
        // A part of the wrong length is kept, so a later attempt can resume from it.
        if (node.size > 0L && part.length() != node.size) {
            throw new IllegalStateException("下载未完成，请重试");
        }
        if (!StringHelpers.isBlank(node.sha1)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream input = Files.newInputStream(part.toPath())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    request.checkCancelled();
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, and the comparison below ignores
                // case.
                hex.append(String.format("%02x", b & 0xff));
            }
            if (!hex.toString().equalsIgnoreCase(node.sha1)) {
                // A part that fails the hash is deleted, so the next attempt starts from zero
                // instead of resuming corrupt bytes.
                part.delete();
                throw new IllegalStateException("下载文件校验失败，请重新下载");
            }
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("无法创建下载目录");
        }
        // REPLACE_EXISTING overwrites any file already at dest.
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
