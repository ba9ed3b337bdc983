/*
 * Performs the cloud drives' HTTPS calls on HttpURLConnection and keeps the open connection in a
 * volatile field. Every request goes through openConnection, which checks cancellation, refuses
 * non-HTTPS URLs and header values with line breaks, and applies fixed timeouts and default
 * headers. requestText returns a raw body and passes Set-Cookie values to a callback. requestJson
 * parses that text into JSON. postJson reads JSON from error responses too and treats a non-blank
 * "code" as failure. readBody enforces a size limit and polls the scheduler between chunks so a
 * cancel interrupts long reads.
 */
package com.cyvevel.sync.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

/**
 *  管理云盘HTTP请求的辅助类。
 */
public final class CloudHttpClient {
    /**
     * checkCancelled casts this callback's result to Boolean, so invoke() must return a non-null
     * Boolean.
     */
    public final ActionCallback scheduler;
    /**
     * Holds the connection of the request in progress and is cleared when it finishes. It is
     * volatile so a read from another thread sees the latest value.
     */
    public volatile HttpURLConnection connection;

    /**
     * The scheduler consulted by checkCancelled is a FlagSupplier built with 1.
     */
    public CloudHttpClient() {
        this(new FlagSupplier(1));
    }

    public CloudHttpClient(ActionCallback scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Throws when the scheduler reports true or the thread is interrupted. The interrupt flag is
     * only checked, not cleared. It runs before a connection opens and before each chunk of a
     * response is read.
     */
    public final void checkCancelled() {
        if ((Boolean) scheduler.invoke() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("已取消");
        }
    }

    // 发起JSON请求
    public final JSONObject requestJson(String urlString, String method, JSONObject body,
                                        Map<String, String> headers, ValueFunction setCookie) throws IOException {
        // headers must be non-null; getClass() fails fast with NullPointerException.
        headers.getClass();
        String bodyText;
        // A null body sends no request body and no Content-Type. Otherwise the JSON text is sent
        // as UTF-8.
        byte[] bodyBytes = body != null && (bodyText = body.toString()) != null
                ? bodyText.getBytes(Charsets.UTF_8) : null;
        // The content type only takes effect when bodyBytes is non-null, because requestText sets
        // it only for a body. setCookie receives each Set-Cookie value.
        String text = requestText(urlString, method, bodyBytes, "application/json; charset=utf-8",
                headers, setCookie);
        Object jsonObjectOrNull;
        // Parse errors are captured as a Failure instead of thrown. HTTP errors from requestText
        // still throw.
        try {
            jsonObjectOrNull = new JSONObject(text);
        } catch (Throwable th) {
            jsonObjectOrNull = new Failure(th);
        }
        // Only a successfully parsed response carries no exception and is cast back to JSONObject.
        if (ResultValue.exceptionOf(jsonObjectOrNull) == null) {
            return (JSONObject) jsonObjectOrNull;
        }

        // An unparsable response shows a toast and returns null, so callers must check for null.
        Toaster.error("云盘响应无效，请重新登录后重试");
        return null;
    }

   // 发起POST JSON请求
    public final JSONObject postJson(String urlString, String stage, JSONObject body,
                                     Map<String, String> headers) throws IOException {
        headers.getClass();
        // openConnection sits outside the try. If it throws, there is nothing to disconnect and
        // connection was never set.
        HttpURLConnection httpURLConnection = openConnection(urlString, "POST", headers);
        JSONObject json;
        try {
            // body must be non-null; unlike requestJson there is no body-less form.
            byte[] bytes = body.toString().getBytes(Charsets.UTF_8);
            bytes.getClass();

            // Fixed-length mode sends Content-Length up front and does not buffer the body. The
            // bytes written must match this length exactly.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setFixedLengthStreamingMode(bytes.length);
            // 输出流 写入bytes
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable th) {
                CloseUtils.closeFinally(outputStream, th);
                throw th;
            }
            outputStream.close();
            // The output stream is closed before the status is read, so the whole body has been
            // sent when getResponseCode waits for the reply.
            int responseCode = httpURLConnection.getResponseCode();
            // Non-2xx bodies come from the error stream so the server's JSON error code can still
            // be read. That stream may be null.
            InputStream inputStream = (200 <= responseCode && responseCode < 300)
                    ? httpURLConnection.getInputStream()
                    : httpURLConnection.getErrorStream();
            json = null;
            if (inputStream != null) {
                // readBody may throw for a cancel or an oversized body. The outer catch still
                // disconnects in that case.
                String readBody = readBody(this, inputStream);

                Object parsed;
                try {
                    parsed = new JSONObject(readBody); // 创建JSONObject
                } catch (Throwable th) {
                    parsed = new Failure(th);
                }

                // An unparsable body leaves json null instead of throwing here.
                if (parsed instanceof Failure) {
                    parsed = null;
                }
                json = (JSONObject) parsed;
            }
            // A missing or JSON-null "code" counts as success.
            String code = (json == null || json.isNull("code")) ? "" : json.optString("code");
            // A code stored as a number comes back as its text from optString, so it also counts
            // as non-blank.
            code.getClass();
            // A non-blank code fails even on a 2xx status. For example, HTTP 200 with
            // {"code":"E1"} throws, while HTTP 200 with {} is returned.
            if (200 > responseCode || responseCode >= 300 || !StringHelpers.isBlank(code)) {
                throw new HttpException(responseCode, stage, code);
            }
            // Reached on a 2xx status with no code when the body was absent or unparsable.
            if (json == null) {
                throw new HttpException(responseCode, stage, "InvalidResponse");
            }
        } catch (Throwable error) {
            // Every exit path disconnects and clears connection.
            httpURLConnection.disconnect();// 断开连接
            this.connection = null;
            throw error;
        }
        // The success path repeats the cleanup of the catch block, so the connection is released
        // exactly once either way.
        httpURLConnection.disconnect();
        this.connection = null;
        return json;
    }

    // 发起请求
    public final String requestText(String urlString, String method, byte[] content,
                                    String contentType, Map<String, String> headers,
                                    ValueFunction update) throws IOException {
        headers.getClass();
        // A cancel or a refused URL throws before the try, so finally never sees a half-built
        // connection.
        HttpURLConnection httpURLConnection = openConnection(urlString, method, headers);
        try {
            OutputStream outputStream;
            // A null content sends no body and no Content-Type, as for a plain GET.
            if (content != null) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", contentType);
                httpURLConnection.setFixedLengthStreamingMode(content.length);
                outputStream = httpURLConnection.getOutputStream();

                try {
                    outputStream.write(content);
                } catch (Throwable th) {
                    CloseUtils.closeFinally(outputStream, th);
                    throw th;
                }
                outputStream.close();
            }

            // getResponseCode sends the request and waits for the status line. The header fields
            // below are read from that same response.
            int status = httpURLConnection.getResponseCode();
            Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();// 响应头

            headerFields.getClass();
            // Set-Cookie is matched ignoring case because header name case can vary. The null key
            // holds the status line and is skipped.
            Map<String, List<String>> cookieMap = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                String key = entry.getKey();
                if (key == null) continue;

                if (key.equalsIgnoreCase("Set-Cookie")) {
                    cookieMap.put(entry.getKey(), entry.getValue());
                }
            }
            Iterable<List<String>> cookies = cookieMap.values();
            cookies.getClass();
            // Several Set-Cookie entries that differ only in case are merged into one flat list,
            // keeping each entry's value order.
            ArrayList arrayList = new ArrayList();
            for (List<String> values : cookies) {
                CollectionUtils.addAllTo(arrayList, values);
            }
            // Each Set-Cookie value goes to update on its own, in header order, and before the
            // status is checked, so error responses deliver cookies too. With no callback they are
            // dropped.
            for (Object cookie : arrayList) {
                String cookieString = (String) cookie;
                if (update != null) {
                    cookieString.getClass();
                    update.invoke(cookieString);
                }
            }

            // Only a 2xx body is read. Other statuses throw without reading the body.
            if (200 <= status && status < 300) {
                InputStream inputStream = httpURLConnection.getInputStream();
                inputStream.getClass();
                return readBody(this, inputStream);
            }

            // 401 and 403 ask the user to log in again. Other statuses report the code, e.g. "HTTP
            // 500".
            String msg = ListUtils.listOf(new Integer[]{
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            HttpURLConnection.HTTP_FORBIDDEN
                    })
                    .contains(Integer.valueOf(status))
                    ? "云盘登录已失效或当前账号无此权限，请重新登录"
                    : "云盘请求失败（HTTP " + status + "）";
            // The body of a failed response is never read. The finally block still disconnects.
            throw new IllegalStateException(msg);
        } finally {
            // finally runs after readBody returns, so the body is fully read before disconnecting.
            httpURLConnection.disconnect();
            this.connection = null;
        }
    }

    // 读取数据流
    public static String readBody(CloudHttpClient client, InputStream inputStream)
            throws IOException {
        // client is required only for its checkCancelled, which is called before every chunk.
        client.getClass();
        String text;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];// 一次读写 8kb
            int read;
            while (true) {
                // Cancellation is checked before every read, so a cancel takes effect within one 8
                // KB chunk or one read timeout.
                client.checkCancelled();
                read = inputStream.read(buffer);

                // A negative count means end of stream; the bytes gathered so far are the whole
                // body.
                if (read < 0) break;
                // The limit is 4 MiB (4194304 bytes). The check runs before writing, so exactly
                // 4194304 bytes pass and one more byte throws.
                if (byteArrayOutputStream.size() + read > 4194304) {// 防止响应过大
                    throw new IllegalArgumentException("云盘响应过大，请缩小查询范围");
                }

                byteArrayOutputStream.write(buffer, 0, read);// 写入到byteArrayOutputStream
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            text = byteArrayOutputStream.toString("UTF-8");
        } catch (Throwable error) {
            CloseUtils.closeFinally(inputStream, error);
            throw error;
        }
        // The success path closes the stream here; the failure path closed it above.
        inputStream.close();
        text.getClass();
        return text;
    }

    // 建立连接
    public final HttpURLConnection openConnection(String urlString, String requestMethod,
                                                   Map<String, String> headers) {
        try {
            urlString.getClass();
            headers.getClass();
            // Checked before the URL is even parsed, so a cancelled client does no network work.
            checkCancelled();

            String urlProto = new URL(urlString).getProtocol();
            // Non-HTTPS URLs are refused: Toaster.fail throws, so null is never returned.
            if (!Checks.areEqual(urlProto, "https")) {
                Toaster.fail("云盘连接必须使用 HTTPS");
                return null;
            }

            URLConnection urlConn = new URL(urlString).openConnection();

            urlConn.getClass();
            HttpURLConnection urlConnection = (HttpURLConnection) urlConn;

            urlConnection.setRequestMethod(requestMethod);   // 请求方法
            // The connect timeout is 15 s. The read timeout of 30 s bounds each blocking read, not
            // the whole transfer.
            urlConnection.setConnectTimeout(15000);          // 连接超时
            urlConnection.setReadTimeout(30000);             // 读取超时
            // Redirects are not followed, so a 3xx status reaches callers as a non-2xx response.
            urlConnection.setInstanceFollowRedirects(false); // 重定向
            urlConnection.setUseCaches(false);               // 缓存
            urlConnection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");// UA
            // Caller headers are applied after these defaults, so a caller's User-Agent or Accept
            // replaces them.
            urlConnection.setRequestProperty("Accept", "application/json"); // 控制body格式

            // Every value is checked as it is applied. An earlier header may already be set when a
            // later one is refused, but the connection is then never recorded.
            for (Map.Entry<String, String> header : headers.entrySet()) {// 添加请求头
                String key = header.getKey();
                String value = header.getValue();
                // A CR or LF in a value could start an extra header line, so the whole request is
                // refused; Toaster.fail throws.
                if (StringHelpers.contains(value, '\r') || StringHelpers.contains(value, '\n')) {
                    Toaster.fail("Failed requirement.");
                    return null;
                } else {
                    urlConnection.setRequestProperty(key, value);
                }
            }
            // Recorded only after every header is set. The request methods clear it when they
            // finish.
            this.connection = urlConnection;
            return urlConnection;
        } catch (IOException e) {
            // MalformedURLException and other IOExceptions from parsing or opening propagate
            // unchanged without being declared.
            throw sneakyThrow(e);
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception is thrown as is. The return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
