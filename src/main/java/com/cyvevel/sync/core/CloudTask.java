/*
 * Runs one membership request for a stored account on a background executor and reports back on
 * the main thread. It reads the current session from the SessionStore and sends the access token
 * together with token and userData under the given request type. On an expired-access error it
 * refreshes the session once and repeats the call. Failures are turned into an ApiException. The
 * result is posted through the handler kept in the account client's state.
 */
package com.cyvevel.sync.core;

import android.os.Handler;

import org.json.JSONObject;

/**
 * The membership check of SessionClient.submit, run on its executor: asks the backend for the stored
 * session's membership (type 10 for the cloud drives, 11 for the membership screen, 13 for
 * screenshots) and hands the answer or the error to the callback on the main thread.
 */
public final class CloudTask implements Runnable {
    public final SessionClient session;
    public final int type;
    public final String token;
    public final String userData;
    public final JsonCallback callback;

    public CloudTask(SessionClient session, int type, String token, String userData, JsonCallback callback) {
        this.session = session;
        this.type = type;
        this.token = token;
        this.userData = userData;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The account client is made on first use, on this executor.
        SessionClient accounts = (SessionClient) ((LazyHolder) this.session.state).get();
        // Both start null. After the try, the post carries whichever one was set, and error stays
        // null on success.
        JSONObject response = null;
        ApiException error = null;
        try {
            // A missing session is reported as an error without any network call.
            AccountSession account = ((SessionStore) this.session.store).currentSession();
            if (account == null) {
                throw new ApiException("login_required", "请先登录统一账号", false, null, null, 48);
            }
            AttestationHelper api = (AttestationHelper) accounts.api;
            try {
                // The same three fields are sent on the retry. Only the access token changes.
                response = api.request(this.type, new JSONObject().put("access_token", account.accessToken).put("token", this.token).put("data", this.userData));
            } catch (ApiException e) {
                // Only access_expired gets a refresh and one retry.
                if (!Checks.areEqual(e.tag, "access_expired")) {
                    // Gives the account client a chance to react to a session-ending error before
                    // it is rethrown to the outer catch.
                    accounts.notifyIfSessionInvalid(e, account);
                    throw e;
                }
                // A second access_expired, or a failed refresh, is not retried again. It is caught
                // by the outer handlers.
                response = api.request(this.type, new JSONObject().put("access_token", accounts.refreshSession(account).accessToken).put("token", this.token).put("data", this.userData));
            }
        } catch (ApiException e) {
            error = e;
        } catch (Exception e) {
            // Any other failure, including a JSONException from building the request, becomes a
            // "network" ApiException that keeps the cause.
            error = new ApiException("network", "无法连接会员服务", true, null, e, 16);
        }
        ((Handler) accounts.state).post(new DispatchTask2(this.callback, response, error, 3));
    }
}
