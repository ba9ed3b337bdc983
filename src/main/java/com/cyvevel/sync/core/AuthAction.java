/*
 * Maps an integer kind to one action on the authentication activity. Each branch returns
 * Unit.INSTANCE, and instances are handed out as button callbacks. Case 8 builds the password
 * login page and wires its buttons back to new AuthAction objects, so one press can lead to
 * another screen. Any unlisted kind falls to the default branch, which checks the stored session
 * through the activity's repository.
 */
package com.cyvevel.sync.core;

import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.R;
import com.cyvevel.sync.auth.AuthActivity;

import java.util.concurrent.ExecutorService;

public final class AuthAction implements ActionCallback {
    /**
     * Values 0 through 11 have their own cases; several share a target, for example 3, 4, 5 and 7
     * all call showAccountScreen(null).
     */
    public final int kind;
    public final AuthActivity activity;

    public AuthAction(AuthActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Case 0 closes the activity instead of changing screens.
            case 0:
                activity.finish();
                return Unit.INSTANCE;
            case 1:
                activity.requestAppConfig();
                return Unit.INSTANCE;
            case 2:
                activity.showRegisterScreen();
                return Unit.INSTANCE;
            case 3:
                activity.showAccountScreen(null);
                return Unit.INSTANCE;
            case 4:
                activity.showAccountScreen(null);
                return Unit.INSTANCE;
            case 5:
                activity.showAccountScreen(null);
                return Unit.INSTANCE;
            case 6:
                activity.showQrScreen();
                return Unit.INSTANCE;
            case 7:
                activity.showAccountScreen(null);
                return Unit.INSTANCE;
            case 8:
                // The screen field is set before the page is built.
                activity.screen = AuthMode.PASSWORD;
                LinearLayout layout = activity.createHeaderLayout("\u8d26\u53f7\u5bc6\u7801\u767b\u5f55", "\u4f7f\u7528\u5df2\u6709\u7f51\u7ad9\u8d26\u53f7\u6216\u5df2\u9a8c\u8bc1\u90ae\u7bb1");
                EditText identifierInput = activity.createInputField(InputType.TYPE_CLASS_TEXT, "\u8d26\u53f7\u6216\u90ae\u7bb1");
                identifierInput.setSingleLine(true);
                identifierInput.setAutofillHints("username");
                EditText passwordInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "\u5bc6\u7801");
                passwordInput.setSingleLine(true);
                passwordInput.setAutofillHints("password");
                TextView statusText = activity.createBodyText("");
                statusText.setGravity(Gravity.CENTER);
                layout.addView(identifierInput);
                layout.addView(passwordInput);
                layout.addView(statusText);
                // The login button gets FlagSupplier(0) as its action and then a separate click
                // listener. That listener holds both inputs, the status text and the button
                // itself.
                LinearLayout loginButton = activity.createIconButton("\u767b\u5f55", true, R.drawable.ic_account_login, new FlagSupplier(0));
                loginButton.setOnClickListener(new ClickHandler2(identifierInput, passwordInput, statusText, loginButton, activity));
                layout.addView(loginButton);
                // Kind 2 routes back into this switch and calls showRegisterScreen when pressed;
                // the back button below uses kind 3, which calls showAccountScreen(null).
                layout.addView(activity.createIconButton("\u6ce8\u518c\u65b0\u8d26\u53f7", false, R.drawable.ic_account_register, new AuthAction(activity, 2)));
                layout.addView(activity.createActionButton("\u2039  \u8fd4\u56de", false, new AuthAction(activity, 3)));
                activity.showPage(layout, false);
                return Unit.INSTANCE;
            case 9:
                activity.showRegisterScreen();
                return Unit.INSTANCE;
            case 10:
                activity.showQrScreen();
                return Unit.INSTANCE;
            case 11:
                // Case 11 is the only branch that refreshes the session, passing true.
                activity.refreshSession(true);
                return Unit.INSTANCE;
            default:
                SessionClient sessionClient = activity.repository;
                // A missing repository goes to throwUninitializedProperty; the following throw
                // null only runs if that call returns, and then raises a NullPointerException.
                if (sessionClient == null) {
                    Checks.throwUninitializedProperty("repository");
                    throw null;
                }
                // The callback is built with kind 2 and is used on both paths below.
                AuthResultCallback callback = new AuthResultCallback(activity, 2);
                // store, state and dispatcher are cast at use, so a value of another type
                // fails here with ClassCastException.
                SessionStore store = (SessionStore) sessionClient.store;
                AccountSession session = store.currentSession();
                // Without a stored session the store is cleared and the callback is posted to the handler,
                // otherwise the session is handed to the executor
                if (session == null) {
                    // The session is cleared before the callback is posted, so the handler task
                    // runs after the clear.
                    store.clearSession();
                    ((Handler) sessionClient.state).post(new TaskDispatcher(2, callback, Unit.INSTANCE));
                } else {
                    ((ExecutorService) sessionClient.dispatcher).execute(new DispatchTask2(sessionClient, session, callback, 2));
                }
                return Unit.INSTANCE;
        }
    }
}
