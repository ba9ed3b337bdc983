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
    public String bdstoken;
    public final CloudProvider type;

    public BaiduDrive(JSONObject json, DownloadSession client, DriveContext callback) {
        super(json, client, callback);
        this.type = CloudProvider.BAIDU;
        client.getClass();
        Iterable parts;
        Iterator iterator;
        boolean hasNext;
        List pair;
        Pair2 pair2;
        List list;
        Object bfess;
        Map map;
        LinkedHashMap linkedHashMap;

        try {
            String string = json.getString("cookie");
            string.getClass();
            parts = StringHelpers.split(string, new char[]{}, 0);
            list = new ArrayList();
            iterator = parts.iterator();
            while (true) {
                hasNext = iterator.hasNext();
                pair2 = null;
                if (!hasNext) {
                    break;
                }
                pair = StringHelpers.split(StringHelpers.trim((String) iterator.next()).toString(), new char[]{}, 2);
                if (pair.size() != 2) {
                    pair = null;
                }
                if (pair != null) {
                    pair2 = new Pair2(pair.get(0), pair.get(1));
                }
                if (pair2 != null) {
                    list.add(pair2);
                }
            }

            map = MapUtils.toMap(list);
            linkedHashMap = new LinkedHashMap(map);

            // Fall back to the *_BFESS cookie when the plain one is missing or blank
            for (String name : (List<String>) ListUtils.listOf(new String[]{"BDUSS", "STOKEN"})) {
                String value = (String) linkedHashMap.get(name);
                if (value == null || StringHelpers.isBlank(value)) {
                    bfess = linkedHashMap.get(name + "_BFESS");
                    if (bfess != null) {
                        if (StringHelpers.isBlank((String) bfess)) {
                            bfess = null;
                        }
                        if (bfess != null) {
                            linkedHashMap.put(name, (String) bfess);
                        }
                    }
                }
            }

            json.put(
                    "cookie",
                    CollectionUtils.join(linkedHashMap.entrySet(), "; ", new Callback(2), 30)
            );
            bdstoken = "";
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final CloudProvider getState() {
        return this.type;
    }

    @Override
    public final String getName() {
        try {
            refreshSession();
            findEntry(this.type.rootId, "");
            String string = this.settings.getString("label");
            string.getClass();
            return string;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final FilePage findEntry(String path, String page) {
        try {
            path.getClass();
            page.getClass();
            refreshSession();

            Integer intValue = IntParsing.parseIntOrNull(page);
            int pageNum = (intValue != null) ? (int) intValue : 1;

            Map query = MapUtils.mapOf(
                    new Pair2("dir", path),
                    new Pair2("order", "name"),
                    new Pair2("desc", "0"),
                    new Pair2("num", "100"),
                    new Pair2("page", String.valueOf(pageNum))
            );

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
                String id = obj.getString("path");
                id.getClass();
                String name = obj.getString("server_filename");
                name.getClass();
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
        Map params = MapUtils.mapOf(
                new Pair2("method", "download"),
                new Pair2("app_id", ""),
                new Pair2("path", node.path)
        );

        String base = "https://pcs.baidu.com/rest/2.0/pcs/file";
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
    public final void register(CloudNode node) {
        refreshSession();
        Map params = MapUtils.mapOf(
                new Pair2("opera", "delete"),
                new Pair2("async", "0")
        );
        Map body = Collections.singletonMap(
                "filelist",
                new JSONArray().put(node.path).toString()
        );
        body.getClass();
        request("filemanager", params, body);
    }

    @Override
    public final void setValue(CloudNode node, String value) {
        try {
            value.getClass();
            refreshSession();
            Map params = MapUtils.mapOf(
                    new Pair2("opera", "rename"),
                    new Pair2("async", "0")
            );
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
            String baseUrl = "https://pan.baidu.com/api/".concat(endpoint);
            Map baseParams = MapUtils.mapOf(
                    new Pair2("clienttype", "0"),
                    new Pair2("web", "1"),
                    new Pair2("bdstoken", this.bdstoken)
            );
            Map merged = MapUtils.merge(baseParams, params);
            String fullUrl = StorageUtils.withQuery(baseUrl, merged);

            JSONObject result;
            if (body == null) {
                Map headers = buildHeaders();
                CookieReference cookieProvider = new CookieReference(
                        this, BaiduDrive.class, "cookie", "cookie(Ljava/lang/String;)V", 0, 0
                );
                result = storage.requestJson(fullUrl, "GET", null, headers, cookieProvider);
            } else {
                byte[] bodyBytes = StorageUtils.encodeForm(body);
                Map headers = buildHeaders();
                CookieReference cookieProvider = new CookieReference(
                        this, BaiduDrive.class, "cookie", "cookie(Ljava/lang/String;)V", 0, 1
                );
                String raw = storage.requestText(fullUrl, "POST", bodyBytes, "application/x-www-form-urlencoded", headers, cookieProvider);
                result = new JSONObject(raw);
            }

            checkError(result);
            return result;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void syncFile(File localFile, String remoteDir, String fileName, ProgressListener progressListener)
            throws IOException, NoSuchAlgorithmException, JSONException {
        try {
            DownloadSession httpClient = this.storage;
            localFile.getClass();
            refreshSession();

            long totalSize = localFile.length();
            if (totalSize > 4294967296L) {
                Toaster.fail("百度上传暂支持不超过 4 GB 的文件");
                return;
            }

            final long CHUNK_SIZE = 4194304L;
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
                    httpClient.checkCancelled();
                    read = fileInputStream.read(buffer);
                    if (read < 0) break;

                    md5All.update(buffer, 0, read);
                    crc32.update(buffer, 0, read);
                    md5Block.update(buffer, 0, read);

                    if (smallRead < SMALL_CHUNK_SIZE) {
                        int smallToUpdate = (int) Math.min(read, SMALL_CHUNK_SIZE - smallRead);
                        md5Small.update(buffer, 0, smallToUpdate);
                    }

                    totalRead += read;
                    blockRead += read;
                    smallRead += read;

                    if (blockRead == CHUNK_SIZE) {
                        byte[] blockDigest = md5Block.digest();
                        blockDigest.getClass();
                        String hexHash = ArrayUtils.joinToString(blockDigest, new Callback(1));
                        blockList.add(hexHash);
                        md5Block = MessageDigest.getInstance("");
                        blockRead = 0;
                    }
                }

                if (blockRead > 0 || blockList.isEmpty()) {
                    byte[] blockDigest = md5Block.digest();
                    blockDigest.getClass();
                    String hexHash = ArrayUtils.joinToString(blockDigest, new Callback(1));
                    blockList.add(hexHash);
                }

                if (totalRead != totalSize) {
                    throw new IllegalStateException("上传期间本地文件已改变");
                }
            } catch (Throwable streamError) {
                LogUtil.closeFinally(fileInputStream, streamError);
                throw streamError;
            }
            fileInputStream.close();

            Pair2[] preCreatePairs = new Pair2[9];
            String remoteFilePath = StringHelpers.trimEnd(remoteDir, '/') + "/" + fileName;
            preCreatePairs[0] = new Pair2("path", remoteFilePath);
            preCreatePairs[1] = new Pair2("size", String.valueOf(totalSize));
            preCreatePairs[2] = new Pair2("isdir", "0");
            preCreatePairs[3] = new Pair2("autoinit", "1");
            preCreatePairs[4] = new Pair2("rtype", "2");

            // Create JSONArray to convert blockList to JSON string
            JSONArray blockArray = new JSONArray(blockList);
            preCreatePairs[5] = new Pair2("block_list", blockArray.toString());

            byte[] fullMd5Digest = md5All.digest();
            fullMd5Digest.getClass();
            preCreatePairs[6] = new Pair2("content-md5", ArrayUtils.joinToString(fullMd5Digest, new Callback(1)));

            byte[] smallMd5Digest = md5Small.digest();
            smallMd5Digest.getClass();
            preCreatePairs[7] = new Pair2("slice-md5", ArrayUtils.joinToString(smallMd5Digest, new Callback(1)));

            preCreatePairs[8] = new Pair2("contentCrc32", String.valueOf(crc32.getValue()));
            Map preCreatePairsMap = MapUtils.mapOf(preCreatePairs);

            JSONObject preCreateResp = callApi(this, "precreate", null, preCreatePairsMap, 2);

            if (preCreateResp.optInt("return_type") == 2) {
                progressListener.onProgress(totalSize, totalSize);
                return;
            }

            String uploadId = preCreateResp.getString("uploadid");
            JSONArray partList = preCreateResp.getJSONArray("block_list");
            int partCount = partList.length();
            int i = 0;

            while (i < partCount) {
                int partId = partList.getInt(i);
                if (partId < 0 || partId >= blockList.size()) {
                    Toaster.fail("百度分片参数无效");
                    return;
                }

                Pair2[] partQueryPairs = new Pair2[7];
                partQueryPairs[0] = new Pair2("method", "upload");
                partQueryPairs[1] = new Pair2("app_id", "");
                partQueryPairs[2] = new Pair2("type", "tmpfile");
                partQueryPairs[3] = new Pair2("path", remoteFilePath);
                partQueryPairs[4] = new Pair2("uploadid", uploadId);
                partQueryPairs[5] = new Pair2("partseq", String.valueOf(partId));
                long partOffset = partId * CHUNK_SIZE;
                partQueryPairs[6] = new Pair2("partoffset", String.valueOf(partOffset));
                Map partQueryMap = MapUtils.mapOf(partQueryPairs);
                String base = "https://pcs.baidu.com/rest/2.0/pcs/superfile2";
                String sep = StringHelpers.contains(base, '?') ? "&" : "?";
                String query = CollectionUtils.join(partQueryMap.entrySet(), "&", new Callback(7), 30);
                String partUrl = base + sep + query;

                String boundary = "sync-" + UUID.randomUUID();
                String headerStr = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                byte[] headerBytes = headerStr.getBytes(Charsets.DEFAULT);
                byte[] endBytes = ("\r\n--" + boundary + "--\r\n").getBytes(Charsets.DEFAULT);

                long effectiveChunkSize = Math.min(CHUNK_SIZE, totalSize - partOffset);
                Map headers = buildHeaders();
                HttpURLConnection conn2 = httpClient.openConnection2(partUrl, "POST", headers);

                try {
                    conn2.setDoOutput(true);
                    conn2.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn2.setFixedLengthStreamingMode(headerBytes.length + effectiveChunkSize + endBytes.length);

                    OutputStream os = conn2.getOutputStream();
                    Throwable errorSuppressed2 = null;

                    try {
                        try {
                            os.write(headerBytes);
                            RandomAccessFile randomFile = new RandomAccessFile(localFile, "");

                            try {
                                randomFile.seek(partOffset);
                                byte[] buffer = new byte[BUFFER_SIZE];
                                long dataWritten = 0;

                                while (dataWritten < effectiveChunkSize) {
                                    httpClient.checkCancelled();
                                    int toRead = (int) Math.min(BUFFER_SIZE, effectiveChunkSize - dataWritten);
                                    int readBytes = randomFile.read(buffer, 0, toRead);
                                    if (readBytes <= 0) {
                                        throw new IllegalStateException("本地文件在上传过程中改变");
                                    }

                                    os.write(buffer, 0, readBytes);
                                    dataWritten += readBytes;
                                    progressListener.onProgress(partOffset + dataWritten, totalSize);
                                }
                            } catch (Throwable fileError) {
                                LogUtil.closeFinally(randomFile, fileError);
                                throw fileError;
                            }

                            randomFile.close();
                            os.write(endBytes);
                        } catch (Throwable osError) {
                            errorSuppressed2 = osError;
                            throw errorSuppressed2;
                        }
                    } catch (Throwable innerError) {
                        LogUtil.closeFinally(os, errorSuppressed2);
                        throw innerError;
                    }

                    os.close();
                    int code2 = conn2.getResponseCode();
                    if (200 > code2 || code2 >= 300) {
                        StringBuilder err = new StringBuilder();
                        err.append(conn2.getResponseCode());
                        err.append("");
                        String errorMsg = err.toString();
                        throw new IllegalStateException(errorMsg.toString());
                    }

                    InputStream is = conn2.getInputStream();
                    is.getClass();
                    String bodyStr = DownloadSession.readBody(httpClient, is);
                    JSONObject body2 = new JSONObject(bodyStr);
                    checkError(body2);

                    String etag = body2.optString("");
                    if (!StringHelpers.equalsIgnoreCase(etag, (String) blockList.get(partId))) {
                        throw new IllegalStateException("");
                    }

                    i++;
                } finally {
                    conn2.disconnect();
                }
            }

            if (localFile.length() == totalSize) {
                Pair2[] createQueryPairs = new Pair2[7];
                createQueryPairs[0] = new Pair2("path", remoteFilePath);
                createQueryPairs[1] = new Pair2("uploadid", uploadId);
                createQueryPairs[2] = new Pair2("size", String.valueOf(totalSize));
                createQueryPairs[3] = new Pair2("isdir", "0");
                createQueryPairs[4] = new Pair2("rtype", "2");

                // Create JSONArray to convert blockList to JSON string
                JSONArray createBlockArray = new JSONArray(blockList);
                createQueryPairs[5] = new Pair2("block_list", createBlockArray.toString());
                createQueryPairs[6] = new Pair2("target_path", remoteDir);
                Map createQueryMap = MapUtils.mapOf(createQueryPairs);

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
            if (!StringHelpers.isBlank(this.bdstoken)) {
                return;
            }

            Map query = Collections.singletonMap(
                    "fields",
                    new JSONArray().put("bdstoken").put("username").put("").toString()
            );
            query.getClass();
            JSONObject response = callApi(this, "gettemplatevariable", query, null, 4);
            JSONObject result = response.getJSONObject("result");

            String token = result.optString("bdstoken");
            token.getClass();
            this.bdstoken = token;

            if (StringHelpers.isBlank(this.bdstoken) || Checks.equalsText(this.bdstoken, "null")) {
                // The invalid token is not kept, so the next call asks again.
                this.bdstoken = "";
                Toaster.show("百度网盘尚未登录，请在官方页面完成登录");
                return;
            }

            String username = result.optString("username");
            if (StringHelpers.isBlank(username)) {
                username = this.type.displayName;
            }

            JSONObject settings = this.settings;
            settings.put("label", username);
            this.callback.save(settings);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void checkError(JSONObject json) {
        int errno = json.optInt("errno", json.optInt("error_code"));
        if (errno != 0) {
            StringBuilder sb = new StringBuilder();
            int err = json.optInt("errno", json.optInt("error_code"));
            sb.append(err);
            sb.append("");
            String errorMsg = sb.toString();
            throw new IllegalStateException(errorMsg.toString());
        }
    }

    // Fills in default arguments for the parameters whose bits are set in flags
    public static JSONObject callApi(BaiduDrive instance, String name, Map queryParams, Map updatePaths, int flags) {
        Map defaultQuery = (flags & 2) != 0 ? EmptyMaps.EMPTY : queryParams;
        Map defaultUpdate = (flags & 4) != 0 ? null : updatePaths;
        return instance.request(name, defaultQuery, defaultUpdate);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
