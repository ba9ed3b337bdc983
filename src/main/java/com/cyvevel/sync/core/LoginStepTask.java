/*
 * Runs one of three actions on a cloud drive login activity, chosen by step: 0 refreshes the QR
 * code, 1 closes the activity, and any other value starts a login attempt. A login attempt needs a
 * stored account session with a positive user id. Baidu logins use a web view controller once
 * cookies have been cleared, and other providers submit a QR polling task to the activity's
 * executor.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.webkit.CookieManager;

import com.cyvevel.sync.cloud.CloudDriveLoginActivity;

import java.util.Objects;

public final class LoginStepTask implements ActionCallback {
    public final int step;
    public final CloudDriveLoginActivity activity;

    public LoginStepTask(CloudDriveLoginActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Every branch returns Unit.INSTANCE as the callback result.
        Unit result = Unit.INSTANCE;
        CloudDriveLoginActivity activity = this.activity;
        switch (this.step) {
            case 0:
                {
                    activity.refreshQrCode();
                    return result;
                }
            case 1:
                {
                    activity.finish();
                    return result;
                }
            default:
                {
                    Context applicationContext = activity.getApplicationContext();
                    activity.getSharedPreferences("cloud_drive_credentials", Context.MODE_PRIVATE);
                    AccountSession authSession = new SessionStore(Objects.requireNonNull(applicationContext)).currentSession();
                    // The session's user id is stored as startedAt; with no session it is 0, which
                    // the check below treats as not logged in and reports a prompt to log into the
                    // unified account first.
                    long startedAt;
                    if (authSession != null) {
                        startedAt = authSession.user.id;
                    } else {
                        startedAt = 0L;
                    }
                    activity.startedAt = startedAt;
                    if (startedAt <= 0L) {
                        activity.getStatusView().setText("请先登录统一账号");
                    } else {
                        // loginGeneration is read once here and handed to every callback and task this
                        // attempt creates.
                        int generation = activity.loginGeneration;
                        CloudProvider provider = activity.provider;
                        // provider is a late-initialized property; reading it before assignment
                        // throws through Checks, and the throw null only runs if that call
                        // returns.
                        if (provider == null) {
                            Checks.throwUninitializedProperty("provider");
                            throw null;
                        }
                        if (provider == CloudProvider.BAIDU) {
                            activity.getStatusView().setText("正在获取登录二维码…");
                            WebViewController controller = new WebViewController(activity, new CloudDriveLoginCallback(generation, activity, 0), new CloudDriveLoginCallback(generation, activity, 1), new CloudDriveLoginCallback(generation, activity, 2));
                            activity.webController = controller;
                            // The controller's endTime is stamped before cookie clearing starts,
                            // and the clearing callback receives this controller to continue the
                            // flow.
                            controller.endTime = System.currentTimeMillis();
                            CookieManager.getInstance().removeAllCookies(new CookieClearCallback(controller, 0));
                        } else {
                            // The client and the submitted task's future are kept on the activity
                            // as loginSession and pollFuture so later steps can reach them.
                            QrLoginClient client = activity.loginSession = new QrLoginClient(provider);
                            activity.getStatusView().setText("正在获取登录二维码…");
                            activity.pollFuture = activity.executor.submit(new TransferTask(activity, client, generation, 2));
                        }
                    }
                    return result;
                }
        }
    }
}
