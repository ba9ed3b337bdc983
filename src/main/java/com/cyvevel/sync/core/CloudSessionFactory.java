/*
 * Builds the CloudSession for a provider, either from stored account credentials or from
 * credentials just returned by a login. It picks the concrete drive class by provider. A
 * DriveContext records where refreshed credentials go: to the repository, or nowhere when there is
 * no repository.
 */
package com.cyvevel.sync.core;

import android.content.Context;

import org.json.JSONObject;

/** Opens drive sessions. */
public final class CloudSessionFactory {
    /**
     * Stored but not read by createSession, which is static.
     */
    public final int kind;

    /** CloudTransferService keeps one instance; everything here is static. */
    public CloudSessionFactory(int kind) {
        this.kind = kind;
    }

    /**
     * With credentials null the session uses those stored for the signed-in account and saves
     * what it refreshes; with credentials (a login's) it works on that object in place and saves
     * nothing.
     */
    public static CloudSession createSession(Context context, CloudProvider provider, CloudHttpClient client, JSONObject credentials) {
        // The repository is only opened when no credentials are given. A login's credentials
        // bypass storage entirely.
        AccountRepo repo = credentials == null ? new AccountRepo(context, 0) : null;
        long accountId = repo != null ? repo.accountId() : 0L;
        JSONObject config = credentials != null ? credentials : repo.stored(provider, accountId);
        // With stored credentials missing for the signed-in account, no session is built and the
        // user is asked to log in to provider.title.
        if (config == null) {
            throw new IllegalStateException("请先登录" + provider.title);
        }
        // repo is null and accountId is 0 for a login's credentials, which is what keeps that
        // session from saving anything.
        DriveContext store = new DriveContext(repo, provider, accountId);
        // Any provider other than ALI or QUARK falls to the default, so BAIDU gets BaiduDrive.
        switch (provider) {
            case ALI:
                return new AliyunDriveStorage(config, client, store, new CredentialSource(store));
            case QUARK:
                return new QuarkDrive(config, client, store);
            default:
                return new BaiduDrive(config, client, store);
        }
    }
}
