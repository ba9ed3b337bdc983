/*
 * Checks the sign-up form when its submit view is clicked and, if every check passes, sends a
 * registration request through the activity's SessionClient. onClick reads all inputs first, stops
 * at the first failed check and shows its message in statusText in the error accent, then disables
 * and dims the submit button before it dispatches a RegisterCall paired with an AuthFormCallback.
 * The email and code fields are read and checked only while the email box is ticked; otherwise
 * both are sent as empty strings.
 */
package com.cyvevel.sync.core;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.obf.RegisterCall;

import java.util.regex.Pattern;

public final class AuthFormListener implements View.OnClickListener {
    /**
     * The views stay held for the listener's life because each click reads them again, and the
     * callback built in onClick is handed passwordInput, confirmInput, statusText and submitButton
     * so it can act on them after the request.
     */
    public final EditText accountInput;
    public final EditText passwordInput;
    public final EditText confirmInput;
    public final CheckBox emailCheckBox;
    public final EditText emailInput;
    public final EditText codeInput;
    public final AuthActivity activity;
    public final TextView statusText;
    public final LinearLayout submitButton;

    public AuthFormListener(EditText accountInput,
                            EditText passwordInput,
                            EditText confirmInput,
                            CheckBox emailCheckBox,
                            EditText emailInput,
                            EditText codeInput,
                            AuthActivity activity,
                            TextView statusText,
                            LinearLayout submitButton) {
        this.accountInput = accountInput;
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
        this.emailCheckBox = emailCheckBox;
        this.emailInput = emailInput;
        this.codeInput = codeInput;
        this.activity = activity;
        this.statusText = statusText;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        int errorColor = AuthActivity.ACCENT_ERROR;
        String account;
        String password;
        String confirm;
        String email;
        String code;
        boolean useEmail;

        // Account, email and code are trimmed, but password and confirm are taken exactly as
        // typed, so surrounding spaces count toward the length check and must match between the
        // two fields.
        account = StringHelpers.trim(accountInput.getText().toString()).toString();
        password = passwordInput.getText().toString();
        confirm = confirmInput.getText().toString();
        useEmail = emailCheckBox.isChecked();
        email = useEmail
                ? StringHelpers.trim(emailInput.getText().toString()).toString()
                : "";
        code = emailCheckBox.isChecked()
                ? StringHelpers.trim(codeInput.getText().toString()).toString()
                : "";

        if (!Pattern.compile("").matcher(account).matches()) {
            statusText.setText("");
            statusText.setTextColor(errorColor);
            return;
        }
        // A five-character password stops here; exactly six characters passes on to the match
        // check.
        if (password.length() < 6) {
            statusText.setText("密码至少需要 6 个字符。");
            statusText.setTextColor(errorColor);
            return;
        }
        if (!password.equals(confirm)) {
            statusText.setText("两次输入的密码不一致。");
            statusText.setTextColor(errorColor);
            return;
        }
        // The email pattern runs only when the box is ticked, so the empty email used for an
        // unticked box never reaches it.
        if (emailCheckBox.isChecked() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            statusText.setText("请填写有效邮箱地址。");
            statusText.setTextColor(errorColor);
            return;
        }
        // The code must be exactly six ASCII digits: "012345" passes, while "12345" or "1234567"
        // fails.
        if (emailCheckBox.isChecked() && !Pattern.compile("[0-9]{6}").matcher(code).matches()) {
            statusText.setText("");
            statusText.setTextColor(errorColor);
            return;
        }

        // The button is disabled and dimmed before dispatch so a second click cannot send a
        // duplicate request; nothing in this method turns it back on.
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.55F);
        statusText.setText("");
        statusText.setTextColor(AuthActivity.ACCENT_BLUE);

        SessionClient repository = activity.repository;
        // The activity's repository must be set before any click; a null one is reported through
        // Checks.throwUninitializedProperty, and the method never reaches dispatch.
        if (repository == null) {
            Checks.throwUninitializedProperty("repository");
            throw null;
        }

        AuthFormCallback callback = new AuthFormCallback(
                passwordInput,
                confirmInput,
                activity,
                submitButton,
                statusText,
                0
        );

        // RegisterCall receives the repository together with the trimmed account, both password
        // fields, email and code, and the callback gets the outcome.
        repository.dispatch(
                new RegisterCall(repository, account, password, confirm, email, code),
                callback
        );
    }
}
