/*
 * Keeps transfers and shares in static maps guarded by the class lock, so the test-side static
 * methods and the HTTP handler see the same state; a transfer moves through its status strings via
 * change, which pushes each new status onto the queue of every open push stream, and state turns a
 * pending or scanned transfer into expired only when it is read after its deadline. The handler
 * turns each Refused into a JSON body carrying its status, tag, message and retryable flag.
 */
package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the transfer and share services of the app's backend (api.syncapp.example, reached
 * through AccountStandIn's handler), in memory:
 * - phone to watch: POST /transfer/api.php {action: create | status | received | failed}; a pairing
 *   code lives 10 minutes until the phone scans it; GET /transfer/d/TOKEN gives the ready file's
 *   bytes, /transfer/s/TOKEN streams one line per state change (blank keep-alive lines between),
 *   /transfer/job.php?token=&job= the APK of an app the phone sent from the store.
 * - watch to phone: POST /share/api.php {action: create} for a signed-in member, PUT /share/u/CODE
 *   takes the bytes, GET /share/f/CODE serves them to the phone for 24 hours.
 * Tests play the phone through the static methods.
 */
public final class TransferStandIn {
    static final long PAIRING_SECONDS = 600;
    static final long SHARE_SECONDS = 86400;

    static final class Transfer {
        final String token = AccountStandIn.token(16);
        long expiresAt = AccountStandIn.now() + PAIRING_SECONDS;
        // pending, scanned, uploading, ready, downloading, completed, failed, cancelled or expired
        String status = "pending";
        final List<String> names = new ArrayList<>();
        final List<byte[]> files = new ArrayList<>();
        int itemCount;
        int completed;
        String uploadName = "";
        long uploadSize;
        long uploadReceived;
        Long jobId;
        byte[] jobBytes;
        final List<BlockingQueue<String>> streams = new ArrayList<>();
    }

    static final class Share {
        final String code = AccountStandIn.token(20);
        final String name;
        final long size;
        final long expiresAt = AccountStandIn.now() + SHARE_SECONDS;
        byte[] bytes;

        Share(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    static final Map<String, Transfer> TRANSFERS = new HashMap<>();
    static final Map<String, Share> SHARES = new HashMap<>();
    static long nextJob = 1;

    private TransferStandIn() {}

    /** Forgets all transfers and shares; open push streams end. */
    public static synchronized void reset() {
        for (Transfer transfer : TRANSFERS.values()) {
            transfer.status = "cancelled";
            notifyStreams(transfer);
        }
        TRANSFERS.clear();
        SHARES.clear();
    }

    /** The phone opened the QR's page. */
    public static synchronized void scan(String token) {
        Transfer transfer = TRANSFERS.get(token);
        if (state(transfer).equals("pending")) {
            change(transfer, "scanned");
        }
    }

    /** The phone is sending a file of itemCount (received of size bytes so far). */
    public static synchronized void uploading(String token, String name, long size, long received, int itemCount) {
        Transfer transfer = TRANSFERS.get(token);
        transfer.uploadName = name;
        transfer.uploadSize = size;
        transfer.uploadReceived = received;
        transfer.itemCount = Math.max(itemCount, transfer.files.size());
        if (transfer.files.size() == transfer.completed && !transfer.status.equals("downloading")) {
            change(transfer, "uploading");
        } else {
            notifyStreams(transfer);
        }
    }

    /** A file has reached the service; the watch may fetch it once it is done with the ones before. */
    public static synchronized void upload(String token, String name, byte[] bytes) {
        Transfer transfer = TRANSFERS.get(token);
        transfer.names.add(name);
        transfer.files.add(bytes);
        transfer.itemCount = Math.max(transfer.itemCount, transfer.files.size());
        if (!transfer.status.equals("downloading") && !transfer.status.equals("ready")) {
            change(transfer, "ready");
        }
    }

    /** The phone chose an app from the store for the watch. */
    public static synchronized long sendApp(String token, byte[] apk) {
        Transfer transfer = TRANSFERS.get(token);
        transfer.jobId = nextJob++;
        transfer.jobBytes = apk;
        notifyStreams(transfer);
        return transfer.jobId;
    }

    public static synchronized void cancel(String token) {
        change(TRANSFERS.get(token), "cancelled");
    }

    /** The pairing code's 10 minutes are over. */
    public static synchronized void expire(String token) {
        TRANSFERS.get(token).expiresAt = AccountStandIn.now() - 1;
        notifyStreams(TRANSFERS.get(token));
    }

    public static synchronized String status(String token) {
        return state(TRANSFERS.get(token));
    }

    /** Open push streams of the transfer. */
    public static synchronized int streams(String token) {
        return TRANSFERS.get(token).streams.size();
    }

    static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        try {
            try {
                if (path.equals("/transfer/api.php") || path.equals("/share/api.php")) {
                    if (!exchange.getRequestMethod().equals("POST")) {
                        throw new AccountStandIn.Refused(405, "method_not_allowed", "只接受 POST", false);
                    }
                    JSONObject body = new JSONObject(new String(StubHttpsServer.body(exchange), StandardCharsets.UTF_8));
                    JSONObject answer = path.startsWith("/share/") ? share(body) : transfer(body);
                    StubHttpsServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
                } else if (path.startsWith("/transfer/d/")) {
                    StubHttpsServer.send(exchange, 200, "application/octet-stream", download(path.substring(12)));
                } else if (path.startsWith("/transfer/s/")) {
                    stream(exchange, path.substring(12));
                } else if (path.equals("/transfer/job.php")) {
                    Map<String, String> query = query(uri.getRawQuery());
                    StubHttpsServer.send(exchange, 200, "application/vnd.android.package-archive", job(query.get("token"), query.get("job")));
                } else if (path.startsWith("/share/u/")) {
                    StubHttpsServer.send(exchange, 200, "application/json; charset=utf-8", upload(path.substring(9), StubHttpsServer.body(exchange)).toString());
                } else if (path.startsWith("/share/f/")) {
                    Share share = shared(path.substring(9));
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(share.name, "UTF-8"));
                    StubHttpsServer.send(exchange, 200, "application/octet-stream", share.bytes);
                } else {
                    throw new AccountStandIn.Refused(404, "not_found", "没有这个接口", false);
                }
            } catch (JSONException e) {
                throw new AccountStandIn.Refused(400, "bad_request", "请求格式错误", false);
            }
        } catch (AccountStandIn.Refused refused) {
            try {
                StubHttpsServer.send(exchange, refused.status, "application/json; charset=utf-8",
                        new JSONObject().put("error", refused.tag).put("message", refused.getMessage()).put("retryable", refused.retryable).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static synchronized JSONObject transfer(JSONObject body) throws AccountStandIn.Refused, JSONException {
        String action = body.optString("action");
        if (action.equals("create")) {
            Transfer transfer = new Transfer();
            TRANSFERS.put(transfer.token, transfer);
            return new JSONObject().put("token", transfer.token).put("url", "https://" + AccountStandIn.HOST + "/transfer/p/" + transfer.token).put("expires_in", PAIRING_SECONDS);
        }
        Transfer transfer = TRANSFERS.get(body.optString("token"));
        if (transfer == null) {
            throw new AccountStandIn.Refused(404, "transfer_not_found", "传输不存在或已结束", false);
        }
        switch (action) {
            case "status": {
                String status = state(transfer);
                boolean waiting = status.equals("uploading") || status.equals("pending") || status.equals("scanned");
                JSONObject answer = new JSONObject().put("status", status).put("items", transfer.itemCount).put("completed", transfer.completed);
                if (waiting) {
                    answer.put("name", transfer.uploadName).put("size", transfer.uploadSize).put("received", transfer.uploadReceived);
                } else if (transfer.completed < transfer.files.size()) {
                    byte[] file = transfer.files.get(transfer.completed);
                    answer.put("name", transfer.names.get(transfer.completed)).put("size", file.length).put("received", file.length)
                            .put("download_url", "https://" + AccountStandIn.HOST + "/transfer/d/" + transfer.token);
                }
                if (transfer.jobId != null) {
                    answer.put("job_id", transfer.jobId.longValue());
                }
                if (body.optBoolean("socket")) {
                    answer.put("socket_url", "https://" + AccountStandIn.HOST + "/transfer/s/" + transfer.token);
                }
                return answer;
            }
            case "received":
                if (!transfer.status.equals("downloading")) {
                    throw new AccountStandIn.Refused(409, "not_downloading", "没有正在接收的文件", false);
                }
                transfer.completed++;
                change(transfer, transfer.completed < transfer.files.size() ? "ready"
                        : transfer.completed < transfer.itemCount ? "uploading" : "completed");
                return new JSONObject().put("completed", transfer.completed);
            case "failed":
                change(transfer, "failed");
                return new JSONObject().put("status", "failed");
            default:
                throw new AccountStandIn.Refused(404, "unknown_action", "未知请求", false);
        }
    }

    static synchronized byte[] download(String token) throws AccountStandIn.Refused {
        Transfer transfer = TRANSFERS.get(token);
        if (transfer == null || !(transfer.status.equals("ready") || transfer.status.equals("downloading"))) {
            throw new AccountStandIn.Refused(409, "nothing_ready", "没有可下载的文件", false);
        }
        change(transfer, "downloading");
        return transfer.files.get(transfer.completed);
    }

    static synchronized byte[] job(String token, String job) throws AccountStandIn.Refused {
        Transfer transfer = TRANSFERS.get(token);
        if (transfer == null || transfer.jobId == null || !String.valueOf(transfer.jobId).equals(job)) {
            throw new AccountStandIn.Refused(404, "job_not_found", "安装任务已失效", false);
        }
        byte[] apk = transfer.jobBytes;
        transfer.jobId = null;
        transfer.jobBytes = null;
        return apk;
    }

    /** One line per state change until the transfer ends or the watch goes; a blank line every 15 s. */
    static void stream(HttpExchange exchange, String token) throws IOException, AccountStandIn.Refused {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        synchronized (TransferStandIn.class) {
            Transfer transfer = TRANSFERS.get(token);
            if (transfer == null) {
                throw new AccountStandIn.Refused(404, "transfer_not_found", "传输不存在或已结束", false);
            }
            transfer.streams.add(queue);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                String event = queue.poll(15, TimeUnit.SECONDS);
                out.write(((event == null ? "" : event) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (event != null && (event.equals("failed") || event.equals("cancelled") || event.equals("expired"))) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (TransferStandIn.class) {
                Transfer transfer = TRANSFERS.get(token);
                if (transfer != null) {
                    transfer.streams.remove(queue);
                }
            }
            out.close();
        }
    }

    static synchronized JSONObject share(JSONObject body) throws AccountStandIn.Refused, JSONException {
        if (!body.optString("action").equals("create")) {
            throw new AccountStandIn.Refused(404, "unknown_action", "未知请求", false);
        }
        AccountStandIn.Account account = AccountStandIn.bySessionAccess(body).account;
        if (!account.member) {
            throw new AccountStandIn.Refused(403, "membership_required", "分享到手机需要 Sync PRO 会员", false);
        }
        String name = body.optString("name").trim();
        if (name.isEmpty() || body.optLong("size", -1) < 0) {
            throw new AccountStandIn.Refused(400, "bad_request", "请求格式错误", false);
        }
        Share share = new Share(name, body.optLong("size"));
        SHARES.put(share.code, share);
        return new JSONObject().put("code", share.code).put("url", "https://" + AccountStandIn.HOST + "/share/f/" + share.code)
                .put("upload_url", "https://" + AccountStandIn.HOST + "/share/u/" + share.code).put("expires_in", SHARE_SECONDS);
    }

    static synchronized JSONObject upload(String code, byte[] bytes) throws AccountStandIn.Refused, JSONException {
        Share share = SHARES.get(code);
        if (share == null || share.bytes != null) {
            throw new AccountStandIn.Refused(404, "share_not_found", "分享不存在", false);
        }
        if (bytes.length != share.size) {
            throw new AccountStandIn.Refused(400, "upload_incomplete", "上传不完整", false);
        }
        share.bytes = bytes;
        return new JSONObject().put("uploaded", true);
    }

    static synchronized Share shared(String code) throws AccountStandIn.Refused {
        Share share = SHARES.get(code);
        if (share == null || share.bytes == null) {
            throw new AccountStandIn.Refused(404, "share_not_found", "分享不存在", false);
        }
        if (AccountStandIn.now() >= share.expiresAt) {
            throw new AccountStandIn.Refused(410, "share_expired", "分享已过期", false);
        }
        return share;
    }

    /** Pending and scanned pairing codes run out; later states keep the session open. */
    static String state(Transfer transfer) {
        if ((transfer.status.equals("pending") || transfer.status.equals("scanned")) && AccountStandIn.now() >= transfer.expiresAt) {
            change(transfer, "expired");
        }
        return transfer.status;
    }

    static void change(Transfer transfer, String status) {
        transfer.status = status;
        notifyStreams(transfer);
    }

    static void notifyStreams(Transfer transfer) {
        for (BlockingQueue<String> queue : transfer.streams) {
            queue.offer(transfer.status);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }
}
