/*
 * Carries one step of the update screen: posted as a Runnable for download progress and outcome,
 * and, through invoke, used as an ActionCallback for the buttons, running the same switch and
 * answering Unit.INSTANCE.
 */
package com.cyvevel.sync.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.cyvevel.oww.update.AppUpdateActivity;

/**
 * The update screen's steps, picked by kind: 0 shows the download percentage (value), 1 the
 * download's outcome (value is its exception, null on success), 2 "立即更新", 3 "稍后".
 */
public final class UpdateResultRunnable implements Runnable, ActionCallback {
    public final AppUpdateActivity activity;
    public final Object value;
    public final int kind;

    public UpdateResultRunnable(AppUpdateActivity activity, Object value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                activity.statusText.setText("\u6b63\u5728\u4e0b\u8f7d " + this.value + "%");
                return;
            case 1: {
                // Cleared first, so it resets even when the screen is already finishing and the
                // rest is skipped.
                activity.downloading = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Exception error = (Exception) this.value;
                if (error == null) {
                    activity.statusText.setText("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u8bf7\u786e\u8ba4\u5b89\u88c5");
                    try {
                        // The installer reads the APK through the app's FileProvider.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        // getUriForFile needs a FileProvider registered under the package name
                        // plus ".files" whose paths cover apkFile; otherwise it throws
                        // IllegalArgumentException.
                        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", activity.apkFile), "application/vnd.android.package-archive");
                        // NEW_TASK starts the installer as its own task; the read grant lets it
                        // open the content URI.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Reached when no app handles the install intent.
                        activity.statusText.setText("\u7cfb\u7edf\u5b89\u88c5\u5668\u4e0d\u53ef\u7528");
                    }
                } else {
                    String message = error.getMessage();
                    // The exception's own message is shown when it has one; otherwise a fixed
                    // failure text is shown.
                    activity.statusText.setText(message == null ? "\u4e0b\u8f7d\u5931\u8d25" : message);
                }
                // The button label is reset on success and failure alike.
                activity.updateButton.setText("\u7acb\u5373\u66f4\u65b0");
                return;
            }
            case 2:
                activity.startDownload();
                return;
            default:
                activity.deferUpdate();
        }
    }
}
