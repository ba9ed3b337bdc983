/*
 * Runs after the WebView cookie store has been cleared. It builds a fresh JavaScript-enabled
 * WebView on the login page and records it and the start time in the shared WebViewController. It
 * then hands the WebView to finishCallback and schedules the first cookie poll.
 */
package com.cyvevel.sync.core;

import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs once the WebView's cookies are cleared: opens the Baidu login page in a new WebView and
 * starts checking it for the login's cookies.
 */
public final class CookieClearCallback implements ValueCallback<Boolean> {
    public final WebViewController controller;
    public final int kind;

    public CookieClearCallback(WebViewController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void onReceiveValue(Boolean removed) {
        WebViewController controller = this.controller;
        // The clear finishes asynchronously, so the controller may have been released or cancelled
        // meanwhile; then nothing is built.
        if (controller.released || controller.cancelled) {
            return;
        }
        WebView web = new WebView(controller.activity);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        controller.webView = web;
        controller.currentUrl = WebViewController.LOGIN_URL;
        controller.loading = true;
        controller.startTime = System.currentTimeMillis();
        web.loadUrl(WebViewController.LOGIN_URL);
        // finishCallback receives the new WebView once its load is under way.
        controller.finishCallback.invoke(web);
        controller.mainHandler.postDelayed(controller.pollTask, 500L);
    }
}
