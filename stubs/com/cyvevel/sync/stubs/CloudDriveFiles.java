/*
 * Keeps one drive as a map of entries keyed by id in insertion order, where each entry points to
 * its parent id. The root, made by the constructor, has no parent and an empty name. Paths resolve
 * by walking each folder's children. Trashed entries stay in the map but drop out of find,
 * children, child and byPath, and new ids count up as f1, f2 and so on.
 */
package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The storage behind the three cloud-drive stand-ins (Aliyun Drive, Quark, Baidu): a small
 * in-memory drive of folders and files with real bytes, listed by name, renamed, moved to the
 * recycle bin and filled by uploads; and the byte serving of their download links (with Range).
 */
public final class CloudDriveFiles {
    static final SecureRandom RANDOM = new SecureRandom();

    public static final class Entry {
        public final String id;
        public String parent;
        public String name;
        public final boolean folder;
        public byte[] data;
        public boolean trashed;

        Entry(String id, String parent, String name, boolean folder, byte[] data) {
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.folder = folder;
            this.data = data;
        }

        public long size() {
            return data == null ? 0 : data.length;
        }
    }

    public final String rootId;
    final Map<String, Entry> entries = new LinkedHashMap<>();
    int next = 1;

    public CloudDriveFiles(String rootId) {
        this.rootId = rootId;
        entries.put(rootId, new Entry(rootId, null, "", true, null));
    }

    public synchronized Entry addFolder(String parentId, String name) {
        return add(parentId, name, true, null);
    }

    public synchronized Entry addFile(String parentId, String name, byte[] data) {
        return add(parentId, name, false, data);
    }

    synchronized Entry add(String parentId, String name, boolean folder, byte[] data) {
        Entry parent = entries.get(parentId);
        if (parent == null || !parent.folder || parent.trashed) {
            throw new IllegalArgumentException("no folder " + parentId);
        }
        Entry entry = new Entry("f" + next++, parentId, name, folder, data);
        entries.put(entry.id, entry);
        return entry;
    }

    /** A live entry, or null. */
    public synchronized Entry find(String id) {
        Entry entry = entries.get(id);
        return entry == null || entry.trashed ? null : entry;
    }

    /** The folder's live entries, folders first, each by name, as the drives list them. */
    public synchronized List<Entry> children(String parentId) {
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (!entry.trashed && parentId.equals(entry.parent)) {
                list.add(entry);
            }
        }
        list.sort(Comparator.comparing((Entry e) -> !e.folder).thenComparing(e -> e.name));
        return list;
    }

    public synchronized Entry child(String parentId, String name) {
        for (Entry entry : children(parentId)) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /** False when the folder already holds another entry of that name. */
    public synchronized boolean rename(Entry entry, String name) {
        Entry other = child(entry.parent, name);
        if (other != null && other != entry) {
            return false;
        }
        entry.name = name;
        return true;
    }

    public synchronized void trash(Entry entry) {
        entry.trashed = true;
    }

    /** A folder's path from the root, "/" for the root (Baidu names entries by path). */
    public synchronized String path(Entry entry) {
        if (entry.id.equals(rootId)) {
            return "/";
        }
        String parent = path(entries.get(entry.parent));
        return (parent.equals("/") ? "" : parent) + "/" + entry.name;
    }

    public synchronized Entry byPath(String path) {
        Entry entry = entries.get(rootId);
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            entry = child(entry.id, name);
            if (entry == null) return null;
        }
        return entry;
    }

    /** name, or "name(1)", "name(2)"... when the folder has it already. */
    public synchronized String freeName(String parentId, String name) {
        String candidate = name;
        for (int n = 1; child(parentId, candidate) != null; n++) {
            int dot = name.lastIndexOf('.');
            candidate = dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot) : name + "(" + n + ")";
        }
        return candidate;
    }

    public static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    public static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query's parameters, decoded. */
    public static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The cookies of the request's Cookie header. */
    public static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return map;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return map;
    }

    /** Sends a file's bytes, from the offset of a "Range: bytes=N-" header with 206 if there is one. */
    public static void serve(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        // Only the open-ended form bytes=N- is parsed. Any other Range value is still answered
        // with 206 and the whole file, with no Content-Range, whereas an HTTP server that does not
        // apply a Range answers 200. For example, 10 bytes with bytes=4- gives 206, Content-Range
        // bytes 4-9/10 and six bytes.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        int length = data.length - from;
        exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, length);
            }
        }
    }
}
