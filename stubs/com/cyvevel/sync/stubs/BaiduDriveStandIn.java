/*
 * Answers every request to both registered hosts under one class-wide lock, with a JSON body and
 * HTTP 200. It first checks that the BDUSS cookie came from signIn and that an STOKEN is present,
 * and on pan.baidu.com that the bdstoken matches the one from gettemplatevariable. Any parse or
 * runtime failure becomes errno 2. An upload is three calls in order: precreate keeps the block
 * MD5 list under a new upload id, superfile2 stores each part by partseq, and create joins the
 * parts only when all are present and each MD5 matches.
 */
package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Baidu's drive at pan.baidu.com and pcs.baidu.com for a browser signed in by its
 * BDUSS and STOKEN cookies (the official page's part; a test plays it through signIn): the user
 * and its bdstoken, folder listing by path in pages, downloads serving the bytes (with Range),
 * rename and delete through filemanager, and the precreate / superfile2 / create upload of a
 * copy. One user, all in memory.
 */
public final class BaiduDriveStandIn {
    public static final String[] HOSTS = {"pan.baidu.com", "pcs.baidu.com"};

    static final class Upload {
        final String path;
        final List<String> blocks;
        final Map<Integer, byte[]> parts = new HashMap<>();

        Upload(String path, List<String> blocks) {
            this.path = path;
            this.blocks = blocks;
        }
    }

    static CloudDriveFiles files = new CloudDriveFiles("root");
    static final Set<String> SESSIONS = new HashSet<>();
    static final Map<String, Upload> UPLOADS = new HashMap<>();
    static String bdstoken = CloudDriveFiles.token(16);
    static String username = "百度测试";

    private BaiduDriveStandIn() {}

    /** Registers the hosts (again, for the calling sandbox) and forgets everything. */
    public static synchronized void start() throws IOException {
        files = new CloudDriveFiles("root");
        SESSIONS.clear();
        UPLOADS.clear();
        bdstoken = CloudDriveFiles.token(16);
        for (String host : HOSTS) {
            StubHttpsServer.register(host, BaiduDriveStandIn::handle);
        }
    }

    public static synchronized CloudDriveFiles files() {
        return files;
    }

    /** The cookies the official page leaves after a QR login: "BDUSS=...; STOKEN=...". */
    public static synchronized String signIn() {
        String bduss = CloudDriveFiles.token(24);
        SESSIONS.add(bduss);
        return "BDUSS=" + bduss + "; STOKEN=" + CloudDriveFiles.token(12);
    }

    /** The user signed out everywhere: no cookie works any more. */
    public static synchronized void signOut() {
        SESSIONS.clear();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            synchronized (BaiduDriveStandIn.class) {
                answer = route(exchange);
            }
        } catch (JSONException | RuntimeException e) {
            answer = "{\"errno\":2,\"errmsg\":\"param error\"}";
        }
        if (answer != null) {
            StubHttpsServer.send(exchange, 200, "application/json; charset=utf-8", answer);
        }
    }

    static String errno(int errno) {
        return "{\"errno\":" + errno + ",\"error_code\":" + errno + "}";
    }

    static String route(HttpExchange exchange) throws IOException, JSONException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        URI uri = exchange.getRequestURI();
        Map<String, String> query = CloudDriveFiles.query(uri.getRawQuery());
        byte[] body = StubHttpsServer.body(exchange);
        Map<String, String> cookies = CloudDriveFiles.cookies(exchange);
        if (!SESSIONS.contains(cookies.get("BDUSS")) || cookies.getOrDefault("STOKEN", "").isEmpty()) {
            return errno(-6);
        }
        String path = uri.getPath();
        if (host.equals("pan.baidu.com") && path.equals("/api/gettemplatevariable")) {
            return new JSONObject().put("errno", 0).put("result", new JSONObject().put("bdstoken", bdstoken)
                    .put("username", username).put("uk", 1001)).toString();
        }
        if (host.equals("pan.baidu.com") && !bdstoken.equals(query.get("bdstoken"))) {
            return errno(-6);
        }
        Map<String, String> form = CloudDriveFiles.query(new String(body, StandardCharsets.UTF_8));
        switch (host + path) {
            case "pan.baidu.com/api/list": {
                CloudDriveFiles.Entry folder = files.byPath(query.getOrDefault("dir", "/"));
                if (folder == null || !folder.folder) return errno(-9);
                List<CloudDriveFiles.Entry> children = files.children(folder.id);
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                int num = Integer.parseInt(query.getOrDefault("num", "100"));
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * num; i < Math.min(children.size(), page * num); i++) {
                    CloudDriveFiles.Entry entry = children.get(i);
                    JSONObject item = new JSONObject().put("path", files.path(entry)).put("server_filename", entry.name)
                            .put("isdir", entry.folder ? 1 : 0).put("size", entry.size()).put("fs_id", entry.id.substring(1));
                    if (!entry.folder) item.put("md5", CloudDriveFiles.digest("MD5", entry.data));
                    list.put(item);
                }
                return new JSONObject().put("errno", 0).put("list", list).toString();
            }
            case "pan.baidu.com/api/filemanager": {
                JSONArray list = new JSONArray(form.getOrDefault("filelist", "[]"));
                for (int i = 0; i < list.length(); i++) {
                    boolean rename = "rename".equals(query.get("opera"));
                    CloudDriveFiles.Entry entry = files.byPath(rename ? list.getJSONObject(i).getString("path") : list.getString(i));
                    if (entry == null || entry.id.equals(files.rootId)) return errno(-9);
                    if (rename) {
                        if (!files.rename(entry, list.getJSONObject(i).getString("newname"))) return errno(-8);
                    } else if ("delete".equals(query.get("opera"))) {
                        files.trash(entry);
                    } else {
                        return errno(2);
                    }
                }
                return new JSONObject().put("errno", 0).put("info", new JSONArray()).toString();
            }
            case "pcs.baidu.com/rest/2.0/pcs/file": {
                CloudDriveFiles.Entry entry = files.byPath(query.getOrDefault("path", ""));
                if (!"download".equals(query.get("method")) || entry == null || entry.folder) {
                    exchange.sendResponseHeaders(404, -1);
                    return null;
                }
                CloudDriveFiles.serve(exchange, entry.data);
                return null;
            }
            case "pan.baidu.com/api/precreate": {
                JSONArray blocks = new JSONArray(form.get("block_list"));
                String uploadId = CloudDriveFiles.token(8);
                String[] list = new String[blocks.length()];
                JSONArray wanted = new JSONArray();
                for (int i = 0; i < list.length; i++) {
                    list[i] = blocks.getString(i);
                    wanted.put(i);
                }
                UPLOADS.put(uploadId, new Upload(form.get("path"), Arrays.asList(list)));
                return new JSONObject().put("errno", 0).put("return_type", 1).put("uploadid", uploadId).put("block_list", wanted).toString();
            }
            case "pcs.baidu.com/rest/2.0/pcs/superfile2": {
                Upload upload = UPLOADS.get(query.getOrDefault("uploadid", ""));
                if (upload == null) return errno(31363);
                byte[] data = multipartFile(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                upload.parts.put(Integer.parseInt(query.get("partseq")), data);
                // The part's MD5, under the key "" that the code reads.
                return new JSONObject().put("", CloudDriveFiles.digest("MD5", data)).put("partseq", query.get("partseq")).toString();
            }
            case "pan.baidu.com/api/create": {
                Upload upload = UPLOADS.remove(form.getOrDefault("uploadid", ""));
                if (upload == null || upload.parts.size() != upload.blocks.size()) return errno(31363);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int i = 0; i < upload.blocks.size(); i++) {
                    byte[] part = upload.parts.get(i);
                    if (!CloudDriveFiles.digest("MD5", part).equals(upload.blocks.get(i))) return errno(31352);
                    data.write(part, 0, part.length);
                }
                String target = upload.path;
                CloudDriveFiles.Entry folder = files.byPath(target.substring(0, target.lastIndexOf('/')));
                if (folder == null) return errno(-9);
                String name = files.freeName(folder.id, target.substring(target.lastIndexOf('/') + 1));
                files.addFile(folder.id, name, data.toByteArray());
                return new JSONObject().put("errno", 0).put("path", files.path(files.child(folder.id, name))).toString();
            }
            default:
                return errno(2);
        }
    }

    /** The bytes of the one file part of a multipart/form-data body. */
    static byte[] multipartFile(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }
}
