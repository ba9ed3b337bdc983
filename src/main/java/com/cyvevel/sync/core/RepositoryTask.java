package com.cyvevel.sync.core;

import org.json.JSONObject;

/**
 * Account requests with two texts, run through SessionClient.dispatch: 0 password sign-in (account or
 * email, password), 1 a registration code to an email, 2 approving a sibling app's sign-in ticket
 * (target app id, ticket).
 */
public final class RepositoryTask implements ActionCallback {
    public final SessionClient client;
    public final String first;
    public final String second;
    public final int kind;

    public RepositoryTask(SessionClient client, String first, String second, int kind) {
        this.client = client;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            SessionClient client = this.client;
            AttestationHelper api = (AttestationHelper) client.api;
            switch (this.kind) {
                case 0:
                    return client.parseSession(api.request(8, new JSONObject().put("username", this.first).put("password", this.second)), "", null);
                case 1: {
                    JSONObject sent = api.request(2, new JSONObject().put("email", this.first));
                    return new EmailRegistrationResult(sent.optInt("retry_after", 60), sent.optString("masked_email", this.first));
                }
                default: {
                    AccountSession session = ((SessionStore) client.store).currentSession();
                    if (session == null) {
                        throw new ApiException("login_required", "请先登录统一账号", false, null, null, 48);
                    }
                    try {
                        SessionClient.sendTicketRequest(client, this.first, this.second, session.accessToken);
                    } catch (ApiException e) {
                        // Only access_expired gets a refresh and one retry.
                        if (!Checks.areEqual(e.tag, "access_expired")) {
                            client.notifyIfSessionInvalid(e, session);
                            throw e;
                        }
                        SessionClient.sendTicketRequest(client, this.first, this.second, client.refreshSession(session).accessToken);
                    }
                    return Unit.INSTANCE;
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
