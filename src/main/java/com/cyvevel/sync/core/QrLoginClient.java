/*
 * Runs a QR-code login for one CloudProvider. requestQrCode fetches a code to show, and
 * pollLoginStatus is then called with it until it returns a CloudQrState with state 6 and a JSON
 * credential: a refresh_token for ALI, or a cookie header for QUARK (BAIDU only reaches a failure
 * call). Every request goes through fetchFollowingRedirects, which checks each hop for HTTPS on
 * port 443 and an allowed provider host. It follows redirects within six requests and stores
 * response cookies in a private CookieManager, which getCookieHeader reads back for the next
 * request. The authorize step, the confirmed ALI login data and the QUARK service ticket are kept
 * in fields, so a retried poll skips the steps that are already done.
 */
package com.cyvevel.sync.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrLoginClient {

    /**
     * Chooses the branch in every method and supplies the Referer header and the host allow-list
     * used on every hop.
     */
    public final CloudProvider provider;
    public final CloudHttpClient reader;
    /**
     * A null store makes CookieManager use its default in-memory store. ACCEPT_ORIGINAL_SERVER
     * rejects cookies whose domain does not match the server that sent them. Access is
     * synchronized on this object in fetchFollowingRedirects and getCookieHeader.
     */
    public final CookieManager cookieManager;
    /**
     * Names the current step and is passed into every HttpException. It is volatile, so a thread
     * other than the one doing the requests sees the latest step.
     */
    public volatile String stage;
    public volatile String statusMessage;
    /**
     * When true, fetchFollowingRedirects stops before the next hop and on the next buffer read,
     * and it skips storing cookies from a response that has already arrived.
     */
    public volatile boolean cancelled;
    /**
     * Set only after the authorize fetch returns, so a failed authorize attempt is tried again on
     * the next requestQrCode or ALI exchange.
     */
    public boolean authorized;
    /**
     * Holds the ALI data from the poll that saw CONFIRMED. Later polls reuse it instead of
     * querying again, so a failed token exchange can be retried without a new scan.
     */
    public JSONObject cachedLoginData;
    /**
     * Built once from fixed parameters. It is fetched to set up the session cookies and is also
     * sent as the Referer of the token_login request.
     */
    public final String authorizeUrl;
    /**
     * Shared query parameters for both the ALI generate call and the ALI query call.
     */
    public final Map generateParams;
    /**
     * Set once a QUARK service ticket arrives. Later polls go straight to exchangeQuarkTicket
     * instead of asking for a ticket again.
     */
    public String quarkTicket;

    public QrLoginClient(CloudProvider provider) {
        this.provider = provider;
        this.reader = new CloudHttpClient();
        this.cookieManager = new CookieManager((CookieStore) null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        this.stage = "generate";
        this.statusMessage = "";
        // The base URL has no '?', so the check picks "?" and the parameter entries follow, joined
        // with "&".
        this.authorizeUrl = StringBuilders.concat("https://auth.alipan.com/v2/oauth/authorize", StringHelpers.contains("https://auth.alipan.com/v2/oauth/authorize", '?') ? "&" : "?", CollectionUtils.joinToString(MapUtils.mapOf(new Pair("client_id", ""), new Pair("redirect_uri", "https://www.alipan.com/sign/callback"), new Pair("response_type", "code"), new Pair("login_type", "custom"), new Pair("state", "{\"origin\":\"https://www.alipan.com\"}")).entrySet(), "&", new Callback(7), 30));
        this.generateParams = MapUtils.mapOf(new Pair("appName", "aliyun_drive"), new Pair("fromSite", "52"), new Pair("appEntrance", "web"));
    }

    /**
     * Returns the code to display for the provider. The ALI branch first makes sure the authorize
     * page has been fetched so its cookies go with the generate request.
     */
    public final QrCodeData requestQrCode() throws IOException, URISyntaxException, JSONException {
        JSONObject tokenResponse;
        switch (this.provider) {
            case ALI:
                if (!this.authorized) {
                    this.stage = "ali-authorize";
                    this.fetchFollowingRedirects(this.authorizeUrl, "application/x-www-form-urlencoded", this.provider.referer, null);
                    this.authorized = true;
                }
                this.stage = "ali-generate";
                // Flags 14 include bit 2, so no body is sent and the call is a GET. The code data
                // sits under content.data of the response.
                JSONObject data = postApi(this, StringBuilders.concat("https://passport.aliyundrive.com/newlogin/qrcode/generate.do", StringHelpers.contains("https://passport.aliyundrive.com/newlogin/qrcode/generate.do", '?') ? "&" : "?", CollectionUtils.joinToString(this.generateParams.entrySet(), "&", new Callback(7), 30)), null, 14).getJSONObject("content").getJSONObject("data");
                String imageUrl = data.getString("codeContent");
                URI qrUri = new URI(imageUrl);
                // The code content is used as an image URL only if it is HTTPS on the same
                // passport host the generate request went to.
                if (!Checks.areEqual(qrUri.getScheme(), "https") || !Checks.areEqual(qrUri.getHost(), "passport.aliyundrive.com")) {
                    Assertions.fail("");
                    return null;
                }
                return new QrCodeData(Objects.requireNonNull(imageUrl), null, Objects.requireNonNull(data.getString("")), data.get("").toString(), 0L, 18);
            case QUARK:
                // A fresh set of common parameters, with a new request_id, is sent on each token
                // request.
                tokenResponse = postApi(this, StorageUtils.withQuery("https://uop.quark.cn/cas/ajax/getTokenForQrcodeLogin", buildCommonParams()), null, 14);
                // Status 2000000 is the only status accepted here as success. Any other status
                // goes to the failure call.
                if (tokenResponse.optInt("status") == 2000000) {
                    String token = tokenResponse.getJSONObject("data").getJSONObject("members").getString("token");
                    // The image string is built by putting the token and fixed client parameters
                    // into a query, and the token is also kept in QrCodeData for polling.
                    String image = StorageUtils.withQuery("", MapUtils.mapOf(new Pair("token", token), new Pair("client_id", "532"), new Pair("", "weblogin"), new Pair("uc_param_str", ""), new Pair("", "")));
                    return new QrCodeData(image, null, Objects.requireNonNull(token), null, 0L, 26);
                }
                Assertions.fail("");
                return null;
            case BAIDU:
                Assertions.fail("\u767e\u5ea6\u767b\u5f55\u8bf7\u4f7f\u7528\u5b98\u65b9\u4e8c\u7ef4\u7801\u7ec4\u4ef6");
                return null;
            default:
                throw new NoWhenBranchException();
        }
    }

    /**
     * Declares no checked exceptions. Every Throwable raised inside, including IOException and
     * JSONException, is rethrown as is through sneakyThrow.
     */
    public final CloudQrState pollLoginStatus(QrCodeData qrData) {
        try {
            switch (this.provider) {
                case ALI: {
                    this.stage = "";
                    JSONObject data = this.cachedLoginData;
                    // Confirmed data from an earlier poll skips the query, so only the exchange
                    // below runs again.
                    if (data == null) {
                        String queryUrl = StorageUtils.withQuery("https://passport.aliyundrive.com/newlogin/qrcode/query.do", this.generateParams);
                        // Flags 12 leave bit 2 clear, so the form-encoded token and extra values
                        // of qrData are POSTed with the form content type.
                        JSONObject response = postApi(this, queryUrl, StorageUtils.encodeForm(MapUtils.mapOf(new Pair("", qrData.token), new Pair("", qrData.extra))), 12);
                        data = response.getJSONObject("content").getJSONObject("data");
                    }
                    String status = data.optString("qrCodeStatus");
                    // A missing status comes back from optString as an empty string, which falls
                    // through to the default branch and state 7.
                    if (status == null) {
                        return new CloudQrState(7, null);
                    }
                    switch (status) {
                        case "EXPIRED":
                        case "CANCELED":
                            return new CloudQrState(3, null);
                        // Both spellings of the scanned status map to state 5.
                        case "SCANED":
                        case "SCANNED":
                            return new CloudQrState(5, null);
                        case "CONFIRMED":
                            // The data is cached before any exchange request, so an exception
                            // later in this branch still lets the next poll resume from here.
                            this.cachedLoginData = data;
                            this.stage = "ali-exchange";
                            // One field of data is Base64-decoded and read as UTF-8 JSON, and the
                            // credential comes from its pds_login_result object.
                            byte[] decoded = Base64.getDecoder().decode(data.getString(""));
                            Charset charset = Charsets.UTF_8;
                            JSONObject loginResult = new JSONObject(new String(decoded, charset)).getJSONObject("pds_login_result");
                            String refreshToken = loginResult.optString("refreshToken");
                            if (StringHelpers.isBlank(refreshToken)) {
                                // The camelCase key is tried first. The snake_case key is the
                                // fallback when it is missing or blank.
                                refreshToken = loginResult.optString("refresh_token");
                            }
                            JSONObject credentials;
                            // No refresh token in the login result, so the access token is
                            // exchanged for one. The steps are: the authorize cookies, a
                            // token_login POST, an HTTPS goto URL on an allowed host, its code
                            // parameter, and then the token endpoint.
                            if (StringHelpers.isBlank(refreshToken)) {
                                if (!this.authorized) {
                                    this.stage = "ali-authorize";
                                    this.fetchFollowingRedirects(this.authorizeUrl, "application/x-www-form-urlencoded", this.provider.referer, null);
                                    this.authorized = true;
                                }
                                this.stage = "ali-exchange";
                                String tokenJson = new JSONObject().put("token", loginResult.getString("accessToken")).toString();
                                byte[] bytes = tokenJson.getBytes(charset);
                                // sendRequest throws HttpException for ALI if the JSON carries a
                                // non-blank code, so reaching getString means no error code came
                                // back.
                                String gotoUrl = this.sendRequest("https://auth.alipan.com/v2/oauth/token_login", "application/json", this.authorizeUrl, bytes).getString("goto");
                                URI uri = new URI(gotoUrl);
                                if (!Checks.areEqual(uri.getScheme(), "https")) {
                                    Assertions.fail("\u963f\u91cc\u767b\u5f55\u54cd\u5e94\u65e0\u6548\uff0c\u8bf7\u5237\u65b0");
                                    return null;
                                }
                                String host = uri.getHost();
                                // A goto URL without a host is checked as an empty string and does
                                // not pass the allowed-host test.
                                if (!this.provider.isAllowedHost(host == null ? "" : host)) {
                                    Assertions.fail("\u963f\u91cc\u767b\u5f55\u54cd\u5e94\u65e0\u6548\uff0c\u8bf7\u5237\u65b0");
                                    return null;
                                }
                                // The raw query keeps percent-encoding, so the code value is
                                // decoded exactly once, when the token request is built.
                                String rawQuery = uri.getRawQuery();
                                List queryParts = StringHelpers.split(rawQuery == null ? "" : rawQuery, new char[]{}, 0);
                                Iterator iterator = queryParts.iterator();
                                String code = null;
                                while (iterator.hasNext()) {
                                    String element = (String) iterator.next();
                                    if (StringHelpers.startsWith(element, "code=", false)) {
                                        code = element;
                                        break;
                                    }
                                }
                                // Only the text after the first '=' is kept. For example, a part
                                // code=ab%2Bc gives ab%2Bc, which is later decoded to ab+c.
                                String codeValue = code != null ? StringHelpers.substringAfter(code, '=') : null;
                                String authCode = codeValue != null ? codeValue : "";
                                // A missing code becomes an empty string here, so the missing and
                                // the blank case both reach the same failure call.
                                if (StringHelpers.isBlank(authCode)) {
                                    Assertions.fail("\u963f\u91cc\u767b\u5f55\u5c1a\u672a\u5b8c\u6210\uff0c\u8bf7\u5237\u65b0");
                                    return null;
                                }
                                this.stage = "ali-token";
                                String tokenRequest = (new JSONObject()).put("client_id", "").put("code", URLDecoder.decode(authCode, "UTF-8")).toString();
                                // Flags 8 keep the body and select the JSON content type, so the
                                // token request is POSTed as JSON.
                                JSONObject tokenResponse = postApi(this, "https://api.aliyundrive.com/token/get", tokenRequest.getBytes(Charsets.UTF_8), 8);
                                // Only refresh_token is copied from the response, so both paths
                                // return the same credential shape.
                                credentials = (new JSONObject()).put("refresh_token", tokenResponse.getString("refresh_token"));
                            } else {
                                credentials = (new JSONObject()).put("refresh_token", refreshToken);
                            }
                            return new CloudQrState(6, credentials);
                        default:
                            // Any status not listed above gives state 7.
                            return new CloudQrState(7, null);
                    }
                }
                case QUARK: {
                    this.stage = "quark-poll";
                    String savedTicket = this.quarkTicket;
                    if (savedTicket != null) {
                        // A ticket from an earlier poll goes straight to the exchange, which may
                        // have failed before.
                        return this.exchangeQuarkTicket(savedTicket);
                    }
                    Map commonParams = buildCommonParams();
                    String token = qrData.token;
                    Map queryParams;
                    // The token goes into a copy of the common parameters, so the insertion order
                    // is kept and the token comes last.
                    if (commonParams.isEmpty()) {
                        queryParams = Collections.singletonMap("token", token);
                    } else {
                        LinkedHashMap merged = new LinkedHashMap<>(commonParams);
                        merged.put("token", token);
                        queryParams = merged;
                    }
                    String ticketUrl = StringBuilders.concat("https://uop.quark.cn/cas/ajax/getServiceTicketByQrcodeToken", StringHelpers.contains("https://uop.quark.cn/cas/ajax/getServiceTicketByQrcodeToken", '?') ? "&" : "?", CollectionUtils.joinToString(queryParams.entrySet(), "&", new Callback(7), 30));
                    JSONObject response = postApi(this, ticketUrl, null, 14);
                    JSONObject dataObject = response.optJSONObject("data");
                    JSONObject members;
                    String ticket;
                    // The ticket is read from data.members.service_ticket. Any missing level gives
                    // null, which is then turned into an empty string.
                    if (dataObject != null && (members = dataObject.optJSONObject("members")) != null) {
                        ticket = members.optString("service_ticket");
                    } else {
                        ticket = null;
                    }
                    if (ticket == null) {
                        ticket = "";
                    }
                    // The ticket is stored before the exchange, so if the exchange throws, the
                    // next poll retries it without asking for a new ticket.
                    if (response.optInt("status") == 2000000 && !StringHelpers.isBlank(ticket)) {
                        this.quarkTicket = ticket;
                        return this.exchangeQuarkTicket(ticket);
                    }
                    // These three status values are treated the same way as an expired or canceled
                    // ALI code, giving state 3.
                    if (ListUtils.setOf(new Integer[]{50004002, 50004003, 50004004}).contains(response.optInt("status"))) {
                        return new CloudQrState(3, null);
                    }
                    return new CloudQrState(7, null);
                }
                case BAIDU:
                    Assertions.fail("\u767e\u5ea6\u767b\u5f55\u8bf7\u4f7f\u7528\u5b98\u65b9\u4e8c\u7ef4\u7801\u7ec4\u4ef6");
                    return null;
                default:
                    throw new NoWhenBranchException();
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns, and the throw only satisfies the compiler's check that
            // this path ends.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sends the service ticket to the account-info endpoint, so that any Set-Cookie headers in the
     * response are stored along the way. It then builds the cookie header for the drive file-sort
     * URL and requires a success flag and at least one credential cookie.
     */
    public final CloudQrState exchangeQuarkTicket(String serviceTicket) throws IOException, URISyntaxException, JSONException {
        this.stage = "quark-exchange";
        Map accountParams = MapUtils.mapOf(new Pair("", serviceTicket), new Pair("", "scan"));
        // Flags 14 below drop any body, so the ticket travels only in the query of a GET.
        String accountUrl = StringBuilders.concat("https://pan.quark.cn/account/info", StringHelpers.contains("https://pan.quark.cn/account/info", '?') ? "&" : "?", CollectionUtils.joinToString(accountParams.entrySet(), "&", new Callback(7), 30));
        JSONObject response = postApi(this, accountUrl, null, 14);
        String responseCode = response.optString("code");
        String regex = "";
        Pattern pattern = Pattern.compile(regex);
        // A response code that does not match the pattern is treated as missing and reported as
        // Unknown.
        String matchedCode = pattern.matcher(responseCode).matches() ? responseCode : null;
        String codeText = matchedCode != null ? matchedCode : "";
        // Built from every stored cookie that matches this drive URL, not only the ones set by the
        // account-info response.
        String credentialCookie = this.getCookieHeader("https://drive-pc.quark.cn/1/clouddrive/file/sort");
        List<String> cookieParts = StringHelpers.split(credentialCookie, new char[]{}, 0);
        List credentialNames = new ArrayList();
        for (String item : cookieParts) {
            // Each part is trimmed and split into at most two pieces. It counts only if there are
            // exactly two, the first is one of the accepted names, and the second is not blank
            // once quotes are trimmed.
            List<String> cookieItems = StringHelpers.split(StringHelpers.trim(item).toString(), new char[]{}, 2);
            if (cookieItems.size() != 2 || !ListUtils.setOf(new String[]{"", "__puus"}).contains(cookieItems.get(0)) || StringHelpers.isBlank(StringHelpers.trim(cookieItems.get(1), '"')))
                cookieItems = null;
            if (cookieItems != null) {
                String key = (String) CollectionUtils.first(cookieItems);
                if (key != null)
                    credentialNames.add(key);
            }
        }
        // The names are deduplicated in first-seen order and then sorted, so the status message
        // lists each cookie once, in a fixed order.
        Collection cookieKeys = CollectionUtils.sorted(CollectionUtils.toList(new LinkedHashSet(credentialNames)));
        boolean success = response.optBoolean("success");
        if (StringHelpers.isBlank(codeText))
            codeText = "Unknown";
        String cookieKeyText = CollectionUtils.joinToString(cookieKeys, ",", null, 62);
        StringBuilder sb = new StringBuilder();
        sb.append("exchange success=");
        sb.append(success);
        sb.append(" code=");
        sb.append(codeText);
        sb.append(" credentialCookies=");
        // A finished message reads, for example, "exchange success=true code=Unknown
        // credentialCookies=__puus".
        sb.append(StringHelpers.isBlank(cookieKeyText) ? "none" : cookieKeyText);
        // statusMessage is written before the checks, so it still describes the attempt when a
        // check below fails.
        this.statusMessage = sb.toString();
        if (!response.optBoolean("success")) {
            Assertions.fail("");
            return null;
        }
        this.stage = "quark-cookie";
        // A success response without any accepted credential cookie still fails.
        if (cookieKeys.isEmpty()) {
            Assertions.fail("");
            return null;
        }
        // The whole cookie header is returned, including cookies that are not credential cookies.
        return new CloudQrState(6, (new JSONObject()).put("cookie", credentialCookie));
    }

    /**
     * Decodes the response body as UTF-8 JSON. A JSON null code counts as empty. For ALI, any
     * non-blank code throws HttpException with status 200 and the current stage, while other
     * providers get the record whatever its code.
     */
    public final JSONObject sendRequest(String urlStr, String contentType, String referer, byte[] body) throws IOException, URISyntaxException, JSONException {
        JSONObject record = new JSONObject(new String(this.fetchFollowingRedirects(urlStr, contentType, referer, body), Charsets.UTF_8));
        String code = record.isNull("code") ? "" : record.optString("code");
        if (this.provider == CloudProvider.ALI && !StringHelpers.isBlank(code))
            throw new HttpException(200, this.stage, code);
        return record;
    }

    /**
     * Makes up to six requests. Each redirect uses one, so at most five redirects can be followed
     * before a final response must arrive. It returns the body of the first response with a 2xx
     * status.
     */
    public final byte[] fetchFollowingRedirects(String url, String contentType, String referer, byte[] body) throws IOException, URISyntaxException {
        String currentUrl = url;
        byte[] currentBody = body;
        for (int i = 0; i < 6; i++) {
            this.reader.checkCancelled();
            if (this.cancelled) {
                Assertions.fail("");
                return null;
            }
            URI uri = new URI(currentUrl);
            // Every hop is checked, redirect targets included: HTTPS only, no user info, default
            // port or 443, and a host the provider allows. A null host is checked as an empty
            // string.
            if (!Checks.areEqual(uri.getScheme(), "https") || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) || !this.provider.isAllowedHost(uri.getHost() == null ? "" : uri.getHost())) {
                Assertions.failArgument("\u767b\u5f55\u5730\u5740\u65e0\u6548");
                return null;
            }

            Pair[] headerPairs = new Pair[2];
            headerPairs[0] = new Pair("Referer", referer);
            // Cookies are looked up for the current hop's URL, so a redirect to another allowed
            // host sends that host's cookies.
            String cookieHeader = this.getCookieHeader(currentUrl);
            headerPairs[1] = new Pair("Cookie", cookieHeader);

            Map requestProperties = MapUtils.mapOf(headerPairs);

            // The method follows the body. A body that is dropped after a redirect turns the next
            // hop into a GET.
            String method = (currentBody == null) ? "GET" : "POST";
            HttpURLConnection conn = this.reader.openConnection(currentUrl, method, requestProperties);

            try {
                if (currentBody != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    // The exact body length is declared, so the connection streams the body
                    // instead of buffering it.
                    conn.setFixedLengthStreamingMode(currentBody.length);
                    OutputStream os = conn.getOutputStream();
                    try {
                        os.write(currentBody);
                    } catch (Throwable throwable) {
                        // If the write fails, the stream is closed while keeping the first error,
                        // which is then rethrown.
                        CloseUtils.closeFinally(os, throwable);
                        throw throwable;
                    }
                    os.close();
                }
                int code = conn.getResponseCode();
                // Cookies are stored under the same lock that getCookieHeader takes, so a cookie
                // header is never built during an update. Cookies from a cancelled fetch are
                // discarded.
                synchronized (this.cookieManager) {
                    CookieManager cookieManager = this.cookieManager;
                    if (!this.cancelled) {
                        Map<String, List<String>> headerFields = conn.getHeaderFields();
                        Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
                        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            // the status line is reported under a null key
                            if (entry.getKey() != null) {
                                responseHeaders.put(entry.getKey(), entry.getValue());
                            }
                        }
                        // CookieManager.put reads the Set-Cookie headers of the response and files
                        // the cookies under the current hop's URI.
                        cookieManager.put(uri, responseHeaders);
                    }
                }
                boolean redirect = ListUtils.setOf(new Integer[] { Integer.valueOf(301), Integer.valueOf(302), Integer.valueOf(303), Integer.valueOf(307), Integer.valueOf(308) }).contains(Integer.valueOf(code));
                if (redirect) {
                    String location = conn.getHeaderField("Location");
                    if (location == null)
                        throw new IllegalStateException("\u767b\u5f55\u8df3\u8f6c\u65e0\u6548");
                    // The Location value may be relative and is resolved against the current hop.
                    // The next iteration checks it like any other hop.
                    URI nextUri = uri.resolve(location);
                    currentUrl = nextUri.toString();
                    // After 301, 302 or 303 the body is dropped and the next hop is a GET. After
                    // 307 or 308 the same body is POSTed again.
                    if (ListUtils.setOf(new Integer[] { Integer.valueOf(301), Integer.valueOf(302), Integer.valueOf(303) }).contains(Integer.valueOf(code)))
                        currentBody = null;
                } else {
                    // For ALI, an error status is reported through HttpException with the HTTP
                    // status, the stage and the code from the JSON error body. The code is empty
                    // when there is no body, when parsing fails or when the code is JSON null.
                    if (this.provider == CloudProvider.ALI && (200 > code || code >= 300)) {
                        InputStream error = conn.getErrorStream();
                        String errorCode;
                        if (error != null) {
                            Object parsed;
                            try {
                                JSONObject record = new JSONObject(CloudHttpClient.readBody(this.reader, error));
                                if (record.isNull("code")) {
                                    parsed = "";
                                } else {
                                    parsed = record.optString("code");
                                }
                            } catch (Throwable parseError) {
                                parsed = new Failure(parseError);
                            }
                            errorCode = (String) ((parsed instanceof Failure) ? null : parsed);
                        } else {
                            errorCode = null;
                        }
                        String reportedCode = (errorCode != null) ? errorCode : "";
                        throw new HttpException(code, this.stage, reportedCode);
                    }
                    // Other providers get an IllegalStateException built from the status code
                    // alone.
                    if (200 > code || code >= 300) {
                        throw new IllegalStateException("" + code + "");
                    }
                    byte[] responseBytes;
                    // The body is read in 8192-byte chunks with a cancellation check before each
                    // read.
                    InputStream inputStream = conn.getInputStream();
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        while (true) {
                            this.reader.checkCancelled();
                            if (this.cancelled) {
                                throw new IllegalStateException("");
                            }
                            int read = inputStream.read(buffer);
                            if (read < 0)
                                break;
                            // The limit is 2097152 bytes (2 × 1024 × 1024). It is checked before
                            // each chunk is written, so a chunk that would pass the limit throws
                            // instead.
                            if (bytes.size() + read > 2097152)
                                throw new IllegalStateException("\u767b\u5f55\u54cd\u5e94\u65e0\u6548");
                            bytes.write(buffer, 0, read);
                        }
                        responseBytes = bytes.toByteArray();
                    } catch (Throwable throwable) {
                        CloseUtils.closeFinally(inputStream, throwable);
                        throw throwable;
                    }
                    inputStream.close();
                    return responseBytes;
                }
            } finally {
                // Runs for every hop, including redirects, error statuses and exceptions.
                conn.disconnect();
            }
        }
        // Reached only when all six requests were redirects.
        Assertions.fail("\u767b\u5f55\u8df3\u8f6c\u8fc7\u591a\uff0c\u8bf7\u5237\u65b0\u4e8c\u7ef4\u7801");
        return null;
    }

    // flag bit 2 drops the body, flag bit 4 selects form encoding instead of JSON
    public static JSONObject postApi(QrLoginClient client, String url, byte[] body, int flags) throws IOException, URISyntaxException, JSONException {
        // For example, flags 14 (8+4+2) send no body with the form content type, 12 (8+4) send the
        // body as a form, and 8 sends the body as JSON. Bit 8 is not read here.
        byte[] sentBody = (flags & 2) != 0 ? null : body;
        String contentType = (flags & 4) != 0 ? "application/x-www-form-urlencoded" : "application/json";
        // The Referer is always the provider's fixed referer value.
        String referer = client.provider.referer;
        return client.sendRequest(url, contentType, referer, sentBody);
    }

    /**
     * Builds a new map with a fresh random UUID as request_id on each call.
     */
    public static Map buildCommonParams() {
        return MapUtils.mapOf(new Pair("client_id", "532"), new Pair("", "1.2"), new Pair("request_id", UUID.randomUUID().toString()));
    }

    /**
     * Asks the cookie manager which cookies apply to the URL and joins every value under a header
     * named Cookie, in any letter case, with "; ". The lock is shared with the cookie storage in
     * fetchFollowingRedirects.
     */
    public final String getCookieHeader(String url) throws IOException, URISyntaxException {
        String cookieStr;
        synchronized (this.cookieManager) {
            // An empty request-header map is passed, so the result depends only on the stored
            // cookies and the URL.
            Map cookies = this.cookieManager.get(new URI(url), EmptyMaps.INSTANCE);
            List<Object> cookieList = new ArrayList<>();
            for (Object item : cookies.entrySet()) {
                Map.Entry cookieEntry = (Map.Entry) item;
                if (StringHelpers.equalsIgnoreCase((String) cookieEntry.getKey(), "Cookie"))
                    cookieList.add(cookieEntry);
            }
            List cookieValues = new ArrayList();
            for (Object cookieHeader : cookieList) {
                Object values = ((Map.Entry) cookieHeader).getValue();
                CollectionUtils.addAll(cookieValues, (Iterable) values);
            }
            cookieStr = CollectionUtils.joinToString(cookieValues, "; ", null, 62);
        }
        return cookieStr;
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable can be thrown
     * without being declared. The cast is unchecked and does no check at runtime, so the original
     * exception comes out unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
