/*
 * Serves two unrelated screens, picked by kind; each constructor fills only the fields its kinds
 * use and leaves the rest null. Kind 0 opens a file in the app its row represents and records the
 * file as recent. Kinds 1 and 2 check the sign-in form, dim and disable the button, and hand a
 * RepositoryTask to AuthActivity's repository. AuthFormCallback or ResultHandler then takes the
 * answer.
 */
package com.cyvevel.sync.core;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.auth.AuthActivity;

import java.io.File;

/**
 * Kind 0: a row of MainActivity's "打开文件" dialog: starts the VIEW intent in the app the row shows.
 * The row is disabled while it starts, so a double tap opens the file once. Kind 1: AuthActivity's
 * "登录" (password sign-in); kind 2: its "发送验证码" (a registration code to the email).
 */
public final class ClickHandler2 implements View.OnClickListener {
    public final Intent intent;
    public final View row;
    public final ResolveInfo info;
    public final MainActivity activity;
    public final File file;
    public final Dialog dialog;
    public final int kind;
    public final EditText input;
    public final EditText passwordInput;
    public final TextView statusText;
    public final View button;
    public final AuthActivity authActivity;

    /**
     * Shortcut for kind 1, password sign-in.
     */
    public ClickHandler2(EditText identifierInput, EditText passwordInput, TextView statusText, View loginButton, AuthActivity activity) {
        this(identifierInput, passwordInput, statusText, loginButton, activity, 1);
    }

    /**
     * Used for the sign-in screen's kinds; input is the account or email field, and passwordInput
     * is read only by kind 1.
     */
    public ClickHandler2(EditText input, EditText passwordInput, TextView statusText, View button, AuthActivity activity, int kind) {
        this.intent = null;
        this.row = null;
        this.info = null;
        this.activity = null;
        this.file = null;
        this.dialog = null;
        this.kind = kind;
        this.input = input;
        this.passwordInput = passwordInput;
        this.statusText = statusText;
        this.button = button;
        this.authActivity = activity;
    }

    /**
     * Kind 0 only: intent is the VIEW intent the dialog offers, and info is the row's resolved
     * activity.
     */
    public ClickHandler2(Intent intent, View row, ResolveInfo info, MainActivity activity, File file, Dialog dialog) {
        this.kind = 0;
        this.input = null;
        this.passwordInput = null;
        this.statusText = null;
        this.button = null;
        this.authActivity = null;
        this.intent = intent;
        this.row = row;
        this.info = info;
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1:
                signIn();
                return;
            case 2:
                sendCode();
                return;
            default:
                break;
        }
        // Disabled before starting, so a second tap during the start does nothing; it is enabled
        // again only if the start fails.
        this.row.setEnabled(false);
        try {
            ActivityInfo activityInfo = this.info.activityInfo;
            // The chosen component is started directly instead of resolving the intent again.
            this.activity.startActivity(new Intent(this.intent)
                    .setComponent(new ComponentName(activityInfo.packageName, activityInfo.name)));
        } catch (Throwable e) {
            // Any failure keeps the dialog open with the row usable and shows a toast; the file is
            // then not recorded.
            this.row.setEnabled(true);
            this.activity.showToast("\u65e0\u6cd5\u6253\u5f00\u6b64\u6587\u4ef6");
            return;
        }
        // Only a successful start closes the dialog and adds the file to the recent list.
        this.dialog.dismiss();
        this.activity.recordRecent(this.file);
    }

    /** Empty fields are caught here; the server judges the rest and its message is shown. */
    public final void signIn() {
        AuthActivity activity = this.authActivity;
        // The identifier is trimmed but the password is taken as typed, so spaces in a password
        // count.
        String identifier = StringHelpers.trim(this.input.getText().toString()).toString();
        String password = this.passwordInput.getText().toString();
        if (identifier.isEmpty() || password.isEmpty()) {
            // When both fields are empty, the missing identifier is reported first.
            this.statusText.setText(identifier.isEmpty() ? "\u8bf7\u8f93\u5165\u8d26\u53f7\u6216\u90ae\u7bb1\u3002" : "\u8bf7\u8f93\u5165\u5bc6\u7801\u3002");
            this.statusText.setTextColor(AuthActivity.ACCENT_ERROR);
            return;
        }
        // Disabled until the answer, so a second tap cannot sign in twice.
        this.button.setEnabled(false);
        this.button.setAlpha(0.55F);
        this.statusText.setText("\u6b63\u5728\u767b\u5f55\u2026");
        this.statusText.setTextColor(AuthActivity.ACCENT_BLUE);
        // RepositoryTask kind 0 carries identifier and password; AuthFormCallback kind 1 gets the
        // answer with no confirm field. The button must be a LinearLayout for that cast.
        SessionClient repository = activity.repository;
        repository.dispatch(new RepositoryTask(repository, identifier, password, 0),
                new AuthFormCallback(this.passwordInput, null, activity, (LinearLayout) this.button, this.statusText, 1));
    }

    /** The countdown of ResultHandler case 0 keeps the button disabled until another code may be asked for. */
    public final void sendCode() {
        AuthActivity activity = this.authActivity;
        // The email is trimmed before matching, so surrounding spaces do not fail the pattern.
        String email = StringHelpers.trim(this.input.getText().toString()).toString();
        // Android's EMAIL_ADDRESS pattern must match the whole text; on a mismatch nothing is sent
        // and the button stays enabled.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.statusText.setText("\u8bf7\u586b\u5199\u6709\u6548\u90ae\u7bb1\u5730\u5740\u3002");
            this.statusText.setTextColor(AuthActivity.ACCENT_ERROR);
            return;
        }
        this.button.setEnabled(false);
        this.button.setAlpha(0.55F);
        // RepositoryTask kind 1 carries only the email, with null in the password slot.
        SessionClient repository = activity.repository;
        repository.dispatch(new RepositoryTask(repository, email, null, 1),
                new ResultHandler(activity, this.statusText, this.button, 0));
    }
}
