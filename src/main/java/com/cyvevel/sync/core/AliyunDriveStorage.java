/*
 * Acts as the cloud session for an Aliyun Drive account by keeping a JSON config of tokens, drive
 * ids and device keys, and turning folder listing, download, trash, rename and chunked upload into
 * signed POST calls to the drive API. Every file operation first goes through ensureSession, which
 * refreshes the access token, looks up the user's drives, creates a device key pair once and
 * registers a device session. Node ids carry the drive id, so resolveFileLocation can send each
 * call to the main drive or the backup drive. Signed headers come from an ECDSA signature over the
 * device and user ids, built inline with BouncyCastle primitives.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.math.raw.Mod;
import org.bouncycastle.math.raw.Nat;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AliyunDriveStorage implements CloudSession {
    /**
     * Static, so it serializes ensureSession across every instance, not just one account.
     */
    public static final Object LOCK = new Object();

    /**
     * Mutable account state that ensureSession fills in (tokens, drive ids, user id, device id and
     * key, label) and saves through configStore; the other methods read it.
     */
    public final JSONObject config;

    public final CloudHttpClient httpClient;

    public final DriveContext configStore;

    public final CredentialSource credentialSource;

    public final CloudProvider driveType;

    /**
     * True only once a device session has been created; together with tokenExpiresAt it lets
     * ensureSession skip all network work.
     */
    public boolean sessionReady;

    public long tokenExpiresAt;

    public AliyunDriveStorage(JSONObject config, CloudHttpClient httpClient, DriveContext configStore, CredentialSource credentialSource) {
        this.config = config;
        this.httpClient = httpClient;
        this.configStore = configStore;
        this.credentialSource = credentialSource;
        this.driveType = CloudProvider.ALI;
    }

    /**
     * Must run before any signed call, because buildSignedHeaders reads user_id, device_id and
     * device_key, which only this method sets.
     */
    public final void ensureSession() throws IOException, JSONException {
        synchronized (LOCK) {
            if (this.sessionReady && System.currentTimeMillis() < this.tokenExpiresAt) {
                return;
            }
            // Stored credentials overwrite any config keys of the same name before the refresh, so
            // a refresh token saved elsewhere takes effect.
            JSONObject additional = (JSONObject) this.credentialSource.storedCredentials();
            if (additional != null) {
                Iterator<String> keys = additional.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    this.config.put(key, additional.get(key));
                }
            }
            // getString throws JSONException when no refresh_token is present, so an account that
            // never logged in fails here.
            JSONObject refreshBody = new JSONObject().put("refresh_token", this.config.getString("refresh_token")).put("grant_type", "refresh_token");
            JSONObject token = this.httpClient.postJson("https://auth.alipan.com/v2/account/token", "refresh", refreshBody, EmptyMaps.INSTANCE);
            String accessToken = token.optString("access_token");
            // A response without an access token skips the whole block and ends in the
            // IllegalStateException at the bottom.
            if (!StringHelpers.isBlank(accessToken)) {
                this.config.put("access_token", token.getString("access_token"));
                String newRefreshToken = token.optString("refresh_token");
                // When the server returns no new refresh token, the old one is kept for the next
                // refresh.
                if (!StringHelpers.isBlank(newRefreshToken)) {
                    this.config.put("refresh_token", token.getString("refresh_token"));
                }
                // For example, expires_in 7200 gives a deadline of now plus 7080 s, and expires_in
                // 100 gives now plus 60 s.
                long now = System.currentTimeMillis();
                // Refresh two minutes before expiry, but never sooner than one minute from now
                this.tokenExpiresAt = Math.max(60, token.optInt("expires_in", 7200) - 120) * 1000L + now;
                // Saving right after the refresh keeps a rotated refresh token even if the user
                // lookup below fails.
                this.configStore.save(this.config);
                // Uses the unsigned headers, because signing needs the user_id that only this
                // response supplies.
                JSONObject user = this.httpClient.postJson("https://user.aliyundrive.com/v2/user/get", "user", new JSONObject(), buildHeaders());
                this.config.put("user_id", user.getString("user_id"));
                String defaultDriveId;
                // isNull catches an explicit JSON null, which is then treated like a missing id
                // and not passed to optString.
                if (user.isNull("default_drive_id")) {
                    defaultDriveId = "";
                } else {
                    defaultDriveId = user.optString("default_drive_id");
                }
                String resourceDriveId;
                if (user.isNull("resource_drive_id")) {
                    resourceDriveId = "";
                } else {
                    resourceDriveId = user.optString("resource_drive_id");
                }
                // Example: resource_drive_id empty and default_drive_id "A" gives drive_id "A"; if
                // both are blank the session cannot proceed.
                if (StringHelpers.isBlank(resourceDriveId)) {
                    resourceDriveId = defaultDriveId;
                }
                if (StringHelpers.isBlank(resourceDriveId)) {
                    throw new IllegalStateException("阿里云盘未返回存储空间，请重新登录");
                }
                this.config.put("drive_id", resourceDriveId);
                String backupDriveId;
                if (user.isNull("backup_drive_id")) {
                    backupDriveId = "";
                } else {
                    backupDriveId = user.optString("backup_drive_id");
                }
                // Without an explicit backup drive, the default drive serves as one if it differs from the main drive
                if (StringHelpers.isBlank(backupDriveId)) {
                    // Example: resource "R", default "A", no backup id gives backup "A"; resource
                    // "A", default "A" gives an empty backup.
                    backupDriveId = Checks.areEqual(defaultDriveId, resourceDriveId) ? "" : defaultDriveId;
                }
                this.config.put("backup_drive_id", backupDriveId);
                String nickName = user.optString("nick_name");
                this.config.put("label", StringHelpers.isBlank(nickName) ? this.driveType.defaultLabel : nickName);
                // The device id and key are generated once and persisted, so later sessions reuse
                // the same device identity.
                String deviceId = this.config.optString("device_id");
                if (StringHelpers.isBlank(deviceId)) {
                    this.config.put("device_id", UUID.randomUUID().toString());
                }
                String deviceKey = this.config.optString("device_key");
                if (StringHelpers.isBlank(deviceKey)) {
                    this.config.put("device_key", EcUtils.generateKey());
                }
                this.configStore.save(this.config);
                JSONObject sessionBody = new JSONObject().put("deviceName", "Sync Watch").put("modelName", "Android Watch").put("nonce", 0);
                // The pubKey is derived from the stored device_key, so the server can check the
                // X-Signature headers on later calls against this session.
                JSONObject sessionRequest = sessionBody.put("pubKey", EcUtils.publicKeyFrom(this.config.getString("device_key"))).put("refreshToken", this.config.getString("refresh_token"));
                JSONObject session = this.httpClient.postJson("https://api.alipan.com/users/v1/users/device/create_session", "device-session", sessionRequest, buildSignedHeaders());
                // Only an explicit false result counts as a failure; a response without a result
                // field is accepted.
                if (session.has("result") && !session.optBoolean("result")) {
                    throw new HttpException(200, "device-session", "DeviceLimit");
                }
                this.sessionReady = true;
                return;
            }
            throw new IllegalStateException("阿里云盘登录已失效，请重新登录");
        }
    }

    /**
     * Turns a node id into a (drive id, file id) pair. Plain ids are taken as file ids on the main
     * drive, and prefixed ids are accepted only when their drive is the main drive or a non-blank
     * backup drive.
     */
    public final Pair resolveFileLocation(String path) throws IOException, JSONException {
        ensureSession();
        if (!StringHelpers.startsWith(path, "ali-drive:", false)) {
            String driveId = this.config.getString("drive_id");
            return new Pair(driveId, path);
        }
        // With a limit of 2 parts, only the first colon after the prefix splits, so
        // "ali-drive:D:F" gives ["D", "F"].
        List parts = StringHelpers.split(StringHelpers.removePrefix(path, "ali-drive:"), new char[] { ':' }, 2);
        if (parts.size() == 2 && !StringHelpers.isBlank((CharSequence) parts.get(1))) {
            Iterable candidates = CollectionUtils.listOfNotNull(new String[] { this.config.getString("drive_id"), this.config.optString("backup_drive_id") });
            ArrayList driveIds = new ArrayList<>();
            for (Object candidate : candidates) {
                if (!StringHelpers.isBlank((String) candidate)) {
                    driveIds.add(candidate);
                }
            }
            if (driveIds.contains(parts.get(0))) {
                return new Pair(parts.get(0), parts.get(1));
            }
        }
        Toaster.fail("阿里云盘文件位置已失效，请刷新文件列表");
        return null;
    }

    /**
     * A null driveId targets the main drive. The drive_id is written into the caller's body object
     * itself, since put returns that same object.
     */
    public final JSONObject postApi(String endpoint, String driveId, JSONObject body) throws IOException, JSONException {
        ensureSession();
        String url = "https://api.alipan.com".concat(endpoint);
        JSONObject request = body.put("drive_id", driveId == null ? this.config.getString("drive_id") : driveId);
        LinkedHashMap headers = buildSignedHeaders();
        return this.httpClient.postJson(url, "files", request, headers);
    }

    /**
     * Bearer token plus fixed Origin and Referer headers; used directly only for the user lookup,
     * and as the base of the signed headers.
     */
    public final Map buildHeaders() throws JSONException {
        Pair[] pairs = new Pair[3];
        pairs[0] = new Pair("Authorization", StringBuilders.concat("Bearer ", this.config.getString("access_token")));
        pairs[1] = new Pair("Origin", "https://www.alipan.com");
        pairs[2] = new Pair("Referer", "https://www.alipan.com/");
        return MapUtils.mapOf(pairs);
    }

    /**
     * Signs SHA-256 of "app:device:user:0" with the device private key using ECDSA with a
     * deterministic HMAC-driven nonce, normalizes s to the lower half, finds the recovery id, and
     * adds the signature, device id, request id and client headers to the bearer headers. Checked
     * exceptions are rethrown unchecked.
     */
    public final LinkedHashMap buildSignedHeaders() {
        try {
            Map headers = buildHeaders();
            Pair deviceHeader = new Pair("X-Device-Id", config.getString("device_id"));
            String deviceKey = config.getString("device_key");
            String deviceId = config.getString("device_id");
            String userId = config.getString("user_id");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The trailing 0 matches the nonce 0 sent when the device session is created.
            byte[] message = ("YOUR_APP_ID:" + deviceId + ":" + userId + ":0").getBytes(Charsets.UTF_8);
            byte[] hash = sha256.digest(message);

            // Deterministic nonce generation driven by an HMAC over the private key and the message hash
            SHA256Digest digest = new SHA256Digest();
            HMac hmac = new HMac(digest);
            byte[] v = new byte[32];
            byte[] k = new byte[32];
            // The device key is stored as a hex string and parsed as the private scalar.
            BigInteger privateKey = new BigInteger(deviceKey, 16);
            ECDomainParameters domain = EcUtils.DOMAIN;
            if (domain == null) {
                throw new NullPointerException("'parameters' cannot be null");
            }
            if (privateKey.compareTo(ECConstants.ONE) < 0 || privateKey.compareTo(domain.getN()) >= 0) {
                Toaster.fail("Scalar is not in the interval [1, n - 1]");
                throw null;
            }
            ECPrivateKeyParameters keyHolder = new ECPrivateKeyParameters(privateKey, domain);
            domain.getCurve().getFieldSize();
            BigInteger n = domain.getN();
            int orderBitLength = n.bitLength();
            // If the hash has more bits than the group order, e keeps only the leftmost
            // order-length bits, as ECDSA requires.
            int hashBits = hash.length * 8;
            BigInteger e = new BigInteger(1, hash);
            if (orderBitLength < hashBits) {
                e = e.shiftRight(hashBits - orderBitLength);
            }
            BigInteger d = keyHolder.getD();
            int messageBits = hash.length * 8;
            int modulusBits = n.bitLength();
            BigInteger reducedHash = new BigInteger(1, hash);
            if (messageBits > modulusBits) {
                reducedHash = reducedHash.shiftRight(messageBits - modulusBits);
            }
            // This copy of the hash is also brought below n, because it is fed into the HMAC as a
            // fixed-length scalar.
            if (reducedHash.compareTo(n) >= 0) {
                reducedHash = reducedHash.subtract(n);
            }
            int scalarLength;
            if (n.equals(BigIntegers.ZERO)) {
                scalarLength = 1;
            } else {
                // The byte length of the order; for a 256-bit order this is (256 + 7) / 8 = 32.
                scalarLength = (n.bitLength() + 7) / 8;
            }
            byte[] keyBytes = BigIntegers.asUnsignedByteArray(scalarLength, d);
            byte[] hashBytes = BigIntegers.asUnsignedByteArray(scalarLength, reducedHash);
            // HMAC setup: K starts as zeros and V as ones. Then K = HMAC_K(V, 0, key, hash), V =
            // HMAC_K(V), K = HMAC_K(V, 1, key, hash), V = HMAC_K(V).
            Arrays.fill(k, (byte) 0);
            Arrays.fill(v, (byte) 1);
            hmac.init(new KeyParameter(k));
            hmac.update(v, 0, 32);
            // The separator byte goes straight into the underlying digest, which HMac is feeding
            // at this point, so it lands between V and the key bytes.
            digest.update((byte) 0);
            hmac.update(keyBytes, 0, keyBytes.length);
            hmac.update(hashBytes, 0, hashBytes.length);
            hmac.doFinal(k, 0);
            hmac.init(new KeyParameter(k));
            hmac.update(v, 0, 32);
            hmac.doFinal(v, 0);
            // After doFinal the HMac stays keyed with the current K, so this update starts the
            // second keyed pass without a new init.
            hmac.update(v, 0, 32);
            digest.update((byte) 1);
            hmac.update(keyBytes, 0, keyBytes.length);
            hmac.update(hashBytes, 0, hashBytes.length);
            hmac.doFinal(k, 0);
            hmac.init(new KeyParameter(k));
            hmac.update(v, 0, 32);
            hmac.doFinal(v, 0);
            ECMultiplier multiplier = new FixedPointCombMultiplier();
            while (true) {
                int nonceLength;
                if (n.equals(BigIntegers.ZERO)) {
                    nonceLength = 1;
                } else {
                    nonceLength = (n.bitLength() + 7) / 8;
                }
                byte[] nonceBytes = new byte[nonceLength];
                // Each pass fills the nonce buffer with successive V = HMAC_K(V) blocks of at most
                // 32 bytes.
                while (true) {
                    int chunk;
                    for (int offset = 0; offset < nonceLength; offset += chunk) {
                        hmac.update(v, 0, 32);
                        hmac.doFinal(v, 0);
                        chunk = Math.min(nonceLength - offset, 32);
                        System.arraycopy(v, 0, nonceBytes, offset, chunk);
                    }
                    int nonceBits = nonceLength * 8;
                    int nonceOrderBits = n.bitLength();
                    BigInteger nonce = new BigInteger(1, nonceBytes);
                    if (nonceBits > nonceOrderBits) {
                        nonce = nonce.shiftRight(nonceBits - nonceOrderBits);
                    }
                    // Only a nonce in [1, n-1] is used; any other value falls through to the state
                    // update below and another draw.
                    if (nonce.signum() > 0 && nonce.compareTo(n) < 0) {
                        // r is the x coordinate of nonce times the generator, taken mod n; a zero
                        // r breaks out to the outer loop for a fresh nonce.
                        ECPoint noncePoint = multiplier.multiply(domain.getG(), nonce).normalize();
                        BigInteger r = noncePoint.getAffineXCoord().toBigInteger().mod(n);
                        BigInteger zero = ECConstants.ZERO;
                        if (!r.equals(zero)) {
                            // Mod.modOddInverse works only for an odd modulus, so an even order is
                            // rejected.
                            if (n.testBit(0)) {
                                if (n.signum() != 1) {
                                    throw new ArithmeticException("BigInteger: modulus not positive");
                                }
                                if (nonce.signum() < 0 || nonce.bitLength() > n.bitLength()) {
                                    nonce = nonce.mod(n);
                                }
                                int wordBits = n.bitLength();
                                int[] modulusWords = Nat.fromBigInteger(wordBits, n);
                                int[] nonceWords = Nat.fromBigInteger(wordBits, nonce);
                                int wordCount = modulusWords.length;
                                int[] inverseWords = new int[wordCount];
                                if (Mod.modOddInverse(modulusWords, nonceWords, inverseWords) == 0) {
                                    throw new ArithmeticException("BigInteger not invertible.");
                                }
                                // s = k^-1 * (e + d*r) mod n, the ECDSA signing equation.
                                BigInteger s = Nat.toBigInteger(wordCount, inverseWords).multiply(e.add(d.multiply(r))).mod(n);
                                if (!s.equals(zero)) {
                                    BigInteger[] signature = { r, s };
                                    BigInteger sigR = signature[0];
                                    BigInteger sigS = signature[1];
                                    X9ECParameters curveParams = EcUtils.CURVE;
                                    BigInteger order = curveParams.getN();
                                    ECCurve curve = curveParams.getCurve();
                                    X9ECPoint generator = curveParams.getBaseEntry();
                                    // Uses whichever of s and n - s is smaller, so the same
                                    // signature is always sent in low-s form.
                                    BigInteger lowS = sigS.min(order.subtract(sigS));
                                    ECPoint publicKey = generator.getPoint().multiply(new BigInteger(deviceKey, 16)).normalize();
                                    BigInteger digestValue = new BigInteger(1, hash);
                                    // Find the recovery id whose recovered key equals the device public key
                                    Integer recoveryId = null;
                                    // Tries each recovery id until the recovered point equals this
                                    // device's public key. Ids 2 and 3 add n to r; odd ids take
                                    // the odd-y point.
                                    for (int candidate = 0; candidate <= 3; candidate++) {
                                        BigInteger xCoordinate = sigR.add(order.multiply(BigInteger.valueOf(candidate / 2)));
                                        boolean matches;
                                        // A value at or above the field characteristic cannot be
                                        // an x coordinate, so that candidate is skipped.
                                        if (xCoordinate.compareTo(curve.getField().getCharacteristic()) >= 0) {
                                            matches = false;
                                        } else {
                                            Object outcome;
                                            try {
                                                // Prefix 2 or 3 picks the compressed point with even
                                                // or odd y for this x; for candidate 3, x is r + n
                                                // with prefix 3.
                                                ECPoint candidatePoint = curve.decodePoint(ArrayUtils.concat(new byte[] { candidate % 2 == 0 ? (byte) 2 : (byte) 3 },
                                                        EcUtils.encodeScalar(xCoordinate)));
                                                // The candidate point must have order n, and r^-1 *
                                                // (lowS * R - e * G) must equal the public key. This
                                                // uses the full untruncated hash as e.
                                                outcome = candidatePoint.multiply(order).isInfinity() && ECAlgorithms.sumOfTwoMultiplies(generator.getPoint(),
                                                        digestValue.negate().mod(order).multiply(sigR.modInverse(order)).mod(order),
                                                        candidatePoint, lowS.multiply(sigR.modInverse(order)).mod(order)).normalize()
                                                        .equals(publicKey);
                                            } catch (Throwable failure) {
                                                // Any failure, such as x not being on the curve, is
                                                // turned into a non-match, not an error.
                                                outcome = new Failure(failure);
                                            }
                                            if (outcome instanceof Failure) {
                                                outcome = Boolean.FALSE;
                                            }
                                            matches = (Boolean) outcome;
                                        }
                                        if (matches) {
                                            recoveryId = candidate;
                                            break;
                                        }
                                    }
                                    if (recoveryId != null) {
                                        int recId = recoveryId;
                                        Pair[] pairs = new Pair[4];
                                        pairs[0] = deviceHeader;
                                        byte[] rBytes = EcUtils.encodeScalar(sigR);
                                        // The signature bytes are r, then lowS, then one
                                        // recovery-id byte, joined into text by the callback.
                                        String signatureText = ArrayUtils.joinToString(ArrayUtils.concat(ArrayUtils.concat(rBytes, EcUtils.encodeScalar(lowS)), new byte[] { (byte) recId }),
                                                new Callback(0));
                                        pairs[1] = new Pair("X-Signature", signatureText);
                                        // A new request id is made on every call, so no two
                                        // requests share one.
                                        pairs[2] = new Pair("x-request-id", UUID.randomUUID().toString());
                                        pairs[3] = new Pair("X-Canary", "client=Android,app=adrive,version=v4.1.0");
                                        return MapUtils.plus(headers, MapUtils.mapOf(pairs));
                                    }
                                    Toaster.fail("无法建立云盘设备签名");
                                    return null;
                                }
                                // A zero s leaves the inner loop; the outer loop then draws a new
                                // nonce from the current HMAC state.
                                break;
                            }
                            Toaster.fail("'M' must be odd");
                            return null;
                        }
                        break;
                    }
                    // Candidate out of range: advance the HMAC state and try again
                    hmac.update(v, 0, 32);
                    hmac.getUnderlyingDigest().update((byte) 0);
                    hmac.doFinal(k, 0);
                    hmac.init(new KeyParameter(k));
                    hmac.update(v, 0, 32);
                    hmac.doFinal(v, 0);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so callers see the original checked exception despite the
            // undeclared throws.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final CloudProvider getProvider() {
        return this.driveType;
    }

    /**
     * Listing the root confirms that the token and drive work before the label (the nickname or
     * the provider default) is returned.
     */
    @Override
    public final String getName() {
        try {
            ensureSession();
            listFolder(this.driveType.rootId, "");
            return this.config.getString("label");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final FilePage listFolder(String key, String token) {
        try {
            Pair location = resolveFileLocation(key);
            String driveId = (String) location.first;
            String parentId = (String) location.second;
            JSONObject payload = new JSONObject().put("parent_file_id", parentId).put("limit", 200).put("marker", token).put("order_by", "name").put("order_direction", "ASC").put("fields", "*");
            JSONObject listed = postApi("/v2/file/list", driveId, payload);
            JSONArray items = listed.optJSONArray("items");
            List extraNodes = EmptyList.INSTANCE;
            List rawItems;
            if (items != null) {
                ArrayList<JSONObject> collected = new ArrayList<>(items.length());
                for (int index = 0; index < items.length(); index++) {
                    collected.add(items.getJSONObject(index));
                }
                rawItems = collected;
            } else {
                rawItems = extraNodes;
            }
            ArrayList nodes = new ArrayList<>(rawItems.size());
            for (Object entry : rawItems) {
                JSONObject item = (JSONObject) entry;
                String fileId = item.getString("file_id");
                // Each child id includes the drive id, so later calls on that node go to the right
                // drive.
                String nodeLocation = "ali-drive:" + driveId + ":" + fileId;
                String name = item.getString("name");
                boolean directory = Checks.areEqual(item.optString("type"), "folder");
                long size = item.optLong("size");
                // The hash is passed on only when the server reports it as SHA-1; otherwise it is
                // empty.
                String sha1 = StringHelpers.equalsIgnoreCase(item.optString("content_hash_name"), "sha1") ? item.optString("content_hash") : "";
                nodes.add(new CloudNode(nodeLocation, name, directory, size, null, sha1, 16));
            }
            String backupDriveId = this.config.optString("backup_drive_id");
            CloudProvider driveType = this.driveType;
            // On the first page of the root only, a virtual backup-drive folder is put in front of
            // the listed items when the backup drive exists and differs from the one being listed.
            if (key.equals(driveType.rootId) && StringHelpers.isBlank(token)) {
                if (!StringHelpers.isBlank(backupDriveId) && !backupDriveId.equals(driveId)) {
                    String backupLocation = "ali-drive:" + backupDriveId + ":" + driveType.rootId;
                    extraNodes = PathUtils.listOf(new CloudNode(backupLocation, "备份盘", true, 0L, null, null, 56));
                }
            }
            ArrayList merged = ListUtils.merge(extraNodes, nodes);
            // An empty marker means there is no next page.
            String nextMarker = !listed.isNull("next_marker") ? listed.optString("next_marker") : "";
            return new FilePage(nextMarker, merged);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final DownloadLink fetch(CloudNode node) throws IOException, URISyntaxException, JSONException {
        Pair location = resolveFileLocation(node.id);
        String driveId = (String) location.first;
        String fileId = (String) location.second;
        JSONObject payload = new JSONObject().put("file_id", fileId).put("expire_sec", 14400);
        JSONObject response = postApi("/v2/file/get_download_url", driveId, payload);
        String url = response.getString("url");
        MathUtil.validateUrl(url, this.driveType);
        Map headers = Collections.singletonMap("Referer", this.driveType.referer);
        return new DownloadLink(url, headers);
    }

    @Override
    public final void moveToRecycleBin(CloudNode node) {
        try {
            Pair location = resolveFileLocation(node.id);
            String driveId = (String) location.first;
            String fileId = (String) location.second;
            if (!Checks.areEqual(fileId, this.driveType.rootId)) {
                JSONObject payload = new JSONObject().put("file_id", fileId);
                postApi("/v2/recyclebin/trash", driveId, payload);
                return;
            }
            Toaster.fail("不能删除存储空间");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void rename(CloudNode node, String newName) {
        try {
            Pair location = resolveFileLocation(node.id);
            String driveId = (String) location.first;
            String fileId = (String) location.second;
            if (!Checks.areEqual(fileId, this.driveType.rootId)) {
                // check_name_mode "refuse" asks the server to refuse the rename rather than rename
                // around a name clash.
                JSONObject payload = new JSONObject().put("file_id", fileId).put("name", newName).put("check_name_mode", "refuse");
                postApi("/v3/file/update", driveId, payload);
                return;
            }
            Toaster.fail("不能重命名存储空间");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void uploadFile(File file, String parentId, String fileName, ProgressListener listener) throws IOException, URISyntaxException, JSONException {
        Pair location = resolveFileLocation(parentId);
        String driveId = (String) location.first;
        String parentFileId = (String) location.second;
        long size = file.length();
        // Files are uploaded in 10 MiB parts
        long partCount = (size + (1048576L * 10 - 1)) / (1024 * 1024 * 10);
        partCount = (partCount < 1L) ? 1L : partCount;
        // 10000 parts of 10 MiB caps a file at about 100000 MiB.
        if (partCount > 10000L) {
            Toaster.fail("文件超过云盘分片限制");
            return;
        }
        JSONArray parts = new JSONArray();
        int partTotal = (int) partCount;
        for (int partNumber = 1; partNumber <= partTotal; partNumber++) {
            parts.put(new JSONObject().put("part_number", partNumber));
        }
        JSONObject payload = new JSONObject().put("parent_file_id", parentFileId).put("name", fileName).put("type", "file").put("size", size).put("part_info_list", parts).put("content_hash_name", "none").put("proof_version", "v1").put("check_name_mode", "auto_rename");
        JSONObject upload = postApi("/adrive/v2/file/createWithFolders", driveId, payload);
        String fileId = upload.getString("file_id");
        if (upload.optBoolean("rapid_upload")) {
            listener.onProgress(size, size);
            return;
        }
        JSONArray partInfo = upload.getJSONArray("part_info_list");
        List<JSONObject> uploads;
        if (partInfo != null) {
            ArrayList<JSONObject> collected = new ArrayList<>(partInfo.length());
            for (int index = 0; index < partInfo.length(); index++) {
                collected.add(partInfo.getJSONObject(index));
            }
            uploads = collected;
        } else {
            uploads = EmptyList.INSTANCE;
        }
        // The server must return exactly one upload URL per requested part, since offsets are
        // taken from list order.
        if (uploads.size() != partTotal) {
            Toaster.fail("阿里云盘分片参数不完整");
            return;
        }
        int index = 0;
        for (JSONObject item : uploads) {
            // Part i starts at i * 10 MiB, and the last part is only as long as the bytes that
            // remain.
            long offset = index * 10485760L;
            String uploadUrl = item.getString("upload_url");
            long length = Math.min(10485760L, size - offset);
            UploadUtils.uploadPart(this.httpClient, this.driveType, uploadUrl, file, offset, length, EmptyMaps.INSTANCE, listener);
            index++;
        }
        // The size was fixed at creation, so a file that changed length during the transfer is not
        // completed.
        if (file.length() != size) {
            Toaster.fail("上传期间本地文件已改变");
            return;
        }
        JSONObject completePayload = new JSONObject().put("file_id", fileId).put("upload_id", upload.getString("upload_id"));
        JSONObject complete = postApi("/v2/file/complete", driveId, completePayload);
        // The upload counts as done only when the complete call returns the same file id.
        if (!Checks.areEqual(complete.optString("file_id"), fileId)) {
            Toaster.fail("阿里云盘尚未确认上传完成");
            return;
        }
        listener.onProgress(size, size);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
