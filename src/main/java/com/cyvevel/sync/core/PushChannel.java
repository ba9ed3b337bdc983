/*
 * PushChannel.open starts a channel by running it on a daemon thread named "sync-push", so the
 * thread does not keep the process alive. The listener and onClosed are called on that thread, not
 * on the caller's. closed is volatile, so a close from another thread is seen by the read loop.
 */
package com.cyvevel.sync.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A push channel of the transfer service: a streamed HTTPS answer with one line per event, read
 * on its own thread. Every line goes to the listener; when the stream ends or fails, onClosed hears
 * it once, unless the channel was closed here. A closed channel lets its connection go at the
 * next line, the service's keep-alive at the latest, so that close never waits on the network.
 */
public final class PushChannel implements Runnable {
    public final String url;
    public final ValueFunction listener;
    public final ValueFunction onClosed;
    public volatile boolean closed;

    public PushChannel(String url, ValueFunction listener, ValueFunction onClosed) {
        this.url = url;
        this.listener = listener;
        this.onClosed = onClosed;
    }

    public static PushChannel open(String url, ValueFunction listener, ValueFunction onClosed) {
        PushChannel channel = new PushChannel(url, listener, onClosed);
        Thread thread = new Thread(channel, "sync-push");
        thread.setDaemon(true);
        thread.start();
        return channel;
    }

    @Override
    public final void run() {
        Throwable error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            // The connection attempt gives up after 15 s.
            connection.setConnectTimeout(15000);
            // The service sends a keep-alive line at least every 20 s.
            connection.setReadTimeout(60000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                // closed is checked before each readLine. A close during a blocked read takes
                // effect only after the next line arrives or the read times out.
                while (!this.closed && (line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        this.listener.invoke(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Throwable thrown) {
            error = thrown;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!this.closed) {
            // error is null when the stream ended normally, and otherwise holds the failure.
            this.onClosed.invoke(error);
        }
    }

    public final void close() {
        this.closed = true;
    }
}
