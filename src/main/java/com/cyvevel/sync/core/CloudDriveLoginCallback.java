/*
 * Routes the results of an asynchronous login page back into CloudDriveLoginActivity. Each
 * instance captures the activity's loginGeneration at creation. invoke drops the report if the
 * activity has since started another attempt or is going away. Otherwise the fixed kind decides
 * how the untyped value is cast and applied: a login result, a status text, or a WebView placed in
 * the layout.
 */
package com.cyvevel.sync.core;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyvevel.sync.cloud.CloudDriveLoginActivity;

import org.json.JSONObject;

/**
 * What the Baidu login page reports to CloudDriveLoginActivity, selected by kind: 0 the cookies of
 * a finished login, 1 a message, 2 the page to show. Reports of an earlier attempt are dropped.
 */
public final class CloudDriveLoginCallback implements ValueFunction {
    /**
     * Compared with activity.loginGeneration on every invoke. A callback created for an older
     * attempt therefore never touches the current screen.
     */
    public final int generation;
    public final CloudDriveLoginActivity activity;
    public final int kind;

    public CloudDriveLoginCallback(int generation, CloudDriveLoginActivity activity, int kind) {
        this.generation = generation;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        CloudDriveLoginActivity activity = this.activity;
        // A finishing or destroyed activity is skipped as well, so no view is changed after the
        // screen closes.
        if (generation != activity.loginGeneration || activity.isFinishing() || activity.isDestroyed()) {
            return Unit.INSTANCE;
        }
        switch (kind) {
            case 0:
                // The value's type must match kind: a JSONObject for 0, a String for 1, a WebView
                // otherwise. A mismatch throws ClassCastException.
                activity.handleLoginResult((JSONObject) value);
                break;
            case 1:
                activity.getStatusView().setText((String) value);
                break;
            default: {
                // The official page takes the place of the QR image.
                WebView page = (WebView) value;
                // The page is made square, using the QR view's layout height for both sides.
                int size = activity.qrView.getLayoutParams().height;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.bottomMargin = activity.dpToPx(12);
                LinearLayout content = activity.getContentLayout();
                // Inserting at the QR view's index plus one puts the page directly below it, just
                // before the QR view is hidden.
                content.addView(page, content.indexOfChild(activity.qrView) + 1, params);
                activity.qrView.setVisibility(View.GONE);
                activity.getStatusView().setText("请用" + activity.provider.displayName + " App 扫码确认");
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
