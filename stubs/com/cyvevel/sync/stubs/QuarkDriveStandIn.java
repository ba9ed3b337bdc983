/*
 * Answers HTTPS requests for three registered hosts from static state that start() resets. handle
 * runs route under the class lock, so test setters and requests never interleave. It turns a
 * Refused into a JSON error carrying its HTTP status and code, and a JSONException into a 400. A
 * null answer means the response was already sent, as on /download. route switches on host plus
 * path. A QR token goes NEW, then a state the test sets; once CONFIRMED it yields one ticket and
 * becomes EXPIRED. account/info takes that ticket once, adding a __puus value to COOKIES. Other
 * drive-pc paths require such a cookie before drive() lists, links, renames or trashes entries.
 */
package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Quark drive at uop.quark.cn, pan.quark.cn and drive-pc.quark.cn: the QR
 * login (a token whose code is new, scanned, confirmed or expired as a test sets it, then a
 * service ticket that pan.quark.cn/account/info trades once for the __pus and __puus cookies),
 * the account's nickname, and with those cookies folder listing in pages, download links serving
 * the bytes (with Range), rename and the recycle bin. One user, all in memory.
 */
public final class QuarkDriveStandIn {
    public static final String[] HOSTS = {"uop.quark.cn", "pan.quark.cn", "drive-pc.quark.cn"};

    static final class Refused extends Exception {
        final int status;
        final int code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static CloudDriveFiles files = new CloudDriveFiles("0");
    static final Map<String, String> CODES = new HashMap<>();
    static final Map<String, String> TICKETS = new HashMap<>();
    static final Set<String> COOKIES = new HashSet<>();
    static final Map<String, String> LINKS = new HashMap<>();
    static String lastCode;
    static String nickname = "夸克测试";

    private QuarkDriveStandIn() {}

    /** Registers the hosts (again, for the calling sandbox) and forgets everything. */
    public static synchronized void start() throws IOException {
        files = new CloudDriveFiles("0");
        CODES.clear();
        TICKETS.clear();
        COOKIES.clear();
        LINKS.clear();
        lastCode = null;
        for (String host : HOSTS) {
            StubHttpsServer.register(host, QuarkDriveStandIn::handle);
        }
    }

    public static synchronized CloudDriveFiles files() {
        return files;
    }

    /** The QR token handed out last, or null. */
    public static synchronized String lastCode() {
        return lastCode;
    }

    /** What the phone did with the code: "SCANNED", "CONFIRMED" or "EXPIRED". */
    public static synchronized void setCodeStatus(String code, String status) {
        CODES.put(code, status);
    }

    /** The Cookie header of a signed-in browser, as a finished login stores it. */
    public static synchronized String signIn() {
        String puus = CloudDriveFiles.token(16);
        COOKIES.add(puus);
        return "__pus=" + CloudDriveFiles.token(8) + "; __puus=" + puus;
    }

    /** The user signed out everywhere: no cookie works any more. */
    public static synchronized void signOut() {
        COOKIES.clear();
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (QuarkDriveStandIn.class) {
                answer = route(exchange);
            }
            if (answer == null) return;
        } catch (Refused refused) {
            status = refused.status;
            answer = "{\"status\":" + refused.status + ",\"code\":" + refused.code + ",\"message\":\"" + refused.getMessage() + "\"}";
        } catch (JSONException e) {
            status = 400;
            answer = "{\"status\":400,\"code\":40000,\"message\":\"bad request\"}";
        }
        StubHttpsServer.send(exchange, status, "application/json; charset=utf-8", answer);
    }

    static String route(HttpExchange exchange) throws IOException, Refused, JSONException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        URI uri = exchange.getRequestURI();
        Map<String, String> query = CloudDriveFiles.query(uri.getRawQuery());
        String text = new String(StubHttpsServer.body(exchange), StandardCharsets.UTF_8);
        switch (host + uri.getPath()) {
            case "uop.quark.cn/cas/ajax/getTokenForQrcodeLogin": {
                String token = CloudDriveFiles.token(12);
                CODES.put(token, "NEW");
                lastCode = token;
                return new JSONObject().put("status", 2000000).put("message", "ok")
                        .put("data", new JSONObject().put("members", new JSONObject().put("token", token))).toString();
            }
            case "uop.quark.cn/cas/ajax/getServiceTicketByQrcodeToken": {
                String code = CODES.get(query.getOrDefault("token", ""));
                if (code == null) {
                    return new JSONObject().put("status", 50004004).put("message", "token invalid").toString();
                }
                if (code.equals("EXPIRED")) {
                    return new JSONObject().put("status", 50004002).put("message", "token expired").toString();
                }
                if (!code.equals("CONFIRMED")) {
                    return new JSONObject().put("status", 50004001).put("message", "waiting").toString();
                }
                String ticket = CloudDriveFiles.token(12);
                TICKETS.put(ticket, query.get("token"));
                CODES.put(query.get("token"), "EXPIRED");
                return new JSONObject().put("status", 2000000).put("message", "ok")
                        .put("data", new JSONObject().put("members", new JSONObject().put("service_ticket", ticket))).toString();
            }
            case "pan.quark.cn/account/info": {
                // The code sends the service ticket under the key "", which its next entry ("scan") overwrites.
                String ticket = query.get("");
                if (ticket != null) {
                    if (TICKETS.remove(ticket) == null) {
                        return new JSONObject().put("success", false).put("code", "TicketInvalid").toString();
                    }
                    String puus = CloudDriveFiles.token(16);
                    COOKIES.add(puus);
                    exchange.getResponseHeaders().add("Set-Cookie", "__pus=" + CloudDriveFiles.token(8) + "; Domain=.quark.cn; Path=/; Secure");
                    exchange.getResponseHeaders().add("Set-Cookie", "__puus=" + puus + "; Domain=.quark.cn; Path=/; Secure");
                } else if (!COOKIES.contains(CloudDriveFiles.cookies(exchange).get("__puus"))) {
                    return new JSONObject().put("success", false).put("code", "NotLogin").toString();
                }
                return new JSONObject().put("success", true).put("code", "OK")
                        .put("data", new JSONObject().put("nickname", nickname)).toString();
            }
            default:
                if (!host.equals("drive-pc.quark.cn")) {
                    throw new Refused(404, 40400, "not found");
                }
                if (!COOKIES.contains(CloudDriveFiles.cookies(exchange).get("__puus"))) {
                    throw new Refused(401, 31001, "require login [guest]");
                }
                return drive(exchange, uri.getPath(), query, text);
        }
    }

    static String drive(HttpExchange exchange, String path, Map<String, String> query, String text) throws IOException, Refused, JSONException {
        switch (path) {
            case "/1/clouddrive/file/sort": {
                CloudDriveFiles.Entry folder = files.find(query.getOrDefault("pdir_fid", ""));
                if (folder == null || !folder.folder) throw new Refused(404, 41005, "file not found");
                List<CloudDriveFiles.Entry> children = files.children(folder.id);
                int page = Integer.parseInt(query.getOrDefault("_page", "1"));
                int size = Integer.parseInt(query.getOrDefault("_size", "50"));
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(children.size(), page * size); i++) {
                    CloudDriveFiles.Entry entry = children.get(i);
                    list.put(new JSONObject().put("fid", entry.id).put("file_name", entry.name).put("pdir_fid", folder.id)
                            .put("dir", entry.folder).put("file", !entry.folder).put("size", entry.size()));
                }
                return ok(new JSONObject().put("list", list))
                        .put("metadata", new JSONObject().put("_total", children.size()).put("_page", page).put("_size", size)).toString();
            }
            case "/1/clouddrive/file/download": {
                JSONArray data = new JSONArray();
                JSONArray fids = new JSONObject(text).getJSONArray("fids");
                for (int i = 0; i < fids.length(); i++) {
                    CloudDriveFiles.Entry entry = files.find(fids.getString(i));
                    if (entry == null || entry.folder) throw new Refused(404, 41005, "file not found");
                    String link = CloudDriveFiles.token(12);
                    LINKS.put(link, entry.id);
                    data.put(new JSONObject().put("fid", entry.id).put("file_name", entry.name).put("size", entry.size())
                            .put("download_url", "https://drive-pc.quark.cn/download?link=" + link));
                }
                return ok(data).toString();
            }
            case "/download": {
                CloudDriveFiles.Entry entry = files.find(LINKS.getOrDefault(query.getOrDefault("link", ""), ""));
                if (entry == null) throw new Refused(403, 40300, "link invalid");
                CloudDriveFiles.serve(exchange, entry.data);
                return null;
            }
            case "/1/clouddrive/file/rename": {
                JSONObject request = new JSONObject(text);
                CloudDriveFiles.Entry entry = files.find(request.getString("fid"));
                if (entry == null) throw new Refused(404, 41005, "file not found");
                if (!files.rename(entry, request.getString("file_name"))) {
                    return new JSONObject().put("status", 400).put("code", 23008).put("message", "file name exists").toString();
                }
                return ok(new JSONObject()).toString();
            }
            case "/1/clouddrive/file/delete": {
                JSONArray list = new JSONObject(text).getJSONArray("filelist");
                for (int i = 0; i < list.length(); i++) {
                    CloudDriveFiles.Entry entry = files.find(list.getString(i));
                    if (entry == null || entry.id.equals(files.rootId)) throw new Refused(404, 41005, "file not found");
                    files.trash(entry);
                }
                return ok(new JSONObject().put("task_id", CloudDriveFiles.token(8))).toString();
            }
            default:
                throw new Refused(404, 40400, "not found");
        }
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 200).put("code", 0).put("message", "ok").put("data", data);
    }
}
