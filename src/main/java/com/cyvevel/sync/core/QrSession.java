/*
 * An immutable holder for one QR sign-in session's four values, all set once in the constructor.
 */
package com.cyvevel.sync.core;

/**
 * A sign-in ticket from the backend: url is what the QR code shows, code the check code printed under
 * it, intervalSeconds how often to poll.
 */
public final class QrSession {
    public final String ticket;
    public final String url;
    public final String code;
    /**
     * The polling interval is in seconds.
     */
    public final int intervalSeconds;

    public QrSession(String ticket, String url, String code, int intervalSeconds) {
        this.ticket = ticket;
        this.url = url;
        this.code = code;
        this.intervalSeconds = intervalSeconds;
    }
}
