/*
 * Holds the state of a cloud drive login done in a WebView. It keeps the host activity, the
 * success, error and finish callbacks, an HTTP helper, a main-thread handler, a single-thread
 * executor and a polling task built around this controller. destroy tears all of it down, and the
 * controller cannot be reused afterwards because its executor is shut down.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebViewController {
    /** The drive's own page, which shows its QR login to a browser that is not signed in. */
    public static final String LOGIN_URL = "https://pan.baidu.com/";
    public final Activity activity;
    public final CloudDriveLoginCallback successCallback;
    public final CloudDriveLoginCallback errorCallback;
    public final CloudDriveLoginCallback finishCallback;
    public final CloudHttpClient requestHelper;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final DispatchTask pollTask;
    public WebView webView;
    public String currentUrl;
    public boolean loading;
    public boolean failed;
    public boolean cancelled;
    public boolean released;
    public boolean redirected;
    public long startTime;
    public long endTime;
    public boolean paused;
    /** Set once the page's cookies show a finished login. */
    public boolean finished;

    public WebViewController(Activity activity, CloudDriveLoginCallback successCallback, CloudDriveLoginCallback errorCallback, CloudDriveLoginCallback finishCallback) {
        super();
        this.activity = activity;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.finishCallback = finishCallback;
        this.requestHelper = new CloudHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.currentUrl = "";
        this.pollTask = new DispatchTask(3, this);
    }

    public final void destroy() {
        this.released = true;
        // Passing null removes every pending callback and message on the main handler.
        this.mainHandler.removeCallbacksAndMessages(null);
        HttpURLConnection connection = this.requestHelper.connection;
        // Any open request is disconnected, and shutdownNow then interrupts the executor's running
        // task and drops queued ones.
        if (connection != null) {
            connection.disconnect();
        }
        this.executor.shutdownNow();
        WebView web = this.webView;
        if (web != null) {
            web.stopLoading();
            // Passing true also clears the disk cache; the view is detached from its parent before
            // destroy, since a WebView must not be destroyed while still attached.
            web.clearCache(true);
            ViewParent parent = web.getParent();
            ViewGroup container = parent instanceof ViewGroup ? (ViewGroup)parent : null;
            if (container != null) {
                container.removeView(web);
            }
            web.destroy();
        }
        this.webView = null;
        // Cookies and web storage are process-wide, so this clears them for every WebView in the
        // app, not just this one; flush writes the cookie removal to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
    }
}
