/*
 * Works a Baidu netdisk account through its web API, using the cookie string kept in the settings
 * JSON. The constructor normalises that cookie. refreshSession fetches a bdstoken once and caches
 * it, and the listing, rename, delete, upload and name lookup methods all call it first. They then
 * go through request, which adds the shared query parameters and cookie handling and turns a
 * non-zero errno into an exception. fetch only builds a download URL with headers and sends
 * nothing. uploadFile hashes the whole file in one pass, asks precreate which blocks it needs,
 * streams each of those blocks as multipart and finishes with create. Checked exceptions escape
 * unchecked through rethrowUnchecked.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BaiduDrive extends CookieSession {
    /**
     * Empty means no token is cached yet. refreshSession fills it, and request sends it as a query
     * parameter on every call. It is reset to empty whenever the fetched value is blank or the
     * text null.
     */
    public String bdstoken;
    public final CloudProvider type;

    public BaiduDrive(JSONObject json, CloudHttpClient client, DriveContext callback) {
        super(json, client, callback);
        this.type = CloudProvider.BAIDU;
        client.getClass();
        Iterable parts;
        Iterator iterator;
        boolean hasNext;
        List fields;
        Pair entry;
        List entries;
        Object fallback;
        Map map;
        LinkedHashMap cookies;

        try {
            String cookie = json.getString("cookie");
            cookie.getClass();
            // The cookie string is split into parts, and each part is trimmed and split into at
            // most two fields. A part that does not give exactly two fields, such as a bare flag,
            // is dropped instead of failing the parse.
            parts = StringHelpers.split(cookie, new char[]{}, 0);
            entries = new ArrayList();
            iterator = parts.iterator();
            while (true) {
                hasNext = iterator.hasNext();
                entry = null;
                if (!hasNext) {
                    break;
                }
                fields = StringHelpers.split(StringHelpers.trim((String) iterator.next()).toString(), new char[]{}, 2);
                if (fields.size() != 2) {
                    fields = null;
                }
                if (fields != null) {
                    entry = new Pair(fields.get(0), fields.get(1));
                }
                if (entry != null) {
                    entries.add(entry);
                }
            }

            // Copying into a LinkedHashMap keeps the parsed order, so the rebuilt cookie lists
            // names as they arrived. A fallback for an existing key keeps that key's position,
            // while a new key is appended: with only "BDUSS_BFESS=abc" present, "BDUSS=abc" is
            // added at the end.
            map = MapUtils.toMap(entries);
            cookies = new LinkedHashMap(map);

            // Fall back to the *_BFESS cookie when the plain one is missing or blank
            for (String name : (List<String>) ListUtils.listOf(new String[]{"BDUSS", "STOKEN"})) {
                String value = (String) cookies.get(name);
                if (value == null || StringHelpers.isBlank(value)) {
                    fallback = cookies.get(name + "_BFESS");
                    // A missing or blank _BFESS value leaves the name as it was, so the rebuilt
                    // cookie still holds an empty BDUSS or STOKEN if it had one.
                    if (fallback != null) {
                        if (StringHelpers.isBlank((String) fallback)) {
                            fallback = null;
                        }
                        if (fallback != null) {
                            cookies.put(name, (String) fallback);
                        }
                    }
                }
            }

            // The normalised cookie is written back into the same json object that was passed in,
            // replacing the raw string.
            json.put(
                    "cookie",
                    CollectionUtils.join(cookies.entrySet(), "; ", new Callback(2), 30)
            );
            // Starting empty makes the first call to refreshSession fetch a token.
            bdstoken = "";
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final CloudProvider getProvider() {
        return this.type;
    }

    @Override
    public final String getName() {
        try {
            // refreshSession stores the username under label when it gets a token. The root
            // listing sends a real request, so an unusable session fails in checkError before
            // label is read. If label was never stored, getString throws and the error surfaces
            // unchecked.
            refreshSession();
            listFolder(this.type.rootId, "");
            String label = this.settings.getString("label");
            label.getClass();
            return label;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final FilePage listFolder(String path, String page) {
        try {
            path.getClass();
            page.getClass();
            refreshSession();

            // page is the nextPage value returned by the previous call. When parseIntOrNull gives
            // null, as it does for the empty first token, listing starts at page 1.
            Integer parsedPage = IntParsing.parseIntOrNull(page);
            int pageNum = (parsedPage != null) ? parsedPage : 1;

            Map query = MapUtils.mapOf(
                    new Pair("dir", path),
                    new Pair("order", "name"),
                    new Pair("desc", "0"),
                    new Pair("num", "100"),
                    new Pair("page", String.valueOf(pageNum))
            );

            // Flag 4 drops the form, so this is a GET carrying the listing query.
            JSONObject response = callApi(this, "list", query, null, 4);
            JSONArray listArray = response.optJSONArray("list");

            Iterable items;
            if (listArray != null) {
                IntSpan range = new IntSpan(0, listArray.length() - 1, 1);
                int sizeHint = CollectionUtils.collectionSizeOrDefault(range);
                ArrayList list = new ArrayList(sizeHint);

                Iterator iterator = range.iterator();
                while (true) {
                    IntSpanIterator intIterator = (IntSpanIterator) iterator;
                    if (!intIterator.hasMore) {
                        break;
                    }
                    int index = intIterator.nextInt();
                    JSONObject item = listArray.getJSONObject(index);
                    list.add(item);
                }
                items = list;
            } else {
                items = EmptyList.EMPTY;
            }

            int size = CollectionUtils.collectionSizeOrDefault(items);
            ArrayList nodes = new ArrayList(size);
            Iterator iterator2 = items.iterator();

            while (iterator2.hasNext()) {
                JSONObject obj = (JSONObject) iterator2.next();
                // The server path is used both as the node id and as its path, so rename, delete
                // and fetch all address files by path.
                String id = obj.getString("path");
                id.getClass();
                String name = obj.getString("server_filename");
                name.getClass();
                // optInt gives 0 when isdir is absent, so an entry only counts as a folder when
                // isdir is exactly 1.
                boolean isDir = obj.optInt("isdir") == 1;
                long sizeBytes = obj.optLong("size");
                String pathId = obj.getString("path");
                pathId.getClass();

                CloudNode node = new CloudNode(
                        id,
                        name,
                        isDir,
                        sizeBytes,
                        pathId,
                        null,
                        32
                );
                nodes.add(node);
            }

            String nextPage = "";
            // A full page of 100 entries may have more behind it, so the next page number becomes
            // the token: page 3 with 100 nodes gives "4". Fewer nodes give an empty token, which
            // ends paging. A folder of exactly 100 entries still yields a token.
            if (nodes.size() == 100) {
                StringBuilder sb = new StringBuilder(String.valueOf(pageNum + 1));
                nextPage = sb.toString();
            }

            return new FilePage(nextPage, nodes);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final DownloadLink fetch(CloudNode node) throws JSONException {
        // No request is made and the session is not refreshed: the node's path goes into a query
        // URL, and the result carries the headers the caller must send.
        Map params = MapUtils.mapOf(
                new Pair("method", "download"),
                new Pair("app_id", ""),
                new Pair("path", node.path)
        );

        String base = "https://pcs.baidu.com/rest/2.0/pcs/file";
        // The base URL has no '?', so sep is "?". The check keeps the join correct if the base
        // ever carries its own query.
        String sep = StringHelpers.contains(base, '?') ? "&" : "?";
        String joined = CollectionUtils.join(params.entrySet(), "&", new Callback(7), 30);
        String finalUrl = base + sep + joined;

        Map headers = buildHeaders();
        Map singleton = Collections.singletonMap("User-Agent", "netdisk;11.12.3;Android Watch");
        singleton.getClass();
        LinkedHashMap merged = MapUtils.merge(headers, singleton);

        return new DownloadLink(finalUrl, merged);
    }

    @Override
    public final void moveToRecycleBin(CloudNode node) {
        refreshSession();
        // This is sent as a POST because a body is given. filelist is a JSON array holding the
        // single path.
        Map params = MapUtils.mapOf(
                new Pair("opera", "delete"),
                new Pair("async", "0")
        );
        Map body = Collections.singletonMap(
                "filelist",
                new JSONArray().put(node.path).toString()
        );
        body.getClass();
        request("filemanager", params, body);
    }

    @Override
    public final void rename(CloudNode node, String value) {
        try {
            value.getClass();
            refreshSession();
            Map params = MapUtils.mapOf(
                    new Pair("opera", "rename"),
                    new Pair("async", "0")
            );
            // filelist holds one object pairing the current path with the new name, and the
            // request goes to the same filemanager endpoint as delete.
            Map body = Collections.singletonMap(
                    "filelist",
                    new JSONArray().put(new JSONObject().put("path", node.path).put("newname", value)).toString()
            );
            body.getClass();
            request("filemanager", params, body);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public final JSONObject request(String endpoint, Map params, Map body) {
        try {
            // The endpoint name is appended to the API base. clienttype, web and the cached
            // bdstoken are merged first and the caller's params after them.
            String baseUrl = "https://pan.baidu.com/api/".concat(endpoint);
            Map baseParams = MapUtils.mapOf(
                    new Pair("clienttype", "0"),
                    new Pair("web", "1"),
                    new Pair("bdstoken", this.bdstoken)
            );
            Map merged = MapUtils.merge(baseParams, params);
            String fullUrl = StorageUtils.withQuery(baseUrl, merged);

            JSONObject result;
            // A null body sends a GET through requestJson. Otherwise the body is form-encoded and
            // POSTed through requestText, and the reply is parsed here. Each branch hands
            // httpClient a CookieReference naming this object's cookie(String) method.
            if (body == null) {
                Map headers = buildHeaders();
                CookieReference cookieProvider = new CookieReference(
                        this, BaiduDrive.class, "cookie", "cookie(Ljava/lang/String;)V", 0, 0
                );
                result = httpClient.requestJson(fullUrl, "GET", null, headers, cookieProvider);
            } else {
                byte[] bodyBytes = StorageUtils.encodeForm(body);
                Map headers = buildHeaders();
                CookieReference cookieProvider = new CookieReference(
                        this, BaiduDrive.class, "cookie", "cookie(Ljava/lang/String;)V", 0, 1
                );
                String raw = httpClient.requestText(fullUrl, "POST", bodyBytes, "application/x-www-form-urlencoded", headers, cookieProvider);
                result = new JSONObject(raw);
            }

            // Both branches pass through checkError, so callers only ever see replies whose errno
            // is 0.
            checkError(result);
            return result;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void uploadFile(File localFile, String remoteDir, String fileName, ProgressListener progressListener)
            throws IOException, NoSuchAlgorithmException, JSONException {
        try {
            CloudHttpClient httpClient = this.httpClient;
            localFile.getClass();
            refreshSession();

            long totalSize = localFile.length();
            // Files over 4294967296 bytes (4 GiB) are refused with a toast and no exception; a
            // file of exactly that size goes on.
            if (totalSize > 4294967296L) {
                Toaster.fail("百度上传暂支持不超过 4 GB 的文件");
                return;
            }

            // 4194304 bytes (4 MiB) is the block size. Each block hash, each partoffset and each
            // part length comes from it.
            final long CHUNK_SIZE = 4194304L;
            // Only the first 262144 bytes (256 KiB) feed md5Small, which becomes slice-md5.
            final long SMALL_CHUNK_SIZE = 262144L;
            final int BUFFER_SIZE = 65536;

            ArrayList blockList = new ArrayList();
            MessageDigest md5All = MessageDigest.getInstance("");
            MessageDigest md5Small = MessageDigest.getInstance("");
            CRC32 crc32 = new CRC32();
            MessageDigest md5Block = MessageDigest.getInstance("");

            long totalRead = 0;
            long smallRead = 0;
            long blockRead = 0;

            FileInputStream fileInputStream = new FileInputStream(localFile);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];

                int read;
                while (true) {
                    // Checking for cancellation on every buffer lets a cancel stop the hashing
                    // between reads.
                    httpClient.checkCancelled();
                    read = fileInputStream.read(buffer);
                    if (read < 0) break;

                    md5All.update(buffer, 0, read);
                    crc32.update(buffer, 0, read);
                    md5Block.update(buffer, 0, read);

                    // The clamp feeds md5Small only up to its limit. Four full 65536-byte reads
                    // reach 262144, so later reads are skipped. A 100000-byte read at smallRead
                    // 200000 adds only 62144 bytes.
                    if (smallRead < SMALL_CHUNK_SIZE) {
                        int smallToUpdate = (int) Math.min(read, SMALL_CHUNK_SIZE - smallRead);
                        md5Small.update(buffer, 0, smallToUpdate);
                    }

                    totalRead += read;
                    blockRead += read;
                    smallRead += read;

                    // When a block reaches CHUNK_SIZE its digest is joined into a string and
                    // appended to blockList, and a fresh digest starts the next block.
                    if (blockRead == CHUNK_SIZE) {
                        byte[] blockDigest = md5Block.digest();
                        blockDigest.getClass();
                        String hexHash = ArrayUtils.joinToString(blockDigest, new Callback(1));
                        blockList.add(hexHash);
                        md5Block = MessageDigest.getInstance("");
                        blockRead = 0;
                    }
                }

                // A trailing partial block is added too. A 10 MiB file gives two full blocks plus
                // one of 2 MiB, so three entries. An empty file still gets one entry, the digest
                // of no bytes, so blockList is never empty.
                if (blockRead > 0 || blockList.isEmpty()) {
                    byte[] blockDigest = md5Block.digest();
                    blockDigest.getClass();
                    String hexHash = ArrayUtils.joinToString(blockDigest, new Callback(1));
                    blockList.add(hexHash);
                }

                // A byte count that differs from the length taken before reading means the file
                // changed while it was being hashed.
                if (totalRead != totalSize) {
                    throw new IllegalStateException("上传期间本地文件已改变");
                }
            } catch (Throwable streamError) {
                CloseUtils.closeFinally(fileInputStream, streamError);
                throw streamError;
            }
            fileInputStream.close();

            Pair[] preCreatePairs = new Pair[9];
            // Trailing slashes are trimmed so that "/a/" and "b.txt" give "/a/b.txt", and a root
            // of "/" gives "/b.txt".
            String remoteFilePath = StringHelpers.trimEnd(remoteDir, '/') + "/" + fileName;
            preCreatePairs[0] = new Pair("path", remoteFilePath);
            preCreatePairs[1] = new Pair("size", String.valueOf(totalSize));
            preCreatePairs[2] = new Pair("isdir", "0");
            preCreatePairs[3] = new Pair("autoinit", "1");
            preCreatePairs[4] = new Pair("rtype", "2");

            // Create JSONArray to convert blockList to JSON string
            JSONArray blockArray = new JSONArray(blockList);
            preCreatePairs[5] = new Pair("block_list", blockArray.toString());

            byte[] fullMd5Digest = md5All.digest();
            fullMd5Digest.getClass();
            preCreatePairs[6] = new Pair("content-md5", ArrayUtils.joinToString(fullMd5Digest, new Callback(1)));

            byte[] smallMd5Digest = md5Small.digest();
            smallMd5Digest.getClass();
            preCreatePairs[7] = new Pair("slice-md5", ArrayUtils.joinToString(smallMd5Digest, new Callback(1)));

            preCreatePairs[8] = new Pair("contentCrc32", String.valueOf(crc32.getValue()));
            Map preCreatePairsMap = MapUtils.mapOf(preCreatePairs);

            // Flag 2 replaces the query with an empty map and keeps the form, so precreate is a
            // POST carrying these nine fields.
            JSONObject preCreateResp = callApi(this, "precreate", null, preCreatePairsMap, 2);

            // When return_type is 2, the upload is reported complete straight away and no parts
            // are sent.
            if (preCreateResp.optInt("return_type") == 2) {
                progressListener.onProgress(totalSize, totalSize);
                return;
            }

            String uploadId = preCreateResp.getString("uploadid");
            // The reply's block_list holds the indices of the blocks the server asks for, and only
            // those are sent. An index outside blockList stops the upload with a toast instead of
            // an exception.
            JSONArray partList = preCreateResp.getJSONArray("block_list");
            int partCount = partList.length();
            int i = 0;

            while (i < partCount) {
                int partId = partList.getInt(i);
                if (partId < 0 || partId >= blockList.size()) {
                    Toaster.fail("百度分片参数无效");
                    return;
                }

                Pair[] partQueryPairs = new Pair[7];
                partQueryPairs[0] = new Pair("method", "upload");
                partQueryPairs[1] = new Pair("app_id", "");
                partQueryPairs[2] = new Pair("type", "tmpfile");
                partQueryPairs[3] = new Pair("path", remoteFilePath);
                partQueryPairs[4] = new Pair("uploadid", uploadId);
                partQueryPairs[5] = new Pair("partseq", String.valueOf(partId));
                // The offset is the index times the block size, computed as a long: part 2 starts
                // at 8388608.
                long partOffset = partId * CHUNK_SIZE;
                partQueryPairs[6] = new Pair("partoffset", String.valueOf(partOffset));
                Map partQueryMap = MapUtils.mapOf(partQueryPairs);
                String base = "https://pcs.baidu.com/rest/2.0/pcs/superfile2";
                String sep = StringHelpers.contains(base, '?') ? "&" : "?";
                String query = CollectionUtils.join(partQueryMap.entrySet(), "&", new Callback(7), 30);
                String partUrl = base + sep + query;

                // A new random boundary is built for each part, so the file bytes cannot contain
                // it by chance.
                String boundary = "sync-" + UUID.randomUUID();
                String headerStr = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                byte[] headerBytes = headerStr.getBytes(Charsets.DEFAULT);
                byte[] endBytes = ("\r\n--" + boundary + "--\r\n").getBytes(Charsets.DEFAULT);

                // Only the last block is shorter. For a 10 MiB file, part 2 sends min(4194304,
                // 10485760 - 8388608) = 2097152 bytes.
                long effectiveChunkSize = Math.min(CHUNK_SIZE, totalSize - partOffset);
                Map headers = buildHeaders();
                HttpURLConnection connection = httpClient.openConnection(partUrl, "POST", headers);

                try {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // Fixed-length streaming needs the exact total of header, chunk and trailer.
                    // The loop below must write exactly effectiveChunkSize bytes, or
                    // HttpURLConnection rejects the body.
                    connection.setFixedLengthStreamingMode(headerBytes.length + effectiveChunkSize + endBytes.length);

                    OutputStream output = connection.getOutputStream();
                    Throwable writeError = null;

                    try {
                        try {
                            output.write(headerBytes);
                            RandomAccessFile randomFile = new RandomAccessFile(localFile, "");

                            try {
                                randomFile.seek(partOffset);
                                byte[] buffer = new byte[BUFFER_SIZE];
                                long dataWritten = 0;

                                while (dataWritten < effectiveChunkSize) {
                                    httpClient.checkCancelled();
                                    int toRead = (int) Math.min(BUFFER_SIZE, effectiveChunkSize - dataWritten);
                                    int readBytes = randomFile.read(buffer, 0, toRead);
                                    // A read that returns nothing before the chunk is full means
                                    // the file shrank after hashing.
                                    if (readBytes <= 0) {
                                        throw new IllegalStateException("本地文件在上传过程中改变");
                                    }

                                    output.write(buffer, 0, readBytes);
                                    dataWritten += readBytes;
                                    // Progress is reported as an absolute position in the file, so
                                    // it follows whichever part is being sent.
                                    progressListener.onProgress(partOffset + dataWritten, totalSize);
                                }
                            } catch (Throwable fileError) {
                                CloseUtils.closeFinally(randomFile, fileError);
                                throw fileError;
                            }

                            randomFile.close();
                            output.write(endBytes);
                        } catch (Throwable osError) {
                            // The write error is recorded so that closing the output stream can
                            // attach it to any close failure.
                            writeError = osError;
                            throw writeError;
                        }
                    } catch (Throwable innerError) {
                        CloseUtils.closeFinally(output, writeError);
                        throw innerError;
                    }

                    output.close();
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299 aborts the upload, with the status code as the
                    // message.
                    if (200 > code || code >= 300) {
                        StringBuilder err = new StringBuilder();
                        err.append(connection.getResponseCode());
                        err.append("");
                        String errorMsg = err.toString();
                        throw new IllegalStateException(errorMsg);
                    }

                    InputStream is = connection.getInputStream();
                    is.getClass();
                    String bodyStr = CloudHttpClient.readBody(httpClient, is);
                    JSONObject response = new JSONObject(bodyStr);
                    checkError(response);

                    String etag = response.optString("");
                    // The hash the server returns for the part must equal the locally computed one
                    // for that block, ignoring case. A mismatch aborts the upload.
                    if (!StringHelpers.equalsIgnoreCase(etag, (String) blockList.get(partId))) {
                        throw new IllegalStateException("");
                    }

                    // i moves on only after a part fully succeeds. Any failure leaves through an
                    // exception, and finally still disconnects.
                    i++;
                } finally {
                    connection.disconnect();
                }
            }

            // The length is checked again after all parts, so a file that changed during the
            // upload is never committed with create.
            if (localFile.length() == totalSize) {
                Pair[] createQueryPairs = new Pair[7];
                createQueryPairs[0] = new Pair("path", remoteFilePath);
                createQueryPairs[1] = new Pair("uploadid", uploadId);
                createQueryPairs[2] = new Pair("size", String.valueOf(totalSize));
                createQueryPairs[3] = new Pair("isdir", "0");
                createQueryPairs[4] = new Pair("rtype", "2");

                // Create JSONArray to convert blockList to JSON string
                JSONArray createBlockArray = new JSONArray(blockList);
                createQueryPairs[5] = new Pair("block_list", createBlockArray.toString());
                createQueryPairs[6] = new Pair("target_path", remoteDir);
                Map createQueryMap = MapUtils.mapOf(createQueryPairs);

                // Flag 2 makes create a POST carrying the form, and it uses the same blockList and
                // uploadid as precreate.
                callApi(this, "create", null, createQueryMap, 2);
                progressListener.onProgress(totalSize, totalSize);
                return;
            }
            throw new IllegalStateException("上传期间本地文件已改变");
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public final void refreshSession() {
        try {
            // A cached token returns at once, so only the first call, or one after a failed login,
            // makes a request.
            if (!StringHelpers.isBlank(this.bdstoken)) {
                return;
            }

            Map query = Collections.singletonMap(
                    "fields",
                    new JSONArray().put("bdstoken").put("username").put("").toString()
            );
            query.getClass();
            // Flag 4 makes this a GET carrying the fields query.
            JSONObject response = callApi(this, "gettemplatevariable", query, null, 4);
            JSONObject result = response.getJSONObject("result");

            String token = result.optString("bdstoken");
            token.getClass();
            this.bdstoken = token;

            // Android's optString turns a JSON null into the text "null", so that text counts as
            // having no token as well.
            if (StringHelpers.isBlank(this.bdstoken) || Checks.equalsText(this.bdstoken, "null")) {
                // The invalid token is not kept, so the next call asks again.
                this.bdstoken = "";
                Toaster.show("百度网盘尚未登录，请在官方页面完成登录");
                return;
            }

            String username = result.optString("username");
            // A blank username falls back to the provider's displayName, so getName always finds a
            // label after a successful login.
            if (StringHelpers.isBlank(username)) {
                username = this.type.displayName;
            }

            JSONObject settings = this.settings;
            settings.put("label", username);
            this.driveContext.save(settings);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void checkError(JSONObject json) {
        // errno is used when present, otherwise error_code. A reply with neither defaults to 0 and
        // passes. A non-zero value throws an IllegalStateException whose message is that code.
        int errno = json.optInt("errno", json.optInt("error_code"));
        if (errno != 0) {
            StringBuilder sb = new StringBuilder();
            int err = json.optInt("errno", json.optInt("error_code"));
            sb.append(err);
            sb.append("");
            String errorMsg = sb.toString();
            throw new IllegalStateException(errorMsg);
        }
    }

    // Fills in default arguments for the parameters whose bits are set in flags
    public static JSONObject callApi(BaiduDrive instance, String name, Map queryParams, Map body, int flags) {
        // Bit 2 replaces the query with an empty map and bit 4 drops the body, and request then
        // chooses GET for a null body and POST otherwise. Flags 4 gives a GET with queryParams,
        // and flags 2 a POST with body.
        Map query = (flags & 2) != 0 ? EmptyMaps.EMPTY : queryParams;
        Map form = (flags & 4) != 0 ? null : body;
        return instance.request(name, query, form);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw rethrowUnchecked(e), so the
        // compiler sees each catch branch end there.
        throw (T) thrown;
    }
}
