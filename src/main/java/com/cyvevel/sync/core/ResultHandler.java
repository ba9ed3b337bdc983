/*
 * Serves as one callback type for four result handlers and picks the behaviour by caseId. The
 * three Object fields hold the values each case captured, and their types differ per case. Cases 0
 * and 3 and the default case read a ResultValue whose value is either a result or a Failure. Cases
 * 1 and 2 receive a CloudHttpClient and build a cloud session from it. Fields and input are cast
 * without checks, so a mismatched construction fails with ClassCastException.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import com.cyvevel.sync.ShareActivity;
import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;

import java.io.File;

public final class ResultHandler implements ValueFunction {
    public final Object target;
    public final Object view;
    public final Object extra;
    public final int caseId;

    public ResultHandler(Object target, Object view, Object extra, int caseId) {
        super();
        this.caseId = caseId;
        this.target = target;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public Object invoke(Object input) {
        switch(this.caseId) {
            case 0: {
                AuthActivity auth = (AuthActivity) this.target;
                TextView status = (TextView) this.view;
                TextView confirmBtn = (TextView) this.extra;
                ResultValue result = (ResultValue) input;
                Unit unit = Unit.INSTANCE;
                // Results are handled only while the auth screen is still in register mode;
                // otherwise they are dropped.
                if (auth.screen == AuthMode.REGISTER) {
                    Object value = result.value;
                    if (!(value instanceof Failure)) {
                        EmailRegistrationResult code = (EmailRegistrationResult) value;
                        String message = StringBuilders.concat("验证码已发送至 ", code.maskedEmail, "。");
                        int color = AuthActivity.ACCENT_GREEN;
                        status.setText(message);
                        status.setTextColor(color);
                        int countdown = code.retryAfterSeconds;
                        // Any countdown already scheduled under the register token is cancelled
                        // before the new one starts.
                        auth.handler.removeCallbacksAndMessages(AuthActivity.REGISTER_TOKEN);
                        long now = SystemClock.uptimeMillis();
                        // The retry delay is clamped to 1..600 seconds: 0 gives a deadline 1000 ms
                        // ahead, and 900 gives 600000 ms.
                        int safeCountdown = ViewUtils.coerceIn(countdown, 1, 600);
                        long deadline = now + (long) 1000 * (long) safeCountdown;
                        (new RegisterCountdown(auth, deadline, confirmBtn)).run();
                    }

                    Throwable error = ResultValue.exceptionOf(value);
                    // On failure the confirm button is re-enabled at full opacity, and the error
                    // text is shown in the error color.
                    if (error != null) {
                        confirmBtn.setEnabled(true);
                        confirmBtn.setAlpha(1.0F);
                        String errorMsg = AuthActivity.errorMessageOf(error);
                        int errorColor = AuthActivity.ACCENT_ERROR;
                        status.setText(errorMsg);
                        status.setTextColor(errorColor);
                    }
                }
                return unit;

            }
            case 1: {
                ValueFunction callback = (ValueFunction) this.target;
                CloudDriveActivity activity = (CloudDriveActivity) this.view;
                CloudProvider provider = (CloudProvider) this.extra;
                CloudHttpClient client = (CloudHttpClient) input;
                // Fails with NullPointerException if no client was provided.
                client.getClass();
                Object repo = CloudSessionFactory.createSession(activity, provider, client, null);
                callback.invoke(repo);
                return Unit.INSTANCE;
            }
            case 2: {
                CloudDriveActivity activity = (CloudDriveActivity) this.target;
                CloudProvider provider = (CloudProvider) this.view;
                String extra = (String) this.extra;
                CloudHttpClient client = (CloudHttpClient) input;
                client.getClass();
                // Unlike the other cases, this one returns the folder listing itself, for the page
                // given by the activity's cursor.
                return CloudSessionFactory.createSession(activity, provider, client, null).listFolder(extra, activity.nextCursor);
            }
            case 3: {
                ShareActivity activity = (ShareActivity) this.target;
                File outputFile = (File) this.view;
                ReaderDescriptor descriptor = (ReaderDescriptor) this.extra;
                ResultValue result = (ResultValue) input;
                Unit unit = Unit.INSTANCE;
                // Nothing is shown or started once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Object value = result.value;
                    Throwable e = ResultValue.exceptionOf(value);
                    if (e != null) {
                        TextView statusText = activity.statusText;
                        if (statusText == null) {
                            Checks.throwUninitializedProperty("statusText");
                            throw null;
                        }
                        String errorMsg = e.getMessage();
                        // Falls back to a fixed message when the exception has none; the detail
                        // text then says the file did not leave the watch.
                        statusText.setText(errorMsg != null ? errorMsg : "无法确认账号权益");
                        TextView detailText = activity.detailText;
                        if (detailText == null) {
                            Checks.throwUninitializedProperty("detailText");
                            throw null;
                        }
                        detailText.setText("文件未离开手表");
                    }

                    // Only a successful result starts the upload, on the activity's executor, to
                    // the descriptor's remote path.
                    if (!(value instanceof Failure)) {
                        Pair pair = (Pair) value;
                        String remotePath = descriptor.remotePath;
                        activity.executor.execute(new ShareUploadTask(activity, outputFile, remotePath, 10));
                    }
                }
                return unit;
            }
            default: {
                Context context = (Context) this.target;
                SessionClient sessionApi = (SessionClient) this.view;
                DispatchTask dispatchTask = (DispatchTask) this.extra;
                ResultValue result = (ResultValue) input;
                Unit unit = Unit.INSTANCE;
                Object value = result.value;
                // A Failure is treated the same as a missing session.
                QrSession session = (QrSession) (!(value instanceof Failure) ? value : null);
                if (session == null) {
                    // Without a session the auto-login flag is cleared; with one, the follow-up
                    // task runs on a new thread.
                    ViewUtils.autoLoginStarted = false;
                } else {
                    (new Thread(new UpdateCheckTask(context, session, sessionApi, dispatchTask, 1))).start();
                }
                return unit;
            }
        }
    }
}
