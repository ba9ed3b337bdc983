/*
 * Runnables for several screens, picked by the kind given at construction, with the target cast to
 * the class that kind needs; an unlisted kind does nothing. The polling kinds post or submit
 * themselves again. Several kinds check that their screen or controller is still live before
 * acting, so a post that arrives late does nothing.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.SyncItemsActivity;
import com.cyvevel.sync.TransferActivity;

/** Runnables with one captured value, picked by kind. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // AuthActivity: the next poll of a one-tap ticket (ActionTask2 case 1).
                ((ActionCallback) this.target).invoke();
                return;
            case 3: {
                // WebViewController: the Baidu page has signed in once its cookies hold BDUSS and
                // STOKEN. Checked every second; after five minutes the page's code has expired.
                WebViewController controller = (WebViewController) this.target;
                // Any of the four flags ends the poll for good, since it is not posted again.
                if (controller.released || controller.cancelled || controller.paused || controller.finished) {
                    return;
                }
                String cookie = android.webkit.CookieManager.getInstance().getCookie(WebViewController.LOGIN_URL);
                if (cookie != null && cookie.contains("BDUSS") && cookie.contains("STOKEN")) {
                    // finished is set before the callback runs, so any later run of this poll
                    // returns at the flag check.
                    controller.finished = true;
                    controller.loading = false;
                    // The whole Cookie header for the login URL is passed on under the "cookie"
                    // key.
                    controller.successCallback.invoke(new org.json.JSONObject(java.util.Collections.singletonMap("cookie", cookie)));
                    return;
                }
                // Example: with startTime at t, a check at t + 300001 ms fails the login, while at
                // t + 300000 ms it polls once more.
                if (System.currentTimeMillis() - controller.startTime > 300000L) {
                    controller.failed = true;
                    controller.errorCallback.invoke("二维码已过期，请刷新");
                    return;
                }
                controller.mainHandler.postDelayed(this, 1000L);
                return;
            }
            case 4: {
                // CloudDriveLoginActivity: polls the shown QR code's status off the UI thread.
                com.cyvevel.sync.cloud.CloudDriveLoginActivity activity = (com.cyvevel.sync.cloud.CloudDriveLoginActivity) this.target;
                QrLoginClient client = activity.loginSession;
                QrCodeData code = activity.currentQrCode;
                // A non-null pollFuture means a status poll is already in flight, so at most one
                // is submitted at a time; it captures the current loginGeneration.
                if (client != null && code != null && activity.pollFuture == null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.pollFuture = activity.executor.submit(new com.cyvevel.sync.obf.ActivityTask(activity.loginGeneration, activity, client, code, 2));
                }
                return;
            }
            case 10: {
                // The auto-login signed in: the home screen shows the account, so it is rebuilt if
                // it is showing.
                MainActivity activity = (MainActivity) this.target;
                // Only the home page is rebuilt; other pages are left alone.
                if (activity.pageState == MainScreen.HOME && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showHome(true);
                }
                return;
            }
            case 14: {
                // AccountSettingsSync: a run first takes the settings the signed-in account keeps
                // (CallbackDispatcher 14); once that answer is in for the same account, runs send
                // this app's settings, and the account answers what it keeps.
                AccountSettingsSync sync = (AccountSettingsSync) this.target;
                SessionClient client = (SessionClient) sync.remoteStore.client;
                AccountSession session = ((SessionStore) ((SessionClient) sync.localStore.client).store).currentSession();
                // When signed out, nothing is sent.
                if (session == null) {
                    return;
                }
                // The account id as text is the owner: it is sent as expected_owner and compared
                // with the saved "owner" preference.
                String owner = String.valueOf(session.user.id);
                try {
                    org.json.JSONObject request = new org.json.JSONObject().put("expected_owner", owner);
                    // Local settings are added only when an upload is pending and the stored owner
                    // matches the signed-in account, so settings recorded under another owner are
                    // not sent.
                    if (sync.pendingUpload && owner.equals(sync.syncPrefs.getString("owner", null))) {
                        request.put("settings", sync.readAccountSettings());
                    }
                    client.dispatch(new ActionTask(3, client, request), new CallbackDispatcher(14, sync));
                } catch (org.json.JSONException e) {
                    // The checked JSONException is wrapped as IllegalStateException.
                    throw new IllegalStateException(e);
                }
                return;
            }
            case 19: {
                // SyncMembershipActivity: no answer within 15 s; the status line offers another try.
                com.cyvevel.sync.SyncMembershipActivity activity = (com.cyvevel.sync.SyncMembershipActivity) this.target;
                activity.refreshVersion++;
                activity.statusView.setText("\u65e0\u6cd5\u8bfb\u53d6\u4f1a\u5458\u72b6\u6001\uff0c\u70b9\u51fb\u91cd\u8bd5");
                // The status line becomes a retry button through LoginClickListener kind 0.
                activity.statusView.setOnClickListener(new LoginClickListener(0, activity));
                return;
            }
            case 21:
                // TransferActivity's scheduled refresh.
                ((TransferActivity) this.target).refresh();
                return;
            case 18: {
                // SyncItemsActivity after a delete: the list is read again while the screen is open.
                SyncItemsActivity activity = (SyncItemsActivity) this.target;
                // A screen that is already finishing or destroyed is not reloaded.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.reload();
                }
                return;
            }
        }
    }
}
