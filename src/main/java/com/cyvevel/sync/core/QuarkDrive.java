/*
 * A CookieSession for one drive, whose requests all pass through call. call adds fixed pr and fr
 * query values, sends the session's headers and a CookieReference to the HTTP client, and throws
 * on a nonzero code. listFolder pages through a folder 100 items at a time. fetch returns a
 * checked download link, rename and moveToRecycleBin post single-file changes, and uploads always
 * fail. getName saves the looked-up label through the drive context.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Quark drive, signed in by the cookies QrLoginClient collected for drive-pc.quark.cn. */
public final class QuarkDrive extends CookieSession {
    public final CloudProvider type;

    public QuarkDrive(JSONObject json, CloudHttpClient client, DriveContext callback) {
        super(json, client, callback);
        this.type = CloudProvider.QUARK;
    }

    @Override
    public final CloudProvider getProvider() {
        return this.type;
    }

    @Override
    public final String getName() {
        try {
            // The root listing runs first, so a rejected session throws from call before the
            // account request is made.
            listFolder(this.type.rootId, "");
            JSONObject info = httpClient.requestJson("https://pan.quark.cn/account/info", "GET", null, buildHeaders(), new CookieReference(this, QuarkDrive.class, "cookie", "cookie(Ljava/lang/String;)V", 0, 2));
            JSONObject data = info.optJSONObject("data");
            String nickname = data != null ? data.optString("nickname") : "";
            // A missing data object or a blank nickname falls back to the type's defaultLabel. The
            // label is then stored in settings and saved.
            this.settings.put("label", StringHelpers.isBlank(nickname) ? this.type.defaultLabel : nickname);
            this.driveContext.save(this.settings);
            return this.settings.getString("label");
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /** Pages of 100, numbered from 1; the cursor is the number of the page to read. */
    @Override
    public final FilePage listFolder(String folderId, String cursor) {
        try {
            // An empty or non-numeric cursor reads as page 1.
            Integer parsed = IntParsing.parseIntOrNull(cursor);
            int page = parsed != null ? parsed : 1;
            LinkedHashMap query = new LinkedHashMap();
            query.put("pdir_fid", folderId);
            query.put("_page", String.valueOf(page));
            query.put("_size", "100");
            query.put("_sort", "file_type:asc,file_name:asc");
            JSONObject response = call("GET", "/1/clouddrive/file/sort", query, null);
            JSONObject data = response.optJSONObject("data");
            JSONArray list = data != null ? data.optJSONArray("list") : null;
            ArrayList nodes = new ArrayList();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // A missing "fid" or "file_name" throws through getString, while a missing "dir"
                // or "size" defaults to false or 0.
                nodes.add(new CloudNode(item.getString("fid"), item.getString("file_name"), item.optBoolean("dir"), item.optLong("size"), null, null, 48));
            }
            JSONObject metadata = response.optJSONObject("metadata");
            int total = metadata != null ? metadata.optInt("_total") : 0;
            // With 250 items, page 1 returns cursor "2" and page 2 returns "3". Page 3 returns ""
            // because 300 is not below 250, which ends the listing.
            return new FilePage(page * 100 < total ? String.valueOf(page + 1) : "", nodes);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final DownloadLink fetch(CloudNode node) throws Exception {
        JSONObject response = call("POST", "/1/clouddrive/file/download", new LinkedHashMap(), new JSONObject().put("fids", new JSONArray().put(node.id)));
        // Only the first element of "data" is read; a missing array or element throws.
        String url = response.getJSONArray("data").getJSONObject(0).getString("download_url");
        MathUtil.validateUrl(url, this.type);
        // The link carries buildHeaders, which PathUtils.download copies into its file request.
        return new DownloadLink(url, buildHeaders());
    }

    @Override
    public final void rename(CloudNode node, String name) {
        try {
            call("POST", "/1/clouddrive/file/rename", new LinkedHashMap(), new JSONObject().put("fid", node.id).put("file_name", name));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void moveToRecycleBin(CloudNode node) {
        try {
            // exclude_fids is sent as an empty array.
            call("POST", "/1/clouddrive/file/delete", new LinkedHashMap(), new JSONObject().put("action_type", 2).put("filelist", new JSONArray().put(node.id)).put("exclude_fids", new JSONArray()));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void uploadFile(File file, String parentId, String name, ProgressListener listener) {
        // Every upload to this drive fails with this message.
        throw new IllegalStateException("夸克网盘暂不支持上传");
    }

    /** A reply whose code is not 0 throws with the drive's message. */
    public final JSONObject call(String method, String path, Map query, JSONObject body) throws Exception {
        // The caller's map is changed in place, so each caller passes a new map.
        query.put("pr", "ucpro");
        query.put("fr", "pc");
        String url = StorageUtils.withQuery("https://drive-pc.quark.cn".concat(path), query);
        JSONObject response = httpClient.requestJson(url, method, body, buildHeaders(), new CookieReference(this, QuarkDrive.class, "cookie", "cookie(Ljava/lang/String;)V", 0, 3));
        // A reply with no "code" reads as 0 through optInt and counts as success.
        if (response.optInt("code") != 0) {
            String message = response.optString("message");
            throw new IllegalStateException(StringHelpers.isBlank(message) ? "夸克网盘请求失败（" + response.optInt("code") + "）" : message);
        }
        return response;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is erased, so any Throwable is thrown unchanged without being wrapped. The
        // RuntimeException return type lets callers write "throw rethrowUnchecked(e)".
        throw (T) thrown;
    }
}
