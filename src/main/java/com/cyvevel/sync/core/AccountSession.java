package com.cyvevel.sync.core;

/**
 * One signed-in session of the account backend. Expiries are absolute epoch seconds. Equality covers
 * every field.
 */
public final class AccountSession {
    public final String accessToken;
    public final String refreshToken;
    public final String sessionId;
    public final long accessExpiresAt;
    public final long refreshExpiresAt;
    public final AccountInfo user;

    public AccountSession(String accessToken, String refreshToken, String sessionId, long accessExpiresAt, long refreshExpiresAt, AccountInfo user) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.sessionId = sessionId;
        this.accessExpiresAt = accessExpiresAt;
        this.refreshExpiresAt = refreshExpiresAt;
        this.user = user;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountSession)) {
            return false;
        }
        AccountSession session = (AccountSession) other;
        return this.accessToken.equals(session.accessToken) && this.refreshToken.equals(session.refreshToken) && this.sessionId.equals(session.sessionId) && this.accessExpiresAt == session.accessExpiresAt && this.refreshExpiresAt == session.refreshExpiresAt && this.user.equals(session.user);
    }

    @Override
    public final int hashCode() {
        int hash = (this.accessToken.hashCode() * 31 + this.refreshToken.hashCode()) * 31 + this.sessionId.hashCode();
        hash = (hash * 31 + Long.hashCode(this.accessExpiresAt)) * 31 + Long.hashCode(this.refreshExpiresAt);
        return hash * 31 + this.user.hashCode();
    }
}
