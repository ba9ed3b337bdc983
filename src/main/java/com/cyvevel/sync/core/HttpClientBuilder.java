/*
 * Collects HTTP client settings in public mutable fields, and the constructor fills in the
 * defaults. These are an empty dispatcher, empty interceptor lists, retries and both kinds of
 * redirect enabled, no cookies, and connect, read and write timeouts of 10,000 each.
 */
package com.cyvevel.sync.core;

import java.net.ProxySelector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpClientBuilder {
    public SessionClient dispatcher;
    public ProxySelector proxySelector;
    public CookieStore cookieStore;
    public ReverseIndex eventListenerFactory;
    public boolean retryOnConnectionFailure;
    public ScopeKey cache;
    public SessionStore httpCache;
    public SessionStore connectionPool;
    /**
     * Both interceptor lists are final and start empty; settings are added to them rather than
     * replacing them.
     */
    public final ArrayList interceptors;
    public final ArrayList networkInterceptors;
    public SyncGuard proxyAuthenticator;
    public SyncGuard authenticator;
    public boolean followRedirects;
    public boolean followSslRedirects;
    public SyncGuard cookieJar;
    public SyncGuard dns;
    public Checks certificatePinner;
    public List connectionSpecs;
    public List protocols;
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
    public SocketFactory socketFactory;
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;
    public int pingInterval;
    public long minWebSocketMessageToCompress = 1024L;

    public HttpClientBuilder() {
        SessionClient dispatcherr = new SessionClient();
        // All three queues are created here, so a new dispatcher starts with no ready, running
        // async or running sync calls.
        dispatcherr.readyAsyncCalls = new ArrayDeque<>();
        dispatcherr.runningAsyncCalls = new ArrayDeque<>();
        dispatcherr.runningSyncCalls = new ArrayDeque<>();
        this.dispatcher = dispatcherr;
        this.connectionPool = new SessionStore(7);
        this.interceptors = new ArrayList();
        this.networkInterceptors = new ArrayList();
        this.eventListenerFactory = new ReverseIndex(14);
        this.retryOnConnectionFailure = true;
        // One shared instance serves as both the server authenticator and the proxy authenticator.
        SyncGuard defaultAuthenticator = SyncGuard.slotZero;
        this.authenticator = defaultAuthenticator;
        this.followRedirects = true;
        this.followSslRedirects = true;
        this.cookieJar = SyncGuard.slotFour;
        this.dns = SyncGuard.systemDns;
        this.proxyAuthenticator = defaultAuthenticator;
        this.socketFactory = SocketFactory.getDefault();
        this.connectionSpecs = ClientDefaults.CONNECTION_SPECS;
        this.protocols = ClientDefaults.PROTOCOLS;
        this.cookieStore = CookieStore.NO_COOKIES;
        this.cache = ScopeKey.EMPTY;
        this.connectTimeout = 10000;
        this.readTimeout = 10000;
        // proxySelector, sslSocketFactory, trustManager, certificatePinner, httpCache and
        // pingInterval are not set here and stay null or 0.
        this.writeTimeout = 10000;
    }
}
