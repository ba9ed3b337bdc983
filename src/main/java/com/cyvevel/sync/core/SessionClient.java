package com.cyvevel.sync.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four untyped fields hold different objects depending on which constructor or role set them
 * up. Each method casts them to the types its role expects, so calling a method on an instance
 * built for another role throws ClassCastException.
 */
public final class SessionClient
        implements LoadEventListener, LifecycleEventListener
{
    public Object api;
    public Object store;
    public Object dispatcher;
    public Object state;

    /**
     * Mode 2 stores the context and the shared defaults and creates no executor. Any other mode
     * builds the helper, store, single-thread executor and main-looper handler from the
     * application context.
     */
    public SessionClient(Context context, int mode)
    {
        switch (mode) {
            case 2:
                // Keeps the given context together with the shared defaults.
                this.api = context;
                this.store = StoreDefaults.INSTANCE;
                this.state = StateDefaults.INSTANCE;
                return;
            default:
            {
                // The helper and store get the application context, so they do not keep the passed
                // context alive.
                Context applicationContext = context.getApplicationContext();
                this.api = new AttestationHelper(Objects.requireNonNull(applicationContext), 0);
                this.store = new SessionStore(applicationContext);
                // A single thread runs the tasks from dispatch and submit one at a time, in the
                // order they were queued.
                ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
                service.getClass();
                this.dispatcher = service;
                this.state = new Handler(Looper.getMainLooper());
                return;
            }
        }
    }

    public static final void sendTicketRequest(SessionClient session, String targetAppId, String ticket, String accessToken) throws JSONException
    {
        AttestationHelper helper = (AttestationHelper) session.api;
        JSONObject object = new JSONObject().put("access_token", accessToken).put("target_app_id", targetAppId).put("ticket", ticket);
        object.getClass();
        helper.request(12, object);
    }

    /**
     * The URL must already be set. The tags are copied, so later changes to the tag map do not
     * reach a built request, and every request with no tags shares one empty map. The body is
     * always null.
     */
    public HttpRequest buildRequest() {
        RequestUrl url = (RequestUrl) this.api;
        if (url != null) {
            String method = (String) this.store;
            HeaderList headers = ((SessionStore) this.dispatcher).buildHeaders();
            Map tags = (LinkedHashMap) this.state;

            byte[] bytes = CommonUtil.EMPTY_BYTES;
            tags.getClass();
            Map tagsMap;
            if (tags.isEmpty()) {
                tagsMap = EmptyMaps.EMPTY_MAP;
            } else {
                tagsMap = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
                tagsMap.getClass();
            }
            return new HttpRequest(url, method, headers, null, tagsMap);
        }
        // Throws when no URL was set; the null return is reached only if that helper returns.
        Toaster.throwIllegalState("url == null");
        return null;
    }

    /**
     * The per-host count drops before the in-flight check. promoteCalls then runs outside the lock
     * so the freed slot can be refilled.
     */
    public void onCallFinished(AsyncCall call) {
        call.callsPerHost.decrementAndGet();
        ArrayDeque inFlight = (ArrayDeque) this.dispatcher;
        synchronized (this) {
            if (!inFlight.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteCalls();
    }

    /**
     * Only these six tags clear the stored session for the account; any other error leaves it in
     * place.
     */
    public void notifyIfSessionInvalid(ApiException e, Account account) {
        if (Assertions.asSet(new String[]{"session_replaced", "session_revoked", "refresh_expired", "refresh_reused", "account_blocked", "token_invalid"}).contains(e.tag)) {
            ((SessionStore) this.store).invalidate(account);
        }
    }

    /**
     * Names and values sit alternately in one flat list, each name followed by its value. Both are
     * checked before old entries are removed, so a rejected pair leaves the existing headers
     * unchanged. The value is stored trimmed.
     */
    public void addHeader(String name, String value) {
        value.getClass();
        SessionStore sessionStore = (SessionStore) this.dispatcher;
        sessionStore.getClass();
        AccessibilityUtils.checkName(name);
        AccessibilityUtils.checkValue(value, name);
        sessionStore.removeAll(name);
        value.getClass();
        ArrayList headers = (ArrayList) sessionStore.entries;
        headers.add(name);
        headers.add(StringUtils2.trim(value).toString());
    }

    /**
     * Both "user" and "app_policy" must be objects in the response, or a JSONException is thrown.
     * A session-ending ApiException clears the stored session before it is rethrown.
     */
    public Pair2 loadUserSession(Account account) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            if (false) {
                throw (ApiException) null;
            }
            AttestationHelper helper = (AttestationHelper) this.api;
            JSONObject request = new JSONObject().put("access_token", account.accessToken);
            request.getClass();
            JSONObject response = helper.request(6, request);
            JSONObject userJson = response.getJSONObject("user");
            userJson.getClass();
            AccountInfo user = ObjectUtils.parseAccountInfo(userJson);
            JSONObject policyJson = response.getJSONObject("app_policy");
            policyJson.getClass();
            AppPolicy policy = AccessibilityHelper.parsePolicy(policyJson);
            ((SessionStore) this.store).updateUser(account, user);
            return new Pair2(user, policy);
        } catch (ApiException e) {
            notifyIfSessionInvalid(e, account);
            throw e;
        }
    }

    /**
     * Like the other event callbacks, this forwards only when syncState maps the ids, after it has
     * pointed the dispatchers at the mapped window and period.
     */
    @Override
    public void onDownloadProgress(int windowIndex, PeriodId periodId, LoadInfo info, LoadTiming timing) {
        if (syncState(windowIndex, periodId)) {
            ((LoadEventDispatcher) this.store).downloadProgress(info, translateTiming(timing));
        }
    }

    /**
     * buildRequest never attaches a body, so methods that require one are refused here. The
     * comparison is case-sensitive.
     */
    public void setMethod(String str, ObjectUtils objectUtils) {
        str.getClass();
        if (!(str.length() > 0)) {
            Toaster.throwIllegalArgument("method.isEmpty() == true");
        } else if (str.equals("POST") || str.equals("PUT") || str.equals("PATCH") || str.equals("PROPPATCH") || str.equals("REPORT")) {
            Toaster.rejectArgument(StringBuilders.concat("method ", str, " must have a request body."));
        } else {
            this.store = str;
        }
    }

    /**
     * Expiries are absolute epoch seconds: the current time plus the lifetime in seconds. The
     * defaults are 900 s for access and 15552000 s (180 days) for refresh. For example, if now is
     * 1000, access expires at 1900.
     */
    public Account parseSession(JSONObject json, String fallbackSessionId, Account previous) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        String accessToken = json.getString("access_token");
        accessToken.getClass();
        String refreshToken = json.getString("refresh_token");
        refreshToken.getClass();
        String sessionIdRaw = json.optString("session_id");
        // A blank or missing session_id keeps the caller's id.
        String sessionId = StringUtils2.isBlank(sessionIdRaw) ? fallbackSessionId : sessionIdRaw;
        long accessExpiresAt = json.optLong("access_expires_in", 900L) + nowSeconds;
        long refreshExpiresAt = json.optLong("refresh_expires_in", 15552000L) + nowSeconds;
        JSONObject userJson = json.getJSONObject("user");
        userJson.getClass();
        AccountInfo user = ObjectUtils.parseAccountInfo(userJson);
        Account account = new Account(accessToken, refreshToken, sessionId, accessExpiresAt, refreshExpiresAt, user);
        SessionStore store = (SessionStore) this.store;
        // Without a previous account the session is saved as new. Otherwise it replaces the
        // previous one only if the store still holds it.
        if (previous == null) {
            store.save(account);
            return account;
        }
        if (!store.replace(previous, account)) {
            throw new ApiException("account_changed", "账号已切换，请重试", false, null, null, 48);
        }
        return account;
    }

    public SessionClient(ContextWrapper wrapper) {
        Context applicationContext = wrapper.getApplicationContext();
        this.api = applicationContext;
        this.store = new SessionStore(Objects.requireNonNull(applicationContext));
        SessionListener listener = new SessionListener(5, this);
        this.state = new LazyHolder(listener);
        ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
        service.getClass();
        this.dispatcher = service;
    }
    /**
     * All four fields stay null; they must be assigned before any method runs.
     */
    public SessionClient() {}

    @Override
    public void onStarted(int windowIndex, PeriodId periodId) {
        if (syncState(windowIndex, periodId)) {
            ((LifecycleEventDispatcher) this.dispatcher).started();
        }
    }

    @Override
    public void onFailed(int windowIndex, PeriodId periodId, LoadInfo info, LoadTiming timing, IOException error, boolean errorFlag) {
        if (syncState(windowIndex, periodId)) {
            ((LoadEventDispatcher) this.store).failed(info, translateTiming(timing), error, errorFlag);
        }
    }
    @Override
    public void onFinished(int windowIndex, PeriodId periodId) {
        if (syncState(windowIndex, periodId)) {
            ((LifecycleEventDispatcher) this.dispatcher).finished();
        }
    }

    @Override
    public void onProgress(int windowIndex, PeriodId periodId, LoadInfo info, LoadTiming timing) {
        if (syncState(windowIndex, periodId)) {
            ((LoadEventDispatcher) this.store).progress(info, translateTiming(timing));
        }
    }

    /**
     * A null period id means the event is not tied to a period. A period that does not map drops
     * the event. Dispatchers are rebuilt only when the mapped index or period changes, and they
     * reuse the manager's listener lists.
     */
    public boolean syncState(int windowIndex, PeriodId mediaPeriodId) {
        Object api = this.api;
        ChildSourceManager manager = (ChildSourceManager) this.state;
        PeriodId childPeriod = null;
        if (mediaPeriodId != null) {
            childPeriod = manager.mapPeriodId(api, mediaPeriodId);
            if (childPeriod == null) {
                return false;
            }
        }
        int childIndex = manager.mapWindowIndex(windowIndex, api);
        LoadEventDispatcher storeDispatcher = (LoadEventDispatcher) this.store;
        if (storeDispatcher.windowIndex != childIndex || !BuildInfo.equal((PeriodId) storeDispatcher.periodId, childPeriod)) {
            LoadEventDispatcher loadDispatcher = manager.loadDispatcher;
            this.store = new LoadEventDispatcher((CopyOnWriteArrayList) loadDispatcher.listeners, childIndex, childPeriod);
        }
        LifecycleEventDispatcher lifecycleDispatcher = (LifecycleEventDispatcher) this.dispatcher;
        if (lifecycleDispatcher.windowIndex != childIndex || !BuildInfo.equal(lifecycleDispatcher.periodId, childPeriod)) {
            LifecycleEventDispatcher eventDispatcher = manager.eventDispatcher;
            this.dispatcher = new LifecycleEventDispatcher(eventDispatcher.listeners, childIndex, childPeriod);
        }
        return true;
    }

    /**
     * The same instance comes back when neither time changes. Otherwise a copy keeps the kind and
     * detail and carries the remapped times.
     */
    public LoadTiming translateTiming(LoadTiming timing) {
        ChildSourceManager manager = (ChildSourceManager) this.state;
        Object api = this.api;
        long mediaStartMs = timing.startMs;
        long remappedStart = manager.mapTime(mediaStartMs, api);
        long mediaEndMs = timing.endMs;
        long remappedEnd = manager.mapTime(mediaEndMs, api);
        if (remappedStart != mediaStartMs || remappedEnd != mediaEndMs) {
            return new LoadTiming(timing.kind, timing.detail, remappedStart, remappedEnd);
        }
        return timing;
    }

    @Override
    public void onResponseHeaders(int windowIndex, PeriodId periodId, LoadInfo info, LoadTiming timing) {
        if (syncState(windowIndex, periodId)) {
            ((LoadEventDispatcher) this.store).responseHeaders(info, translateTiming(timing));
        }
    }

    /**
     * The lock is held across the network request, so concurrent refreshes run one after another.
     * A caller that arrives later sees a new refresh token and gets the current account without
     * another request.
     */
    public Account refreshSession(Account stale) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (SessionStore.LOCK) {
            Account current = ((SessionStore) this.store).current();
            if (current != null) {
                if (current.sessionId.equals(stale.sessionId) && current.user.id == stale.user.id) {
                    if (current.refreshToken.equals(stale.refreshToken)) {
                        try {
                            AttestationHelper helper = (AttestationHelper) this.api;
                            JSONObject request = new JSONObject().put("refresh_token", stale.refreshToken);
                            request.getClass();
                            // Passing the stale account as previous makes the store swap it only
                            // if it is still current.
                            Account parsed = parseSession(helper.request(7, request), stale.sessionId, stale);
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
            throw new ApiException("login_required", "请先登录统一账号", false, null, null, 48);
        }
    }
    /**
     * shutdownNow interrupts the running task; queued tasks are dropped unrun.
     */
    public void shutdown() {
        ((ExecutorService) this.dispatcher).shutdownNow();
    }

    public void dispatch(ActionCallback pendingAction, Callback2 callback) {
        ((ExecutorService) this.dispatcher).execute(new DispatchTask2(pendingAction, this, callback, 1));
    }

    /**
     * Flag bits 2 and 4 replace token and userData with empty strings. Without bit 4, a null
     * userData throws before anything is queued.
     */
    public static void submit(SessionClient session, int type, String token, String userData, ResultCallback callback, int flags) {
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

    @Override
    public void onReceivedBytes(int windowIndex, PeriodId periodId, LoadTiming timing) {
        if (syncState(windowIndex, periodId)) {
            ((LoadEventDispatcher) this.store).receivedBytes(translateTiming(timing));
        }
    }

    @Override
    public void onCount(int windowIndex, PeriodId periodId, int count) {
        if (syncState(windowIndex, periodId)) {
            ((LifecycleEventDispatcher) this.dispatcher).count(count);
        }
    }

    @Override
    public void onException(int windowIndex, PeriodId periodId, Exception error) {
        if (syncState(windowIndex, periodId)) {
            ((LifecycleEventDispatcher) this.dispatcher).exception(error);
        }
    }
    @Override
    public void onRetry(int windowIndex, PeriodId periodId) {
        if (syncState(windowIndex, periodId)) {
            ((LifecycleEventDispatcher) this.dispatcher).retry();
        }
    }

    public static void enqueueRequest(SessionClient session, String url, long delayMs, Callback2 callback, int flags) {
        // Flag bit 2 forces a zero delay.
        long delay = (flags & 2) != 0 ? 0L : delayMs;
        session.getClass();
        session.dispatch(new SaveRequest(session, url, delay, "", "", ""), callback);
    }
    /**
     * Under the lock, ready calls move from the waiting queue in store to the in-flight queue in
     * dispatcher. They are started outside the lock.
     */
    public void promoteCalls() {
        byte[] bytes = CommonUtil.EMPTY_BYTES;
        ArrayList promoted = new ArrayList();
        synchronized (this) {
            Iterator iterator = ((ArrayDeque) this.store).iterator();
            iterator.getClass();
            // At most 64 calls in flight and 5 per host.
            while (iterator.hasNext()) {
                AsyncCall call = (AsyncCall) iterator.next();
                // The global limit is checked first, so reaching 64 stops the scan. A call whose
                // host is at its limit stays queued without blocking the calls behind it.
                if (((ArrayDeque) this.dispatcher).size() >= 64) {
                    break;
                }
                if (call.callsPerHost.get() < 5) {
                    iterator.remove();
                    call.callsPerHost.incrementAndGet();
                    promoted.add(call);
                    ((ArrayDeque) this.dispatcher).add(call);
                }
            }
            synchronized (this) {
                ((ArrayDeque) this.dispatcher).size();
                ((ArrayDeque) this.state).size();
            }
        }

        int size = promoted.size();
        for (int i = 0; i < size; i++) {
            AsyncCall call = (AsyncCall) promoted.get(i);
            ThreadPoolExecutor executor;
            synchronized (this) {
                // The executor is created on first use. It has no core threads, no thread limit
                // and a 60 s idle timeout. The SynchronousQueue hands each call to an idle thread
                // or a new one.
                if ((ThreadPoolExecutor) this.api == null) {
                    TimeUnit unit = TimeUnit.SECONDS;
                    SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
                    String name = CommonUtil.CLIENT_NAME + " Dispatcher";
                    PrefixThreadFactory threadFactory = new PrefixThreadFactory(name, false);
                    this.api = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, queue, threadFactory);
                }
                executor = (ThreadPoolExecutor) this.api;
                executor.getClass();
            }
            call.getClass();
            CallHandle holder = call.call;
            byte[] bytes2 = CommonUtil.EMPTY_BYTES;
            try {
                try {
                    // A successful handoff leaves releasing the slot to the call itself. A
                    // rejection fails the call with an InterruptedIOException that carries the
                    // cause.
                    executor.execute(call);
                    continue;
                } catch (RejectedExecutionException e) {
                    InterruptedIOException interrupted = new InterruptedIOException("executor rejected");
                    interrupted.initCause(e);
                    holder.failWith(interrupted);
                    ((Token) call.callback.delegate).fail(interrupted);
                }
            } catch (Throwable e) {
                // Any throwable still releases the in-flight slot before it propagates.
                holder.client.dispatcher.onCallFinished(call);
                throw e;
            }
            holder.client.dispatcher.onCallFinished(call);
        }
    }

    /**
     * A null stream gives an empty string. The cap is 1048576 chars, not bytes, and it is checked
     * before appending. For example, 1046528 chars plus a 4096-char read throws. The reader is
     * closed on both paths.
     */
    public static String readResponseBody(InputStream stream) throws ResponseException, IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.DEFAULT));
        try {
            char[] chars = new char[4096];
            int count;
            while ((count = reader.read(chars)) >= 0) {
                if (builder.length() + count > 1 * 1024 * 1024) {
                    throw new ResponseException(502, "response_too_large", "会员服务响应过大", true);
                }
                builder.append(chars, 0, count);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                AccessibilityHelper.closeFinally(reader, e);
            }
        }
        reader.close();
        return builder.toString();
    }

}
