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

/**
 * Callback whose behaviour is picked by kind. Kinds 3, 4, 5 and 7 all open the account screen, 2
 * and 9 the register screen, and 6 and 10 the QR screen. Any kind outside 0 to 11 resumes the
 * stored session.
 */
public final class AuthAction implements ActionCallback {
    public final int kind;
    public final AuthActivity activty;

    public AuthAction(AuthActivity authActivity, int i) {
        this.kind = i;
        this.activty = authActivity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        AuthActivity activty = this.activty;
        int darkSurface = AuthActivity.DARK_SURFACE;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                activty.finish();
                return unit;
            case 1:
                activty.requestAppConfig();
                return unit;
            case 2:
                activty.showRegisterScreen();
                return unit;
            case 3:
                activty.showAccountScreen(null);
                return unit;
            case 4:
                activty.showAccountScreen(null);
                return unit;
            case 5:
                activty.showAccountScreen(null);
                return unit;
            case 6:
                activty.showQrScreen();
                return unit;
            case 7:
                activty.showAccountScreen(null);
                return unit;
            case 8:
                // screen is set to PASSWORD before any views are built, so it matches the page
                // shown at the end of this case.
                activty.screen = AuthMode.PASSWORD;
                LinearLayout layout = activty.createHeaderLayout("\u8d26\u53f7\u5bc6\u7801\u767b\u5f55", "\u4f7f\u7528\u5df2\u6709\u7f51\u7ad9\u8d26\u53f7\u6216\u5df2\u9a8c\u8bc1\u90ae\u7bb1");
                EditText identifierInput = activty.createInputField(InputType.TYPE_CLASS_TEXT, "\u8d26\u53f7\u6216\u90ae\u7bb1");
                identifierInput.setSingleLine(true);
                identifierInput.setAutofillHints("username");
                EditText passwordInput = activty.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "\u5bc6\u7801");
                passwordInput.setSingleLine(true);
                passwordInput.setAutofillHints("password");
                TextView statusText = activty.createBodyText("");
                statusText.setGravity(Gravity.CENTER);
                layout.addView(identifierInput);
                layout.addView(passwordInput);
                layout.addView(statusText);
                LinearLayout loginBtn = activty.createIconButton("\u767b\u5f55", true, R.drawable.ic_account_login, new FlagSupplier(0));
                // The listener is attached after the button exists because the button itself is
                // one of the listener's arguments.
                loginBtn.setOnClickListener(new ClickHandler2(identifierInput, passwordInput, statusText, loginBtn, activty));
                layout.addView(loginBtn);
                // The register and back buttons reuse this class with kinds 2 and 3.
                layout.addView(activty.createIconButton("\u6ce8\u518c\u65b0\u8d26\u53f7", false, R.drawable.ic_account_register, new AuthAction(activty, 2)));
                layout.addView(activty.createActionButton("\u2039  \u8fd4\u56de", false, new AuthAction(activty, 3)));
                activty.showPage(layout, false);
                return unit;
            case 9:
                activty.showRegisterScreen();
                return unit;
            case 10:
                activty.showQrScreen();
                return unit;
            case 11:
                activty.refreshSession(true);
                return unit;
            default:
                SessionClient sessionClient = activty.repository;
                if (sessionClient == null) {
                    // If the repository was never set, an exception naming it is raised instead of
                    // continuing with null.
                    Checks.throwUninitializedProperty("repository");
                    throw null;
                }
                AuthResultCallback callback = new AuthResultCallback(activty, 2);
                // store, state and dispatcher are cast at use, so a value of another type
                // fails here with ClassCastException.
                SessionStore store = (SessionStore) sessionClient.store;
                AccountSession session = store.currentSession();
                // Without a stored session the store is cleared and the callback is posted to the handler,
                // otherwise the session is handed to the executor
                if (session == null) {
                    store.clearSession();
                    ((Handler) sessionClient.state).post(new TaskDispatcher(2, callback, Unit.INSTANCE));
                } else {
                    ((ExecutorService) sessionClient.dispatcher).execute(new DispatchTask2(sessionClient, session, callback, 2));
                }
                return unit;
        }
    }
}
