/*
 * Builds its user-facing message from the status in the constructor, while the raw status, stage
 * and code stay in fields for detail().
 */
package com.cyvevel.sync.core;

import java.io.IOException;
import java.net.HttpURLConnection;

/** A drive request that failed with an HTTP status or with an error code in its JSON reply. */
public final class HttpException extends IOException {
    public final int status;
    public final String stage;
    public final String code;

    public HttpException(int status, String stage, String code) {
        // 401 and 403 give the sign-in text. Otherwise, status 500 with code "E1" gives a message
        // ending "(HTTP 500 E1)", and a blank code is left out.
        super(status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN ? "云盘登录已失效，请重新登录"
                : "云盘请求失败（HTTP " + status + (StringHelpers.isBlank(code) ? "" : " " + code) + "）");
        this.status = status;
        this.stage = stage;
        this.code = code;
    }

    /** What the logs show: the request's stage, its status and the server's code. */
    public final String detail() {
        return stage + " " + status + " " + code;
    }
}
