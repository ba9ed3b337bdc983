/*
 * Client for the account-session service. It sends numbered or JSON requests through an
 * AttestationHelper, parses the returned sessions and keeps them in a SessionStore, and runs
 * background work on a single-thread executor. Token refresh holds SessionStore.LOCK and calls the
 * server only while the stored session still matches the stale one. Error tags that mark a dead
 * session invalidate the stored account before the error is rethrown. The four fields are typed
 * Object and hold different kinds of value depending on which constructor ran.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionClient
{
    /**
     * An AttestationHelper after the Context constructor but the application context after the
     * ContextWrapper constructor; the request methods cast it to AttestationHelper, so they need
     * the Context constructor.
     */
    public Object api;
    public Object store;
    /**
     * A single-thread ExecutorService, so tasks from submit and dispatch run one at a time in
     * submission order.
     */
    public Object dispatcher;
    /**
     * A main-looper Handler or a LazyHolder, depending on the constructor.
     */
    public Object state;

    /**
     * Builds the helper, store, single-thread executor and main-looper handler from the
     * application context.
     */
    public SessionClient(Context context, int mode)
    {
        // mode is never inspected; every value takes the default branch.
        switch (mode) {
            default:
            {
                Context applicationContext = context.getApplicationContext();
                this.api = new AttestationHelper(Objects.requireNonNull(applicationContext), 0);
                this.store = new SessionStore(applicationContext);
                ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
                // getClass() here and in later methods acts only as a null check and throws
                // NullPointerException on null.
                service.getClass();
                this.dispatcher = service;
                this.state = new Handler(Looper.getMainLooper());
                return;
            }
        }
    }

    public static final void sendTicketRequest(SessionClient session, String targetAppId, String ticket, String accessToken) throws ApiException, IOException, JSONException
    {
        AttestationHelper helper = (AttestationHelper) session.api;
        JSONObject object = new JSONObject().put("access_token", accessToken).put("target_app_id", targetAppId).put("ticket", ticket);
        object.getClass();
        // Posts to request type 12 and discards the response.
        helper.request(12, object);
    }

    public void notifyIfSessionInvalid(ApiException e, AccountSession account) {
        // Only these six tags invalidate the stored account; any other tag, such as
        // access_expired, leaves it untouched.
        if (Assertions.asSet(new String[]{"session_replaced", "session_revoked", "refresh_expired", "refresh_reused", "account_blocked", "token_invalid"}).contains(e.tag)) {
            ((SessionStore) this.store).invalidate(account);
        }
    }

    public Pair loadUserSession(AccountSession account) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            if (false) {
                throw (ApiException) null;
            }
            AttestationHelper helper = (AttestationHelper) this.api;
            JSONObject request = new JSONObject().put("access_token", account.accessToken);
            request.getClass();
            // Request type 6 must return both user and app_policy objects, because getJSONObject
            // throws JSONException if either is missing. The store is updated only after both
            // parse, so a malformed response leaves the saved user unchanged.
            JSONObject response = helper.request(6, request);
            JSONObject userJson = response.getJSONObject("user");
            userJson.getClass();
            AccountInfo user = AccountInfo.parse(userJson);
            JSONObject policyJson = response.getJSONObject("app_policy");
            policyJson.getClass();
            AppStatus policy = AppStatus.parse(policyJson);
            ((SessionStore) this.store).updateUser(account, user);
            return new Pair(user, policy);
        } catch (ApiException e) {
            // Only ApiException can invalidate the session; IO, JSON and keystore failures
            // propagate without touching the store.
            notifyIfSessionInvalid(e, account);
            throw e;
        }
    }

    public AccountSession parseSession(JSONObject json, String fallbackSessionId, AccountSession previous) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        String accessToken = json.getString("access_token");
        accessToken.getClass();
        String refreshToken = json.getString("refresh_token");
        refreshToken.getClass();
        String sessionIdRaw = json.optString("session_id");
        // A missing or blank session_id keeps the caller's session id.
        String sessionId = StringHelpers.isBlank(sessionIdRaw) ? fallbackSessionId : sessionIdRaw;
        // Relative lifetimes become absolute epoch seconds. For example, at now = 1,000,000 with
        // no fields the access token expires at 1,000,900 and the refresh token 15,552,000 seconds
        // (180 days) later.
        long accessExpiresAt = json.optLong("access_expires_in", 900L) + nowSeconds;
        long refreshExpiresAt = json.optLong("refresh_expires_in", 15552000L) + nowSeconds;
        JSONObject userJson = json.getJSONObject("user");
        userJson.getClass();
        AccountInfo user = AccountInfo.parse(userJson);
        AccountSession account = new AccountSession(accessToken, refreshToken, sessionId, accessExpiresAt, refreshExpiresAt, user);
        SessionStore store = (SessionStore) this.store;
        // With no previous session the result is saved directly, as at login. Otherwise
        // store.replace must accept the swap; if it returns false, the account_changed error is
        // thrown.
        if (previous == null) {
            store.save(account);
            return account;
        }
        if (!store.replace(previous, account)) {
            throw new ApiException("account_changed", "账号已切换，请重试", false, null, null, 48);
        }
        return account;
    }

    /**
     * Uses no mode switch; state is a LazyHolder around a DeferredValue that refers back to this
     * client.
     */
    public SessionClient(ContextWrapper wrapper) {
        Context applicationContext = wrapper.getApplicationContext();
        this.api = applicationContext;
        this.store = new SessionStore(Objects.requireNonNull(applicationContext));
        DeferredValue listener = new DeferredValue(5, this);
        this.state = new LazyHolder(listener);
        ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
        service.getClass();
        this.dispatcher = service;
    }
    /**
     * Leaves all four fields null.
     */
    public SessionClient() {}

    public AccountSession refreshSession(AccountSession stale) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The lock is held during the network call, so a concurrent refresh of the same session
        // waits and then finds a different refresh token, which takes the branch that returns
        // current.
        synchronized (SessionStore.LOCK) {
            AccountSession current = ((SessionStore) this.store).currentSession();
            if (current != null) {
                // The stored session must have the same session id and the same user id; otherwise
                // account_changed is thrown.
                if (current.sessionId.equals(stale.sessionId) && current.user.id == stale.user.id) {
                    if (current.refreshToken.equals(stale.refreshToken)) {
                        try {
                            AttestationHelper helper = (AttestationHelper) this.api;
                            JSONObject request = new JSONObject().put("refresh_token", stale.refreshToken);
                            request.getClass();
                            // Passing stale as previous makes parseSession store the result
                            // through replace, not save.
                            AccountSession parsed = parseSession(helper.request(7, request), stale.sessionId, stale);
                            return parsed;
                        } catch (ApiException e) {
                            notifyIfSessionInvalid(e, stale);
                            throw e;
                        }
                    } else {
                        // Another caller already refreshed this session.
                        return current;
                    }
                } else {
                    throw new ApiException("account_changed", "账号已切换", false, null, null, 48);
                }
            }
            // Reached only when no session is stored.
            throw new ApiException("login_required", "请先登录统一账号", false, null, null, 48);
        }
    }
    public void shutdown() {
        ((ExecutorService) this.dispatcher).shutdownNow();
    }

    public void dispatch(ActionCallback pendingAction, ValueFunction callback) {
        ((ExecutorService) this.dispatcher).execute(new DispatchTask2(pendingAction, this, callback, 1));
    }

    public static void submit(SessionClient session, int type, String token, String userData, JsonCallback callback, int flags) {
        // Flag bit 2 blanks the token and bit 4 blanks userData; flags 6 blanks both. The null
        // check on userData comes after these defaults.
        if ((flags & 2) != 0) {
            token = "";
        }
        if ((flags & 4) != 0) {
            userData = "";
        }
        session.getClass();
        userData.getClass();
        ((ExecutorService) session.dispatcher).execute(new CloudTask(session, type, token, userData, callback));
    }

    public static void enqueueRequest(SessionClient session, String action, long id, ValueFunction callback, int flags) {
        // Flag bit 2 forces id 0.
        long itemId = (flags & 2) != 0 ? 0L : id;
        session.getClass();
        // type, title and content are sent empty.
        session.dispatch(new ItemsRequest(session, action, itemId, "", "", ""), callback);
    }

    /**
     * The synced lists and notes of the stored session: action "list", "save" (id 0 creates) or
     * "delete". An expired access token is refreshed once and the request repeated.
     */
    public JSONObject syncItems(String action, long id, String type, String title, String content) throws Exception {
        AccountSession session = ((SessionStore) this.store).currentSession();
        if (session == null) {
            throw new ApiException("login_required", "\u8bf7\u5148\u767b\u5f55\u7edf\u4e00\u8d26\u53f7", false, null, null, 48);
        }
        AttestationHelper api = (AttestationHelper) this.api;
        // The request is built once, and put replaces the access_token key, so the retry sends the
        // refreshed token in the same body.
        JSONObject request = new JSONObject().put("action", action).put("id", id).put("type", type).put("title", title).put("content", content);
        try {
            return api.postJson("items", "https://api.syncapp.example/items/api.php", request.put("access_token", session.accessToken));
        } catch (ApiException e) {
            // Only access_expired triggers a refresh, and at most once. A failure of the retried
            // call propagates without the invalidation check.
            if (!Checks.areEqual(e.tag, "access_expired")) {
                notifyIfSessionInvalid(e, session);
                throw e;
            }
            return api.postJson("items", "https://api.syncapp.example/items/api.php", request.put("access_token", refreshSession(session).accessToken));
        }
    }
    public static String readResponseBody(InputStream stream) throws ResponseException, IOException {
        // A null stream yields an empty body.
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8));
        try {
            char[] chars = new char[4096];
            int count;
            while ((count = reader.read(chars)) >= 0) {
                // The 1 MiB cap is counted in chars and checked before appending. For example,
                // 1,046,000 buffered chars plus a full 4,096-char read exceed 1,048,576, so a
                // ResponseException is thrown.
                if (builder.length() + count > 1 * 1024 * 1024) {
                    throw new ResponseException(502, "response_too_large", "会员服务响应过大", true);
                }
                builder.append(chars, 0, count);
            }
        } catch (Throwable e) {
            // Rethrows the original failure after passing it to CloseUtils.closeFinally with the
            // reader.
            try {
                throw e;
            } finally {
                CloseUtils.closeFinally(reader, e);
            }
        }
        // The success path closes the reader here.
        reader.close();
        return builder.toString();
    }

}
