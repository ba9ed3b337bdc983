package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Aliyun Drive (alipan) at auth.alipan.com, passport.aliyundrive.com,
 * user.aliyundrive.com and api.alipan.com: the QR login (codes new, scanned, confirmed or expired
 * as a test sets them), refresh tokens that rotate (a used one is refused), the user and its
 * drive, device sessions whose secp256k1 signatures are checked on every file call, folder
 * listing in pages, download links serving the bytes (Referer checked, with Range), rename,
 * recycle bin and the part uploads of a copy. One user, one drive "d1", all in memory.
 */
public final class AliyunDriveStandIn {
    public static final String[] HOSTS = {"auth.alipan.com", "passport.aliyundrive.com", "user.aliyundrive.com", "api.alipan.com"};
    public static final String USER_ID = "u1";
    public static final String DRIVE_ID = "d1";
    static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

    static final class Refused extends Exception {
        final int status;
        final String code;

        Refused(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    static final class Upload {
        final String parent;
        final String name;
        final Map<Integer, byte[]> parts = new TreeMap<>();
        final int count;

        Upload(String parent, String name, int count) {
            this.parent = parent;
            this.name = name;
            this.count = count;
        }
    }

    static CloudDriveFiles files = new CloudDriveFiles("root");
    static final Map<String, String> CODES = new HashMap<>();
    static String lastCode;
    static final Set<String> REFRESH = new HashSet<>();
    static final Set<String> ACCESS = new HashSet<>();
    static final Map<String, String> DEVICES = new HashMap<>();
    static final Map<String, Upload> UPLOADS = new HashMap<>();
    // Download links handed out: their auth value -> the file's id.
    static final Map<String, String> LINKS = new HashMap<>();
    static String nickName = "阿里测试";

    private AliyunDriveStandIn() {}

    /** Registers the hosts (again, for the calling sandbox) and forgets everything. */
    public static synchronized void start() throws IOException {
        files = new CloudDriveFiles("root");
        CODES.clear();
        lastCode = null;
        REFRESH.clear();
        ACCESS.clear();
        DEVICES.clear();
        UPLOADS.clear();
        LINKS.clear();
        for (String host : HOSTS) {
            StubHttpsServer.register(host, AliyunDriveStandIn::handle);
        }
    }

    public static synchronized CloudDriveFiles files() {
        return files;
    }

    /** The QR code handed out last (its ticket), or null. */
    public static synchronized String lastCode() {
        return lastCode;
    }

    /** What the phone did with the code: "SCANED", "CONFIRMED" or "EXPIRED". */
    public static synchronized void setCodeStatus(String code, String status) {
        CODES.put(code, status);
    }

    /** A refresh token of the user, as a finished login stores it. */
    public static synchronized String issueRefreshToken() {
        String token = CloudDriveFiles.token(16);
        REFRESH.add(token);
        return token;
    }

    /** The user signed out everywhere: no token works any more. */
    public static synchronized void revokeTokens() {
        REFRESH.clear();
        ACCESS.clear();
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (AliyunDriveStandIn.class) {
                answer = route(exchange);
            }
            if (answer == null) return;
        } catch (Refused refused) {
            status = refused.status;
            answer = "{\"code\":\"" + refused.code + "\",\"message\":\"" + refused.code + "\"}";
        } catch (JSONException e) {
            status = 400;
            answer = "{\"code\":\"InvalidParameter\"}";
        }
        StubHttpsServer.send(exchange, status, "application/json; charset=utf-8", answer);
    }

    static String route(HttpExchange exchange) throws IOException, Refused, JSONException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = CloudDriveFiles.query(uri.getRawQuery());
        byte[] body = StubHttpsServer.body(exchange);
        String text = new String(body, StandardCharsets.UTF_8);
        switch (host + path) {
            case "auth.alipan.com/v2/oauth/authorize":
                exchange.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + CloudDriveFiles.token(8) + "; Path=/; Secure");
                StubHttpsServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>login</body></html>");
                return null;
            case "passport.aliyundrive.com/newlogin/qrcode/generate.do": {
                String ticket = String.valueOf(System.nanoTime());
                // A code stays "NEW" here until a test calls setCodeStatus, or until it is used
                // once CONFIRMED. Aliyun Drive's own QR codes turn "EXPIRED" by themselves after a
                // short time.
                CODES.put(ticket, "NEW");
                lastCode = ticket;
                // The code reads the code's ticket, and its check value, under the key "".
                JSONObject data = new JSONObject().put("codeContent", "https://passport.aliyundrive.com/qrcodeCheck.htm?lgToken=" + ticket)
                        .put("", ticket);
                return new JSONObject().put("content", new JSONObject().put("data", data).put("success", true)).toString();
            }
            case "passport.aliyundrive.com/newlogin/qrcode/query.do": {
                Map<String, String> form = CloudDriveFiles.query(text);
                // The code sends the ticket and its check value under one key, "".
                String ticket = form.getOrDefault("", "");
                String codeStatus = CODES.get(ticket);
                if (codeStatus == null) {
                    throw new Refused(400, "InvalidQrCode");
                }
                JSONObject data = new JSONObject().put("qrCodeStatus", codeStatus);
                if (codeStatus.equals("CONFIRMED")) {
                    String refresh = issueRefreshToken();
                    // A code signs in once.
                    CODES.put(ticket, "EXPIRED");
                    String result = new JSONObject().put("pds_login_result", new JSONObject().put("refreshToken", refresh)).toString();
                    data.put("", Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)));
                }
                return new JSONObject().put("content", new JSONObject().put("data", data)).toString();
            }
            case "auth.alipan.com/v2/account/token": {
                String refresh = new JSONObject(text).optString("refresh_token");
                if (!REFRESH.remove(refresh)) {
                    throw new Refused(400, "InvalidParameter.RefreshToken");
                }
                String access = CloudDriveFiles.token(16);
                // The stub hands back expires_in 7200 but never expires an access token: it stays
                // in ACCESS until it is used up by revokeTokens or start. Aliyun Drive's own
                // access tokens stop working once that lifetime has passed.
                ACCESS.add(access);
                return new JSONObject().put("access_token", access).put("refresh_token", issueRefreshToken())
                        .put("expires_in", 7200).put("token_type", "Bearer").toString();
            }
            case "user.aliyundrive.com/v2/user/get":
                bearer(exchange);
                return new JSONObject().put("user_id", USER_ID).put("nick_name", nickName).put("default_drive_id", DRIVE_ID)
                        .put("resource_drive_id", DRIVE_ID).put("backup_drive_id", JSONObject.NULL).toString();
            case "api.alipan.com/users/v1/users/device/create_session": {
                bearer(exchange);
                JSONObject request = new JSONObject(text);
                String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
                if (device == null || !verify(exchange, device, request.getString("pubKey"))) {
                    throw new Refused(400, "InvalidSignature");
                }
                DEVICES.put(device, request.getString("pubKey"));
                return new JSONObject().put("result", true).put("success", true).toString();
            }
            case "api.alipan.com/download": {
                CloudDriveFiles.Entry entry = files.find(LINKS.getOrDefault(query.getOrDefault("auth", ""), ""));
                String referer = exchange.getRequestHeaders().getFirst("Referer");
                if (entry == null || referer == null || !referer.startsWith("https://www.alipan.com")) {
                    throw new Refused(403, "AccessDenied");
                }
                CloudDriveFiles.serve(exchange, entry.data);
                return null;
            }
            case "api.alipan.com/upload": {
                Upload upload = UPLOADS.get(query.getOrDefault("upload_id", ""));
                if (upload == null || !exchange.getRequestMethod().equals("PUT")) {
                    throw new Refused(404, "NotFound.UploadId");
                }
                upload.parts.put(Integer.parseInt(query.get("part_number")), body);
                exchange.sendResponseHeaders(200, -1);
                return null;
            }
            default:
                if (host.equals("api.alipan.com")) {
                    return files(exchange, path, new JSONObject(text));
                }
                throw new Refused(404, "NotFound");
        }
    }

    static String files(HttpExchange exchange, String path, JSONObject request) throws Refused, JSONException {
        bearer(exchange);
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
        if (device == null || !DEVICES.containsKey(device) || !verify(exchange, device, DEVICES.get(device))) {
            throw new Refused(401, "DeviceSessionSignatureInvalid");
        }
        if (!DRIVE_ID.equals(request.optString("drive_id"))) {
            throw new Refused(404, "NotFound.Drive");
        }
        switch (path) {
            case "/v2/file/list": {
                CloudDriveFiles.Entry folder = files.find(request.getString("parent_file_id"));
                if (folder == null || !folder.folder) throw new Refused(404, "NotFound.File");
                List<CloudDriveFiles.Entry> children = files.children(folder.id);
                int from = request.optString("marker").isEmpty() ? 0 : Integer.parseInt(request.getString("marker"));
                int to = Math.min(children.size(), from + request.optInt("limit", 100));
                JSONArray items = new JSONArray();
                for (CloudDriveFiles.Entry entry : children.subList(from, to)) {
                    JSONObject item = new JSONObject().put("file_id", entry.id).put("name", entry.name)
                            .put("type", entry.folder ? "folder" : "file").put("parent_file_id", folder.id);
                    if (!entry.folder) {
                        item.put("size", entry.size()).put("content_hash_name", "sha1")
                                .put("content_hash", CloudDriveFiles.digest("SHA-1", entry.data).toUpperCase());
                    }
                    items.put(item);
                }
                return new JSONObject().put("items", items).put("next_marker", to < children.size() ? String.valueOf(to) : "").toString();
            }
            case "/v2/file/get_download_url": {
                CloudDriveFiles.Entry entry = files.find(request.getString("file_id"));
                if (entry == null || entry.folder) throw new Refused(404, "NotFound.File");
                String auth = CloudDriveFiles.token(12);
                // Download links never lapse in this stub: an auth value serves its file until
                // start clears LINKS. Aliyun Drive's own download URLs are signed with an expiry
                // time.
                LINKS.put(auth, entry.id);
                return new JSONObject().put("url", "https://api.alipan.com/download?auth=" + auth).put("size", entry.size()).toString();
            }
            case "/v3/file/update": {
                CloudDriveFiles.Entry entry = files.find(request.getString("file_id"));
                if (entry == null) throw new Refused(404, "NotFound.File");
                if (!files.rename(entry, request.getString("name"))) throw new Refused(409, "AlreadyExist.File");
                return new JSONObject().put("file_id", entry.id).put("name", entry.name).toString();
            }
            case "/v2/recyclebin/trash": {
                CloudDriveFiles.Entry entry = files.find(request.getString("file_id"));
                if (entry == null || entry.id.equals(files.rootId)) throw new Refused(404, "NotFound.File");
                files.trash(entry);
                return "{}";
            }
            case "/adrive/v2/file/createWithFolders": {
                CloudDriveFiles.Entry folder = files.find(request.getString("parent_file_id"));
                if (folder == null || !folder.folder) throw new Refused(404, "NotFound.File");
                int count = request.getJSONArray("part_info_list").length();
                String uploadId = CloudDriveFiles.token(8);
                UPLOADS.put(uploadId, new Upload(folder.id, request.getString("name"), count));
                JSONArray parts = new JSONArray();
                for (int n = 1; n <= count; n++) {
                    parts.put(new JSONObject().put("part_number", n).put("upload_url", "https://api.alipan.com/upload?upload_id=" + uploadId + "&part_number=" + n));
                }
                return new JSONObject().put("file_id", "pending-" + uploadId).put("upload_id", uploadId)
                        .put("rapid_upload", false).put("part_info_list", parts).toString();
            }
            case "/v2/file/complete": {
                Upload upload = UPLOADS.remove(request.getString("upload_id"));
                if (upload == null || upload.parts.size() != upload.count) throw new Refused(400, "PartNotComplete");
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (byte[] part : upload.parts.values()) data.write(part, 0, part.length);
                files.addFile(upload.parent, files.freeName(upload.parent, upload.name), data.toByteArray());
                return new JSONObject().put("file_id", request.getString("file_id")).toString();
            }
            default:
                throw new Refused(404, "NotFound");
        }
    }

    static void bearer(HttpExchange exchange) throws Refused {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !ACCESS.contains(authorization.substring(7))) {
            throw new Refused(401, "AccessTokenInvalid");
        }
    }

    /** X-Signature is r, s and a recovery byte over SHA-256 of "YOUR_APP_ID:device:user:0". */
    static boolean verify(HttpExchange exchange, String device, String publicKey) {
        try {
            byte[] signature = Hex.decode(exchange.getRequestHeaders().getFirst("X-Signature"));
            if (signature.length != 65) return false;
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(("YOUR_APP_ID:" + device + ":" + USER_ID + ":0").getBytes(StandardCharsets.UTF_8));
            ECDomainParameters domain = new ECDomainParameters(CURVE);
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(Hex.decode(publicKey)), domain));
            return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                    new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
        } catch (Exception e) {
            return false;
        }
    }
}
