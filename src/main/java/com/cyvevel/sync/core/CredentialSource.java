/*
 * Reads a drive account's credentials from the repository on each call, by the provider and
 * account id held in the DriveContext, instead of keeping a copy.
 */
package com.cyvevel.sync.core;

import org.json.JSONObject;

/**
 * The credentials as stored now: another session (the transfer service, another page) may have
 * refreshed them since this one read them.
 */
public final class CredentialSource {
    public final DriveContext context;

    public CredentialSource(DriveContext context) {
        this.context = context;
    }

    /** Null for a login's session, which has nothing stored yet. */
    public final Object storedCredentials() {
        return context.repo != null ? context.repo.stored(context.provider, context.accountId) : null;
    }
}
