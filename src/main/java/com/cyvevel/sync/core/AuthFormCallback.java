/*
 * Handles the answer to a registration or password sign-in request on AuthActivity. An answer for
 * a page that is no longer showing is dropped. On success the activity finishes. On failure the
 * password fields are cleared, the submit button becomes usable again and the error is shown in
 * the error colour.
 */
package com.cyvevel.sync.core;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.auth.AuthActivity;

/**
 * The answer to a sign-in form: kind 0 registration (AuthFormListener), 1 password sign-in
 * (ClickHandler2 kind 1). The session is stored by then, so success leaves the screen and the
 * caller carries on; a failure shows the server's message, clears the password fields and lets
 * the button be pressed again.
 */
public final class AuthFormCallback implements ValueFunction {
    public final EditText passwordInput;
    public final EditText confirmInput;
    public final AuthActivity activity;
    public final LinearLayout submitButton;
    public final TextView statusText;
    /**
     * 0 matches the REGISTER page and any other value matches PASSWORD, so ClickHandler2's kind 1
     * lands on the password page.
     */
    public final int kind;

    public AuthFormCallback(EditText passwordInput, EditText confirmInput, AuthActivity activity,
                            LinearLayout submitButton, TextView statusText, int kind) {
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
        this.activity = activity;
        this.submitButton = submitButton;
        this.statusText = statusText;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object object) {
        // The argument is always a ResultValue, whose value is either the payload or a Failure
        // that exceptionOf unwraps.
        Object value = ((ResultValue) object).value;
        // A page left before the answer came is not touched.
        if (activity.screen != (this.kind == 0 ? AuthMode.REGISTER : AuthMode.PASSWORD)) {
            return Unit.INSTANCE;
        }
        // A null error means success, so the activity closes without touching the form.
        Throwable error = ResultValue.exceptionOf(value);
        if (error == null) {
            activity.finish();
            return Unit.INSTANCE;
        }
        // Both password fields are emptied so the user types them again; confirmInput is null for
        // password sign-in, as ClickHandler2 builds it.
        this.passwordInput.setText("");
        if (this.confirmInput != null) {
            this.confirmInput.setText("");
        }
        // For password sign-in, ClickHandler2 dimmed the button to 0.55 and disabled it; both are
        // undone here so another attempt can be made.
        this.submitButton.setEnabled(true);
        this.submitButton.setAlpha(1.0F);
        this.statusText.setText(AuthActivity.errorMessageOf(error));
        this.statusText.setTextColor(AuthActivity.ACCENT_ERROR);
        return Unit.INSTANCE;
    }
}
