/*
 * Routes the results of AuthActivity's background requests back into the activity, with kind
 * choosing the handler. Kind 0 finishes the start-up status check: it clears bootstrapping, then
 * either unlocks the screen and starts the session checks, or shows the blocked dialog or a
 * network message. Kind 1 takes a QR session, stores its ticket and starts trying the candidate
 * apps in order. Any other kind returns to the account screen after sign-out, with a message that
 * depends on whether the request failed.
 */
package com.cyvevel.sync.core;

import android.app.Dialog;

import com.cyvevel.sync.auth.AuthActivity;

/**
 * Kind 0 handles the app status check, kind 1 the QR session result, and any other kind the
 * sign-out result; every kind returns Unit.
 */
public final class AuthResultCallback
implements ValueFunction {
    /**
     * Selects the branch of invoke; every value other than 0 and 1 takes the sign-out path.
     */
    public final int kind;
    public final AuthActivity activity;

    public AuthResultCallback(AuthActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object object) {
        // Every kind receives a ResultValue whose value is either the payload or a Failure.
        ResultValue result = (ResultValue)object;
        switch (this.kind) {
            default: {
                // Shows the account screen with one of two messages, chosen by whether the result
                // is a Failure.
                this.activity.showAccountScreen(!(result.value instanceof Failure) ? "\u5df2\u5b89\u5168\u9000\u51fa\u8d26\u53f7\u3002" : "\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u8fbe\uff0c\u672c\u5730\u767b\u5f55\u51ed\u636e\u5df2\u6e05\u9664\u3002");
                break;
            }
            case 1: {
                Object value = result.value;
                if (!(value instanceof Failure)) {
                    QrSession qrSession = (QrSession)value;
                    // Stores the ticket and resets the candidate list and index to 0 before the
                    // first launch; a Failure in this branch does nothing.
                    this.activity.pendingTicket = qrSession.ticket;
                    // ticketRequested is cleared for the new ticket before launchNextTicketApp
                    // runs.
                    this.activity.ticketRequested = false;
                    // Two candidates, each given as package, activity class and label, in the
                    // order they are tried; index 0 is the first.
                    this.activity.candidateApps = ListUtils.listOf(new CrossAppSource[]{new CrossAppSource("com.cyvevel.oww.star", "com.cyvevel.oww.aichat.auth.AccountLinkActivity", "\u8155\u4e0a\u661f\u8bed"), new CrossAppSource("com.cyvevel.browser", "com.cyvevel.oww.browser.auth.AccountLinkActivity", "\u5c0f\u70e4\u9c7c\u6d4f\u89c8\u5668")});
                    this.activity.targetIndex = 0;
                    // Runs last, once the ticket, the list and the index are all in place.
                    this.activity.launchNextTicketApp();
                }
                break;
            }
            case 0: {
                // Cleared on every result, success or failure.
                this.activity.bootstrapping = false;
                Object value = result.value;
                if (!(value instanceof Failure)) {
                    // normalizeStatus turns a status that is both blocked and enabled into a
                    // disabled one, so a blocked app never passes the test below.
                    AppStatus status = Checks.normalizeStatus((AppStatus)value);
                    // Only an enabled, unblocked status unlocks the activity; any other status
                    // shows the blocked dialog.
                    if (status.enabled && !status.blocked) {
                        this.activity.ready = true;
                        this.activity.blockedStatus = null;
                        // Any open dialog is dismissed and the reference cleared before the
                        // account screen is shown.
                        Dialog currentDialog = this.activity.currentDialog;
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        this.activity.currentDialog = null;
                        this.activity.showAccountScreen(null);
                        // The session refresh and the one-time session check start only after
                        // ready is true and the account screen is showing.
                        this.activity.refreshSessionIfReady();
                        this.activity.checkSessionOnce();
                    } else {
                        this.activity.showBlockedDialog(status);
                    }
                }
                // Success and failure both reach this point; exceptionOf yields null for a
                // success, so only a failed check continues inside.
                Throwable error = ResultValue.exceptionOf(value);
                if (error != null) {
                    // An error that maps to a status shows the blocked dialog; any other error
                    // shows the network message card.
                    AppStatus errorStatus = Checks.statusFromError(error);
                    if (errorStatus != null) {
                        this.activity.showBlockedDialog(errorStatus);
                    } else {
                        this.activity.showMessageCard("\u4e91\u63a7\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002", true);
                    }
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
