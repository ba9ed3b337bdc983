/*
 * Holds an immutable result of one QR login poll, built from a bitmask that decides which of
 * expired, scanned and credentials are set.
 */
package com.cyvevel.sync.core;

import org.json.JSONObject;

/**
 * One poll of a QR login: expired, scanned and waiting for confirmation, or confirmed with the
 * credentials to store. A code that is neither is still waiting for a scan.
 */
public final class CloudQrState {
    public final boolean expired;
    public final boolean scanned;
    public final JSONObject credentials;

    /**
     * Bits of defaults mark the fields left at their defaults: 1 credentials (none), 2 scanned and
     * 4 expired (not set). So 7 is waiting, 3 expired, 5 scanned and 6 confirmed.
     */
    public CloudQrState(int defaults, JSONObject credentials) {
        // Credentials survive only when bit 1 is clear. Otherwise the argument is ignored and the
        // field is null.
        this.credentials = (defaults & 1) != 0 ? null : credentials;
        this.scanned = (defaults & 2) == 0;
        // The two flags are inverted: a clear bit sets the flag to true.
        this.expired = (defaults & 4) == 0;
    }
}
