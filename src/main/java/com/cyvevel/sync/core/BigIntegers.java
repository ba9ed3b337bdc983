/*
 * Converts between BigInteger values and unsigned big-endian byte arrays, either padded to a fixed
 * width or read from a slice of a buffer. The static block only builds values and discards them,
 * so no state is shared.
 */
package com.cyvevel.sync.core;

import java.math.BigInteger;

public abstract class BigIntegers {
    public static final BigInteger ZERO = BigInteger.valueOf(0L);

    static {
        BigInteger.valueOf(1L);
        BigInteger.valueOf(2L);
        BigInteger.valueOf(3L);
        new BigInteger("8138e8a0fcf3a4e84a771d40fd305d7f4aa59306d7251de54d98af8fe95729a1f73d893fa424cd2edc8636a6c3285e022b0e3866a565ae8108eed8591cd4fe8d2ce86165a978d719ebf647f362d33fca29cd179fb42401cbaf3df0c614056f9c8f3cfd51e474afb6bc6974f78db8aba8e9e517fded658591ab7502bd41849462f",
                16);
        BigInteger.valueOf(743L).bitLength();
    }

    /**
     * Strips the leading sign byte that toByteArray adds for positive values with a high top bit,
     * then right-aligns the magnitude in a zeroed array. For example, 255 at length 4 gives
     * [00,00,00,FF]. A magnitude longer than length goes to Toaster.throwIllegalArgument.
     */
    public static byte[] toUnsignedFixedLength(int length, BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == length) {
            return bytes;
        }
        int start = (bytes[0] == 0 && bytes.length != 1) ? 1 : 0;
        int rawLength = bytes.length - start;
        if (rawLength <= length) {
            byte[] padded = new byte[length];
            System.arraycopy(bytes, start, padded, length - rawLength, rawLength);
            return padded;
        }
        Toaster.throwIllegalArgument("standard length exceeded for value");
        return null;

    }

    public static BigInteger fromUnsignedBytes(byte[] bytes, int offset, int length) {
        // Copies only when a sub-range is requested; signum 1 reads the bytes as a non-negative
        // magnitude, and length 0 yields zero.
        if (offset != 0 || length != bytes.length) {
            byte[] copy = new byte[length];
            System.arraycopy(bytes, offset, copy, 0, length);
            bytes = copy;
        }
        return new BigInteger(1, bytes);
    }

}
