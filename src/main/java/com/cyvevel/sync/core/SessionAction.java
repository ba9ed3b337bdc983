package com.cyvevel.sync.core;

import org.json.JSONObject;

/**
 * Account requests run through SessionClient.dispatch, picked by kind: 0 the app status, 1 the check
 * of the stored session, 2 a new sign-in ticket.
 */
public final class SessionAction implements ActionCallback {
    public final SessionClient client;
    public final int kind;

    public SessionAction(SessionClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            SessionClient client = this.client;
            AttestationHelper api = (AttestationHelper) client.api;
            switch (this.kind) {
                case 0:
                    return AppStatus.parse(api.request(1, new JSONObject()));
                case 1: {
                    // Gives the user and the app status of the stored session. An expired access token
                    // is refreshed once and the check repeated.
                    AccountSession session = ((SessionStore) client.store).currentSession();
                    if (session == null) {
                        throw new ApiException("login_required", "请先登录统一账号", false, null, null, 48);
                    }
                    try {
                        return client.loadUserSession(session);
                    } catch (ApiException e) {
                        if (!Checks.areEqual(e.tag, "access_expired")) {
                            throw e;
                        }
                        return client.loadUserSession(client.refreshSession(session));
                    }
                }
                default: {
                    JSONObject ticket = api.request(4, new JSONObject());
                    return new QrSession(ticket.getString("ticket"), ticket.getString("url"), ticket.optString("code"), Math.max(1, ticket.optInt("poll_interval", 2)));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
