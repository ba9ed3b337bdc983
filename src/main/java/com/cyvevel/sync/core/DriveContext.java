/*
 * Binds one provider and account id to a repository, so that a drive session can write refreshed
 * credentials back without knowing where they are stored.
 */
package com.cyvevel.sync.core;

import org.json.JSONObject;

/**
 * Where a drive session keeps its credentials: the stored record of one provider under one
 * account. A login's session has no record yet (repo null); the login stores its credentials
 * itself once they are checked.
 */
public final class DriveContext {
    public final AccountRepo repo;
    public final CloudProvider provider;
    public final long accountId;

    public DriveContext(AccountRepo repo, CloudProvider provider, long accountId) {
        this.repo = repo;
        this.provider = provider;
        this.accountId = accountId;
    }

    public final void save(JSONObject credentials) {
        // Without a repository the call does nothing, so a login's session can call save with no
        // check of its own.
        if (repo != null) repo.update(provider, credentials, accountId);
    }
}
