/*
 * Uploads one byte range of a local file: uploadPart checks the URL against the provider, opens a
 * PUT through the client, and streams the range in 64 KiB chunks while checking for cancellation
 * and reporting progress. Any non-2xx status becomes an HttpException.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.Map;

/** Sending file parts to a drive's upload URLs. */
public final class UploadUtils {
    private UploadUtils() {}

    /**
     * PUTs length bytes of file from offset to url, which must be the provider's; listener hears
     * the bytes of the whole file sent so far.
     */
    public static void uploadPart(CloudHttpClient client, CloudProvider provider, String url, File file, long offset, long length, Map headers, ProgressListener listener) throws IOException, URISyntaxException {
        MathUtil.validateUrl(url, provider);
        HttpURLConnection connection = client.openConnection(url, "PUT", headers);
        try {
            connection.setDoOutput(true);
            // With a fixed length the body is streamed unbuffered, and exactly length bytes must
            // be written.
            connection.setFixedLengthStreamingMode(length);
            long total = file.length();
            try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = connection.getOutputStream()) {
                input.seek(offset);
                byte[] buffer = new byte[65536];
                long sent = 0L;
                while (sent < length) {
                    client.checkCancelled();
                    // Each read asks for at most the remaining bytes; length 100000 reads 65536,
                    // then 34464.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                    // A short or empty read means the file ended before offset + length.
                    if (read <= 0) {
                        throw new IllegalStateException("本地文件在上传过程中改变");
                    }
                    output.write(buffer, 0, read);
                    sent += read;
                    listener.onProgress(offset + sent, total);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException(code, "upload", "");
            }
        } finally {
            connection.disconnect();
            // Runs whatever the outcome, including cancellation or a failed status.
            client.connection = null;
        }
    }
}
