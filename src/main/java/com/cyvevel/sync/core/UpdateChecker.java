/*
 * Runs one stage of an update check, and the step field picks the work. Step 0 fetches update
 * metadata over HTTP for the current package and version name; any other step resets fields of the
 * shared UpdateCheckScheduler. Results reach the scheduler through its main handler as posted
 * tasks. On success it posts an UpdateCheckTask carrying the parsed info, the version name and the
 * raw text; any Exception posts a new UpdateChecker with step 1, which clears loading.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UpdateChecker implements Runnable {
    public final UpdateCheckScheduler updater;
    public final int step;

    public UpdateChecker(UpdateCheckScheduler updater, int step) {
        this.step = step;
        this.updater = updater;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                Handler handler = updater.mainHandler;
                Context context = updater.activity;
                String metadata = null;
                try {
                    String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    // The version name is URL-encoded as UTF-8 because it may contain spaces or
                    // symbols; the package name is inserted as it is.
                    URL url = new URL("https://updates.example/app-update.php?package=" + context.getPackageName() + "&version=" + URLEncoder.encode(versionName, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        // Redirects are not followed, so a 3xx answer fails the 200 check below
                        // and ends in the failure step.
                        connection.setInstanceFollowRedirects(false);
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("Update service unavailable");
                        }
                        InputStream inputStream = connection.getInputStream();
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            try {
                                byte[] buffer = new byte[4096];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read != -1) {
                                        // the update metadata is limited to 64 KiB
                                        if (byteArrayOutputStream.size() + read > 65536) {
                                            throw new IOException("Metadata too large");
                                        }
                                        byteArrayOutputStream.write(buffer, 0, read);
                                    } else {
                                        metadata = byteArrayOutputStream.toString("UTF-8");
                                        byteArrayOutputStream.close();
                                        inputStream.close();
                                        // Parsing runs inside the try, so a parse error also ends
                                        // in the failure step; the finally below still disconnects
                                        // after this return.
                                        UpdateInfo updateInfo = UpdateInfo.parse(metadata, context.getPackageName());
                                        handler.post(new UpdateCheckTask(updater, updateInfo, versionName, metadata, 0));
                                        return;
                                    }
                                }
                            } catch (Throwable error) {
                                try {
                                    byteArrayOutputStream.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                                throw error;
                            }
                        } catch (Throwable error) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                            throw error;
                        }
                    } catch (Exception ignored) {
                        handler.post(new UpdateChecker(updater, 1));
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                    // Covers failures before a connection exists, such as a missing package entry
                    // or a malformed URL.
                    handler.post(new UpdateChecker(updater, 1));
                }
                break;
            default:
                updater.loading = false;
                // Backdates the recorded check time by 1,740,000 ms, that is 29 minutes, rather
                // than setting it to now.
                updater.lastCheckTime = SystemClock.elapsedRealtime() - 1740000L;
                break;
        }
    }
}
