/*
 * Runs a QR-code login screen for one cloud provider. The provider comes from an intent extra, and
 * the screen is a square image view plus two cards; onCreate then starts a refresh that clears old
 * state and passes a step task to checkAccess. Login state lives in loginSession, webController,
 * pollFuture and currentQrCode, and cancelPolling tears all of these down together. Pause and
 * resume stop and restart the web controller's page check and the delayed refreshTask.
 * decodeQrBitmap builds the displayed bitmap from the provider's image bytes or by encoding the QR
 * content locally.
 */
package com.cyvevel.sync.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.CloudProvider;
import com.cyvevel.sync.core.DispatchTask;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.LoginStepTask;
import com.cyvevel.sync.core.MapUtils;
import com.cyvevel.sync.core.Pair;
import com.cyvevel.sync.core.QrCodeData;
import com.cyvevel.sync.core.QrLoginClient;
import com.cyvevel.sync.core.ResultValue;
import com.cyvevel.sync.core.CloudTransferJobs;
import com.cyvevel.sync.core.Toaster;
import com.cyvevel.sync.core.WebViewController;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.json.JSONObject;

public final class CloudDriveLoginActivity extends CloudUiActivity {

    /**
     * Posted on the main handler with a 500 ms delay from onResume; removed on pause, on cancel
     * and when a login result arrives.
     */
    public final DispatchTask refreshTask = new DispatchTask(4, this);
    /**
     * A single worker thread, stopped with shutdownNow in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the runnables posted here run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public CloudProvider provider;
    public QrLoginClient loginSession;
    public WebViewController webController;

    /**
     * onResume treats null as no poll running; cancelPolling cancels it with interruption and
     * resets it to null.
     */
    public Future pollFuture;
    public ImageView qrView;

    public long startedAt;

    public QrCodeData currentQrCode;
    public boolean resumed;
    /**
     * Incremented on every cancelPolling call and nowhere else in this class.
     */
    public int loginGeneration;
    /**
     * While true, refreshQrCode returns at once and onResume schedules no refresh; only
     * cancelPolling clears it.
     */
    public boolean refreshBlocked;

    public boolean qrLoaded;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        Object parsed;
        // A parse exception becomes a Failure, so the single exceptionOf check below handles it,
        // and the activity finishes before any view is built.
        try {
            String extra = getIntent().getStringExtra("provider");
            parsed = CloudTransferJobs.parseProvider(extra == null ? "" : extra);
        } catch (Throwable e) {
            parsed = new Failure(e);
        }
        Throwable error = ResultValue.exceptionOf(parsed);
        if (error != null) {
            finish();
            return;
        }
        provider = (CloudProvider) parsed;

        // Keeps the display on while the QR code is waiting to be scanned.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showPlaceholder(provider.title, "正在获取登录二维码…", null);
        getStatusView().setTextSize(getScaledTextSize(9f));
        getStatusView().setPadding(0, dpToPx(4), 0, dpToPx(6));

        ImageView qr = new ImageView(this);
        qr.setBackgroundColor(Color.WHITE);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setContentDescription(provider.title.concat("登录二维码"));
        // Starts hidden; refresh, expiry and a login result each hide it again and clear its
        // image.
        qr.setVisibility(View.GONE);
        qrView = qr;

        // A square 56% of the screen width, truncated; for example, 1080 px gives 604.8, so 604.
        final int size = (int) (getResources().getDisplayMetrics().widthPixels * 0.56f);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(size, size);
        qrParams.bottomMargin = dpToPx(12);
        getContentLayout().addView(qr, qrParams);

        buildCard("刷新二维码", "用手机网盘 App 扫码并确认", new LoginStepTask(this, 0));
        buildCard("返回", "云盘列表", new LoginStepTask(this, 1));

        refreshQrCode();
    }

    @Override
    public final void onDestroy() {
        // Connections, cookies and the web controller are released before shutdownNow interrupts
        // the executor's thread.
        cancelPolling();
        currentQrCode = null;
        // qrView is null when onCreate finished early on an unknown provider.
        if (qrView != null) qrView.setImageDrawable(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Stops a pending refresh; onResume reposts it if a QR code is still shown.
        handler.removeCallbacks(refreshTask);
        WebViewController controller = webController;
        if (controller != null) {
            controller.paused = true;
            controller.mainHandler.removeCallbacks(controller.pollTask);
            WebView web = controller.webView;
            if (web != null) web.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        WebViewController controller = webController;
        if (controller != null) {
            DispatchTask task = controller.pollTask;
            Handler webHandler = controller.mainHandler;
            controller.paused = false;
            WebView web = controller.webView;
            if (web != null) web.onResume();
            // Restart the page check only while the web login is still in progress
            if (!controller.finished && !controller.cancelled) {
                webHandler.removeCallbacks(task);
                webHandler.postDelayed(task, 500L);
            }
        }
        // Only reschedules when a code is displayed, no poll future exists and refresh is not
        // blocked.
        if (currentQrCode != null && pollFuture == null && !refreshBlocked) {
            handler.postDelayed(refreshTask, 500L);
        }
    }



    /**
     * Synchronized on the activity, so concurrent calls run their teardown steps one after
     * another.
     */
    public final synchronized void cancelPolling() {
        loginGeneration++;
        handler.removeCallbacks(refreshTask);
        QrLoginClient session = loginSession;
        if (session != null) {
            // The flag is set before the disconnect, and disconnecting the reader's connection
            // aborts any request it has open.
            session.cancelled = true;
            HttpURLConnection connection = session.reader.connection;
            if (connection != null) {
                connection.disconnect();
            }
            // Clears the cookies while holding the cookie manager's own lock, so other code that
            // locks it does not interleave.
            synchronized (session.cookieManager) {
                session.cookieManager.getCookieStore().removeAll();
            }
            session.cachedLoginData = null;
            session.quarkTicket = null;
        }
        loginSession = null;
        WebViewController controller = webController;
        if (controller != null) controller.destroy();
        webController = null;
        Future future = pollFuture;
        // Passing true interrupts the polling thread if the task is running.
        if (future != null) future.cancel(true);
        pollFuture = null;
        refreshBlocked = false;
    }

    public final void showExpired() {
        cancelPolling();
        currentQrCode = null;
        // Unlike refreshQrCode, this sets the expiry status text and leaves the QR hidden until
        // the next refresh.
        qrView.setImageDrawable(null);
        qrView.setVisibility(View.GONE);
        getStatusView().setText("二维码已过期，请刷新");
    }

    public final void refreshQrCode() {
        if (refreshBlocked) return;
        cancelPolling();
        currentQrCode = null;
        qrLoaded = false;
        qrView.setImageDrawable(null);
        qrView.setVisibility(View.GONE);
        // The refresh continues through checkAccess with step task 2, after all old state has been
        // cleared.
        checkAccess(new LoginStepTask(this, 2));
    }

    /**
     * Does not call cancelPolling, so loginSession and pollFuture remain set while checkAccess
     * runs ActionTask 7 with the result.
     */
    public final void handleLoginResult(JSONObject result) {
        currentQrCode = null;
        handler.removeCallbacks(refreshTask);
        qrView.setImageDrawable(null);
        qrView.setVisibility(View.GONE);
        checkAccess(new ActionTask(7, this, result));
    }

    // Uses the provider's QR image when present, otherwise encodes the QR content locally
    public static Bitmap decodeQrBitmap(QrCodeData qr) throws WriterException {
        byte[] imgBytes = qr.imageBytes;
        if (imgBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            // Undecodable bytes show a toast and return null, so callers must handle a null
            // bitmap.
            if (bitmap == null) {
                Toaster.show("二维码图片无效，请刷新");
            }
            return bitmap;
        }
        // Encodes at 600×600 with a 4-module quiet zone and the lowest error-correction level.
        BitMatrix matrix = new QRCodeWriter().encode(
                qr.content, BarcodeFormat.QR_CODE, 600, 600,
                MapUtils.toMap(new Pair[] {
                        new Pair<EncodeHintType, Object>(EncodeHintType.MARGIN, 4),
                        new Pair<EncodeHintType, Object>(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L)}));
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        int totalPixels = width * height;
        int[] pixels = new int[totalPixels];
        for (int i = 0; i < totalPixels; i++) {
            // Row-major mapping: x = i % width and y = i / width. With width 600, i = 601 reads
            // module (1, 1).
            pixels[i] = matrix.get(i % width, i / width)
                    ? Color.BLACK : Color.WHITE;
        }
        // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for black and
        // white.
        return Bitmap.createBitmap(pixels, width, height,
                Bitmap.Config.RGB_565);
    }

}
