/*
 * Holds one device-poll response: a status string, expiry and poll-interval seconds, and an
 * account session that may be null. Equality and hashing cover all four fields, and status must be
 * non-null because both call methods on it.
 */
package com.cyvevel.sync.core;

public final class DevicePollResult {
    public final String status;
    public final int expiresInSeconds;
    public final int pollIntervalSeconds;
    public final AccountSession session;

    public DevicePollResult(String status, int expiresInSeconds, int pollIntervalSeconds, AccountSession session) {
        this.status = status;
        this.expiresInSeconds = expiresInSeconds;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.session = session;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DevicePollResult)) {
            return false;
        }
        DevicePollResult other = (DevicePollResult) obj;
        // The session comparison goes through Checks.areEqual rather than calling equals on a
        // possibly null session.
        return this.status.equals(other.status) && this.expiresInSeconds == other.expiresInSeconds && this.pollIntervalSeconds == other.pollIntervalSeconds && Checks.areEqual(this.session, other.session);
    }

    @Override
    public int hashCode() {
        int hashCode = this.status.hashCode();
        // Fields fold in the usual 31-multiplier pattern. With a status hash of 1 and
        // expiresInSeconds of 2, this gives (2 + 31) * 31 = 1023.
        int hashCode2 = (Integer.hashCode(this.expiresInSeconds) + (hashCode * 31)) * 31;
        int hashCode3 = (Integer.hashCode(this.pollIntervalSeconds) + hashCode2) * 31;
        AccountSession session = this.session;
        // A null session adds 0, matching equals treating two null sessions as equal.
        return hashCode3 + (session == null ? 0 : session.hashCode());
    }

    @Override
    public String toString() {
        return "OwwDevicePollResult(status=" + this.status + ", expiresInSeconds=" + this.expiresInSeconds + ", pollIntervalSeconds=" + this.pollIntervalSeconds + ", session=" + this.session + ")";
    }
}
