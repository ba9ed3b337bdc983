/*
 * Registers a new account when invoked. The five form values are sent as one JSON body through the
 * client's api, and the reply is parsed into a session by the client. Any exception, checked or
 * not, is rethrown unchanged, so the caller sees its original type.
 */
package com.cyvevel.sync.obf;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.AttestationHelper;
import com.cyvevel.sync.core.SessionClient;

import org.json.JSONObject;

public final class RegisterCall implements ActionCallback {

    public final SessionClient client;
    public final String username;
    public final String password;
    public final String passwordConfirm;
    public final String email;
    public final String emailCode;

    public RegisterCall(SessionClient client, String username, String password, String passwordConfirm, String email, String emailCode) {
        this.client = client;
        this.username = username;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.email = email;
        this.emailCode = emailCode;
    }

    @Override
    public final Object invoke() {
        try {
            SessionClient accountClient = this.client;
            // If api is not an AttestationHelper, the ClassCastException is rethrown like any
            // other error.
            AttestationHelper api = (AttestationHelper) accountClient.api;
            // password_confirm is sent as entered; no comparison with password happens here.
            JSONObject put = new JSONObject().put("username", this.username).put("password", this.password).put("password_confirm", this.passwordConfirm).put("email", this.email).put("email_code", this.emailCode);
            put.getClass();
            // The request code 3 and the reply go through the client; parseSession also gets an
            // empty string and null.
            return accountClient.parseSession(api.request(3, put), "", null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
