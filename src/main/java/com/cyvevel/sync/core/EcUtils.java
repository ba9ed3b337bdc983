/*
 * Key helpers over one fixed elliptic curve: a random private scalar, its public point and a
 * fixed-width encoding. Keys travel as hex strings. generateKey gives 64 digits, and publicKeyFrom
 * reads such a string and returns the uncompressed point, 65 bytes or 130 hex digits.
 */
package com.cyvevel.sync.core;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/** The curve of the Aliyun drive's device signatures (secp256k1) and its key helpers. */
public final class EcUtils {
    public static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    public static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

    private EcUtils() {}

    /** A new private key in [1, n - 1], as 64 hex digits. */
    public static String generateKey() {
        SecureRandom random = new SecureRandom();
        // Both ends are inclusive, so the key is never 0 and never n.
        BigInteger key = BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.ONE), random);
        return Hex.toHexString(encodeScalar(key));
    }

    /** The uncompressed public key of a hex private key, as hex. */
    public static String publicKeyFrom(String privateKeyHex) {
        // normalize moves the point to affine coordinates, which the uncompressed encoding needs.
        return Hex.toHexString(DOMAIN.getG().multiply(new BigInteger(privateKeyHex, 16)).normalize().getEncoded(false));
    }

    /** A scalar as 32 unsigned big-endian bytes. */
    public static byte[] encodeScalar(BigInteger value) {
        // Small values are padded with leading zero bytes; for example, 255 becomes 31 zero bytes
        // followed by ff, so the hex is always 64 digits.
        return BigIntegers.asUnsignedByteArray(32, value);
    }
}
