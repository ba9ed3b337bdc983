package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app family's account backend at api.syncapp.example: sign-in, sessions with
 * refresh-token rotation, the app status ("cloud control"), sign-in tickets (QR and one-tap), link
 * approval, membership, the settings endpoint and the synced lists and notes (/items/api.php; a free
 * account holds 2 lists and 2 notes of 100 characters at most). Accounts, tokens, settings and
 * items live in memory. The transfer and share services are TransferStandIn's (/transfer/, /share/).
 *
 * Protocol: POST JSON to /account/api.php?action=N (the request codes of the app's AttestationHelper)
 * and to /settings/api.php; errors are HTTP 4xx with {"error": tag, "message": text, "retryable": bool}.
 * Membership answers "not a member" unless a test calls setMember.
 */
public final class AccountStandIn {
    public static final String HOST = "api.syncapp.example";
    static final long ACCESS_SECONDS = 900;
    static final long REFRESH_SECONDS = 15552000;
    static final long TICKET_SECONDS = 300;
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        final long id;
        final String username;
        final String email;
        final String password;
        boolean member;
        JSONObject settings = new JSONObject();
        final List<JSONObject> items = new ArrayList<>();

        Account(long id, String username, String email, String password) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.password = password;
        }
    }

    static final class Session {
        final String id = token(12);
        final Account account;
        final String appId;
        String accessToken = token(32);
        String refreshToken = token(32);
        long accessExpiresAt = now() + ACCESS_SECONDS;
        // "active", "revoked" or "replaced"
        String state = "active";

        Session(Account account, String appId) {
            this.account = account;
            this.appId = appId;
        }
    }

    static final class Ticket {
        final String ticket = token(43);
        final String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        final String appId;
        long expiresAt = now() + TICKET_SECONDS;
        // "pending", "authenticated" or "consumed"
        String status = "pending";
        Session session;

        Ticket(String appId) {
            this.appId = appId;
        }
    }

    static final class Refused extends Exception {
        final int status;
        final String tag;
        final boolean retryable;

        Refused(int status, String tag, String message, boolean retryable) {
            super(message);
            this.status = status;
            this.tag = tag;
            this.retryable = retryable;
        }
    }

    static final List<Account> ACCOUNTS = new ArrayList<>();
    static final List<Session> SESSIONS = new ArrayList<>();
    // Old access and refresh tokens of live sessions, kept to tell "expired" and "reused" from unknown.
    static final Map<String, Session> OLD_ACCESS = new HashMap<>();
    static final Map<String, Session> OLD_REFRESH = new HashMap<>();
    static final Map<String, Ticket> TICKETS = new HashMap<>();
    static final Map<String, String> EMAIL_CODES = new HashMap<>();
    static Ticket lastTicket;
    static boolean enabled = true;
    static boolean blocked;
    static String statusMessage = "";
    static long nextItem = 1;

    private AccountStandIn() {}

    /** Registers this stand-in for its host (again, for the calling sandbox) and forgets all state. */
    public static synchronized void start() throws IOException {
        reset();
        TransferStandIn.reset();
        StubHttpsServer.register(HOST, AccountStandIn::handle);
    }

    public static synchronized void reset() {
        ACCOUNTS.clear();
        SESSIONS.clear();
        OLD_ACCESS.clear();
        OLD_REFRESH.clear();
        TICKETS.clear();
        EMAIL_CODES.clear();
        lastTicket = null;
        enabled = true;
        blocked = false;
        statusMessage = "";
    }

    /** A test's own account; returns its id. */
    public static synchronized long addAccount(String username, String email, String password) {
        Account account = new Account(ACCOUNTS.size() + 1, username, email, password);
        ACCOUNTS.add(account);
        return account.id;
    }

    public static synchronized void setMember(String username, boolean member) {
        find(username).member = member;
    }

    /** The app status ("cloud control") the backend gives this app family. */
    public static synchronized void setAppStatus(boolean appEnabled, boolean appBlocked, String message) {
        enabled = appEnabled;
        blocked = appBlocked;
        statusMessage = message;
    }

    /** The code last mailed to email, or null. */
    public static synchronized String emailCode(String email) {
        return EMAIL_CODES.get(email);
    }

    /** The ticket last handed out, or null. */
    public static synchronized String lastTicket() {
        return lastTicket == null ? null : lastTicket.ticket;
    }

    /** A sign-in ticket asked for by appId, as a sibling app would. */
    public static synchronized String newTicket(String appId) {
        Ticket ticket = new Ticket(appId);
        TICKETS.put(ticket.ticket, ticket);
        return ticket.ticket;
    }

    /** "pending", "authenticated" (until polled) or "consumed". */
    public static synchronized String ticketStatus(String ticket) {
        return TICKETS.get(ticket).status;
    }

    /** Signs the ticket in as username, as the phone or a sibling app would. */
    public static synchronized void approveTicket(String ticket, String username) {
        Ticket pending = TICKETS.get(ticket);
        pending.session = newSession(find(username), pending.appId);
        pending.status = "authenticated";
    }

    /** The ticket is past its lifetime: a poll of it answers "expired" while it was not signed in. */
    public static synchronized void expireTicket(String ticket) {
        TICKETS.get(ticket).expiresAt = now() - 1;
    }

    /** Every access token handed out so far is past its lifetime. */
    public static synchronized void expireAccessTokens() {
        for (Session session : SESSIONS) {
            session.accessExpiresAt = now() - 1;
        }
    }

    /** username signed in on another device: the sessions it has now are replaced. */
    public static synchronized void signInElsewhere(String username) {
        for (Session session : SESSIONS) {
            if (session.account.username.equals(username) && session.state.equals("active")) {
                session.state = "replaced";
            }
        }
    }

    /** Sessions of username that are still live. */
    public static synchronized int liveSessions(String username) {
        int count = 0;
        for (Session session : SESSIONS) {
            if (session.account.username.equals(username) && session.state.equals("active")) {
                count++;
            }
        }
        return count;
    }

    /** The settings the backend keeps for username. */
    public static synchronized JSONObject settings(String username) {
        return find(username).settings;
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/transfer/") || exchange.getRequestURI().getPath().startsWith("/share/")) {
            TransferStandIn.handle(exchange);
            return;
        }
        int status = 200;
        JSONObject answer;
        try {
            try {
                JSONObject body = new JSONObject(new String(StubHttpsServer.body(exchange), StandardCharsets.UTF_8));
                URI uri = exchange.getRequestURI();
                if (!exchange.getRequestMethod().equals("POST")) {
                    throw new Refused(405, "method_not_allowed", "只接受 POST", false);
                } else if (uri.getPath().equals("/settings/api.php")) {
                    answer = settings(body);
                } else if (uri.getPath().equals("/items/api.php")) {
                    answer = items(body);
                } else if (uri.getPath().equals("/account/api.php") && uri.getQuery() != null && uri.getQuery().startsWith("action=")) {
                    answer = action(Integer.parseInt(uri.getQuery().substring(7)), body);
                } else {
                    throw new Refused(404, "not_found", "没有这个接口", false);
                }
            } catch (JSONException | NumberFormatException e) {
                throw new Refused(400, "bad_request", "请求格式错误", false);
            }
        } catch (Refused refused) {
            status = refused.status;
            answer = new JSONObject();
            try {
                answer.put("error", refused.tag).put("message", refused.getMessage()).put("retryable", refused.retryable);
                if (refused.tag.equals("app_blocked")) {
                    answer.put("app_status", appStatus());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        StubHttpsServer.send(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    static synchronized JSONObject action(int code, JSONObject body) throws Refused, JSONException {
        switch (code) {
            case 1:
                return appStatus();
            case 2: {
                requireApp();
                String email = body.optString("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Refused(400, "email_invalid", "邮箱地址无效", false);
                }
                EMAIL_CODES.put(email, String.valueOf(100000 + RANDOM.nextInt(900000)));
                return new JSONObject().put("masked_email", email.charAt(0) + "***" + email.substring(email.indexOf('@'))).put("retry_after", 60);
            }
            case 3: {
                requireApp();
                String username = body.optString("username").trim();
                String email = body.optString("email").trim();
                String password = body.optString("password");
                String mailed = EMAIL_CODES.get(email);
                if (mailed == null || !mailed.equals(body.optString("email_code"))) {
                    throw new Refused(400, "email_code_invalid", "邮箱验证码错误或已过期", false);
                }
                if (username.isEmpty() || findOrNull(username) != null || findOrNull(email) != null) {
                    throw new Refused(409, "account_exists", "账号或邮箱已被注册", false);
                }
                if (password.length() < 6 || !password.equals(body.optString("password_confirm"))) {
                    throw new Refused(400, "password_invalid", "密码至少 6 位且两次输入一致", false);
                }
                EMAIL_CODES.remove(email);
                return sessionJson(newSession(ACCOUNTS.get((int) addAccount(username, email, password) - 1), body.optString("app_id")));
            }
            case 4: {
                requireApp();
                Ticket ticket = new Ticket(body.optString("app_id"));
                TICKETS.put(ticket.ticket, ticket);
                lastTicket = ticket;
                return new JSONObject().put("ticket", ticket.ticket).put("url", "https://" + HOST + "/qr?ticket=" + ticket.ticket).put("code", ticket.code).put("expires_in", TICKET_SECONDS).put("poll_interval", 2);
            }
            case 5: {
                Ticket ticket = TICKETS.get(body.optString("ticket"));
                if (ticket == null) {
                    throw new Refused(404, "ticket_invalid", "登录请求不存在", false);
                }
                String state = ticket.status.equals("pending") && now() >= ticket.expiresAt ? "expired" : ticket.status;
                JSONObject answer = ticket.status.equals("authenticated") ? sessionJson(ticket.session) : new JSONObject();
                if (ticket.status.equals("authenticated")) {
                    ticket.status = "consumed";
                }
                return answer.put("status", state).put("authenticated", state.equals("authenticated")).put("expires_in", Math.max(0, ticket.expiresAt - now())).put("poll_interval", 2);
            }
            case 6: {
                Session session = bySessionAccess(body);
                return new JSONObject().put("user", user(session.account)).put("app_policy", appStatus());
            }
            case 7:
                return sessionJson(refresh(body.optString("refresh_token")));
            case 8: {
                requireApp();
                Account account = findOrNull(body.optString("username").trim());
                if (account == null || !account.password.equals(body.optString("password"))) {
                    throw new Refused(401, "invalid_credentials", "账号或密码错误", false);
                }
                return sessionJson(newSession(account, body.optString("app_id")));
            }
            case 9: {
                String refreshToken = body.optString("refresh_token");
                for (Session session : SESSIONS) {
                    if (session.refreshToken.equals(refreshToken)) {
                        session.state = "revoked";
                    }
                }
                return new JSONObject().put("signed_out", true);
            }
            case 10:
            case 11:
            case 13: {
                requireApp();
                Account account = bySessionAccess(body).account;
                JSONObject features = new JSONObject().put("cloud", account.member).put("screenshot", account.member);
                return new JSONObject().put("membership", account.member).put("features", features);
            }
            case 12: {
                requireApp();
                Session session = bySessionAccess(body);
                Ticket ticket = TICKETS.get(body.optString("ticket"));
                if (ticket == null || !ticket.status.equals("pending") || now() >= ticket.expiresAt) {
                    throw new Refused(404, "ticket_invalid", "登录请求已失效", false);
                }
                if (!ticket.appId.equals(body.optString("target_app_id"))) {
                    throw new Refused(403, "target_mismatch", "登录请求不属于该应用", false);
                }
                ticket.session = newSession(session.account, ticket.appId);
                ticket.status = "authenticated";
                return new JSONObject().put("approved", true);
            }
            default:
                throw new Refused(404, "unknown_action", "未知请求", false);
        }
    }

    /** Keeps the settings object a request sends; every request answers the settings kept. */
    static synchronized JSONObject settings(JSONObject body) throws Refused, JSONException {
        Account account = bySessionAccess(body).account;
        if (!String.valueOf(account.id).equals(body.optString("expected_owner"))) {
            throw new Refused(409, "account_changed", "账号已切换", false);
        }
        JSONObject settings = body.optJSONObject("settings");
        if (settings != null) {
            account.settings = settings;
        }
        return new JSONObject().put("settings", account.settings);
    }

    /** list, save (id 0 creates) or delete one of the account's items; the newest change comes first. */
    static synchronized JSONObject items(JSONObject body) throws Refused, JSONException {
        Account account = bySessionAccess(body).account;
        int maxLength = account.member ? 10000 : 100;
        String action = body.optString("action");
        long id = body.optLong("id");
        if (action.equals("save")) {
            String type = body.optString("type");
            String title = body.optString("title").trim();
            String content = body.optString("content");
            if (!type.equals("list") && !type.equals("note")) {
                throw new Refused(400, "bad_request", "请求格式错误", false);
            }
            if (title.isEmpty() || content.trim().isEmpty()) {
                throw new Refused(400, "item_empty", "标题和内容不能为空", false);
            }
            if (title.codePointCount(0, title.length()) + content.codePointCount(0, content.length()) > maxLength) {
                throw new Refused(403, "item_too_long", "单条最多 " + maxLength + " 字", false);
            }
            JSONObject item = null;
            int count = 0;
            for (JSONObject each : account.items) {
                if (each.getLong("id") == id) {
                    item = each;
                }
                if (each.getString("type").equals(type)) {
                    count++;
                }
            }
            if (id == 0 && !account.member && count >= 2) {
                throw new Refused(403, "quota_exceeded", "免费账号最多 2 个" + (type.equals("list") ? "清单" : "笔记") + "，开通会员可不限数量", false);
            }
            if (id != 0 && item == null) {
                throw new Refused(404, "item_not_found", "内容不存在或已删除", false);
            }
            if (item == null) {
                item = new JSONObject().put("id", nextItem++).put("type", type);
            }
            account.items.remove(item);
            item.put("title", title).put("content", content).put("updated_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new java.util.Date()));
            account.items.add(0, item);
            return new JSONObject().put("item", item);
        } else if (action.equals("delete")) {
            for (JSONObject each : account.items) {
                if (each.getLong("id") == id) {
                    account.items.remove(each);
                    return new JSONObject().put("deleted", true);
                }
            }
            throw new Refused(404, "item_not_found", "内容不存在或已删除", false);
        } else if (!action.equals("list")) {
            throw new Refused(404, "unknown_action", "未知请求", false);
        }
        return new JSONObject().put("items", new org.json.JSONArray(account.items)).put("limits", new JSONObject().put("max_length", maxLength)).put("membership", account.member);
    }

    static JSONObject appStatus() throws JSONException {
        return new JSONObject().put("enabled", enabled).put("blocked", blocked).put("message", statusMessage);
    }

    static void requireApp() throws Refused {
        if (!enabled || blocked) {
            throw new Refused(403, "app_blocked", statusMessage.isEmpty() ? "应用暂不可用" : statusMessage, false);
        }
    }

    static Session bySessionAccess(JSONObject body) throws Refused {
        String accessToken = body.optString("access_token");
        for (Session session : SESSIONS) {
            if (session.accessToken.equals(accessToken)) {
                live(session);
                if (now() >= session.accessExpiresAt) {
                    throw new Refused(401, "access_expired", "登录已过期", true);
                }
                return session;
            }
        }
        Session rotated = OLD_ACCESS.get(accessToken);
        if (rotated != null) {
            live(rotated);
            throw new Refused(401, "access_expired", "登录已过期", true);
        }
        throw new Refused(401, "token_invalid", "登录凭据无效，请重新登录", false);
    }

    static Session refresh(String refreshToken) throws Refused {
        for (Session session : SESSIONS) {
            if (session.refreshToken.equals(refreshToken)) {
                live(session);
                OLD_ACCESS.put(session.accessToken, session);
                OLD_REFRESH.put(session.refreshToken, session);
                session.accessToken = token(32);
                session.refreshToken = token(32);
                session.accessExpiresAt = now() + ACCESS_SECONDS;
                return session;
            }
        }
        Session reused = OLD_REFRESH.get(refreshToken);
        if (reused != null) {
            // A rotated-out refresh token used again: the session is taken to be stolen and ends.
            reused.state = "revoked";
            throw new Refused(401, "refresh_reused", "登录凭据已被重复使用，请重新登录", false);
        }
        throw new Refused(401, "token_invalid", "登录凭据无效，请重新登录", false);
    }

    static void live(Session session) throws Refused {
        if (session.state.equals("replaced")) {
            throw new Refused(401, "session_replaced", "账号已在另一台设备登录", false);
        }
        if (session.state.equals("revoked")) {
            throw new Refused(401, "session_revoked", "登录已失效，请重新登录", false);
        }
    }

    /** A new sign-in of account in appId replaces the sessions it had in that app. */
    static Session newSession(Account account, String appId) {
        for (Session session : SESSIONS) {
            if (session.account == account && session.appId.equals(appId) && session.state.equals("active")) {
                session.state = "replaced";
            }
        }
        Session session = new Session(account, appId);
        SESSIONS.add(session);
        return session;
    }

    static JSONObject sessionJson(Session session) throws JSONException {
        return new JSONObject().put("access_token", session.accessToken).put("refresh_token", session.refreshToken).put("session_id", session.id).put("access_expires_in", ACCESS_SECONDS).put("refresh_expires_in", REFRESH_SECONDS).put("user", user(session.account));
    }

    static JSONObject user(Account account) throws JSONException {
        return new JSONObject().put("id", account.id).put("nickname", account.username).put("email", account.email).put("status_text", account.member ? "会员" : "免费账号");
    }

    static Account find(String username) {
        Account account = findOrNull(username);
        if (account == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        return account;
    }

    /** By username or email. */
    static Account findOrNull(String name) {
        for (Account account : ACCOUNTS) {
            if (account.username.equals(name) || account.email.equals(name)) {
                return account;
            }
        }
        return null;
    }

    static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
