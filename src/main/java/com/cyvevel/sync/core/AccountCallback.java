/*
 * Handles the results of two asynchronous steps of a login flow, chosen by mode: mode 0 receives
 * the app status check, and any other mode receives a session result paired with a status. Both
 * paths do nothing once the owning LoginFlow is destroyed or its activity is finishing or
 * destroyed. Mode 0 either reports a failure, sends the user to AuthActivity when no session is
 * stored, or dispatches a SessionAction whose result comes back to a new mode-1 callback. That
 * second step marks the flow logged in, runs any pending login action once and tells updateChecks
 * it is visible. Every failure goes through LoginFlow.onLoginFailed, with the error text or a
 * fixed fallback message.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.content.Intent;

import com.cyvevel.sync.auth.AuthActivity;

public final class AccountCallback implements ValueFunction {
    /**
     * 0 selects the status-check path; any other value falls to the default branch, which expects
     * a Pair result.
     */
    public final int mode;
    public final LoginFlow owner;

    public AccountCallback(LoginFlow owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object object) {
        int mode = this.mode;
        // Fallback message used when a disabled status carries a null or blank message of its own.
        String unavailable = "\u4f1a\u5458\u529f\u80fd\u6682\u4e0d\u53ef\u7528";
        Unit unit = Unit.INSTANCE;
        LoginFlow loginFlow = this.owner;
        // The argument is always cast to ResultValue; its value is either the success payload or a
        // Failure.
        ResultValue result = (ResultValue) object;
        switch (mode) {
            case 0: {
                boolean destroyed = loginFlow.destroyed;
                SessionClient repository = loginFlow.client;
                Activity activity = loginFlow.activity;
                // A flow that was torn down or an activity that is going away gets no UI work, so
                // a late result cannot start activities or dialogs on a dead screen.
                if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) {
                    Object value = result.value;
                    // A successful value is still passed through Checks.normalizeStatus before being
                    // read as an AppStatus; a Failure is kept as it is so its exception can be
                    // read next.
                    if (!(value instanceof Failure)) {
                        value = Checks.normalizeStatus((AppStatus) value);
                    }
                    // A null from exceptionOf is treated as success, and only then is the value
                    // cast to AppStatus.
                    Throwable throwable = ResultValue.exceptionOf(value);
                    if (throwable == null) {
                        AppStatus appStatus = (AppStatus) value;
                        if (!appStatus.enabled) {
                            String string = appStatus.message;
                            loginFlow.onLoginFailed(!StringHelpers.isNullOrBlank(string) ? string : unavailable);
                        } else if (((SessionStore) repository.store).currentSession() == null) {
                            // With no stored session the user must sign in first. loginRequested is
                            // set before AuthActivity starts so the flow knows to resume when it
                            // returns.
                            loginFlow.loginRequested = true;
                            activity.startActivity(new Intent(activity, AuthActivity.class));
                        } else {
                            AccountCallback next = new AccountCallback(loginFlow, 1);
                            // Chains the next step: the result of SessionAction mode 1 is handled
                            // by this same class in mode 1 for the same flow.
                            repository.dispatch(new SessionAction(repository, 1), next);
                        }
                    } else {
                        String string = throwable.getMessage();
                        // A failure with no message gets a fixed fallback text instead of passing
                        // null to onLoginFailed.
                        loginFlow.onLoginFailed(string == null ? "\u65e0\u6cd5\u8fde\u63a5\u4e91\u63a7" : string);
                    }
                }
                return unit;
            }
            default: {
                boolean destroyed = loginFlow.destroyed;
                Activity activity = loginFlow.activity;
                if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) {
                    Object value = result.value;
                    Throwable throwable = ResultValue.exceptionOf(value);
                    if (throwable == null) {
                        // Here the success value is a Pair whose second element is the AppStatus,
                        // and it is normalized the same way as in mode 0.
                        AppStatus appStatus = Checks.normalizeStatus((AppStatus) ((Pair) value).second);
                        if (!appStatus.enabled) {
                            String string = appStatus.message;
                            loginFlow.onLoginFailed(!StringHelpers.isNullOrBlank(string) ? string : unavailable);
                        } else {
                            // loginCallback is cleared before the action runs, so the action runs
                            // at most once even if it re-enters this flow.
                            loginFlow.loggedIn = true;
                            Pair pending = loginFlow.loginCallback;
                            ActionCallback action;
                            if (pending != null) {
                                action = (ActionCallback) pending.first;
                            } else {
                                action = null;
                            }
                            loginFlow.loginCallback = null;
                            if (action != null) {
                                action.invoke();
                            }
                            // Runs after any pending action, so visibility is reported only once
                            // login has fully succeeded.
                            loginFlow.updateChecks.onVisibilityChanged(true);
                        }
                    } else {
                        String string = throwable.getMessage();
                        // Same fallback pattern as mode 0, with a different fixed message for a
                        // failed session step.
                        loginFlow.onLoginFailed(string == null ? "\u8bf7\u91cd\u65b0\u767b\u5f55\u8d26\u53f7" : string);
                    }
                }
                return unit;
            }
        }
    }
}
