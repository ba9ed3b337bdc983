/*
 * Wraps a non-null byte array and compares it by content. toString renders "#" followed by two
 * characters per byte, taken from HexCodec.encoder's encoding table. The data is encoded in chunks
 * of at most 36 bytes through a 72-byte buffer into a ByteArrayOutputStream. The collected bytes
 * are then widened one by one into chars. Any exception during encoding is rethrown as a
 * ChainedStateException that carries the original as underlying.
 */
package com.cyvevel.sync.core;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class HexByteString extends ByteString {
    public final byte[] bytes;

    public HexByteString(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("'string' cannot be null");
        }
        // The array is kept as given, so changing it later changes equality and the string form.
        this.bytes = bytes;
    }

    @Override
    public final boolean equalsTo(ByteString o) {
        // Only another HexByteString whose array has the same length and bytes counts as equal.
        if (!(o instanceof HexByteString)) {
            return false;
        }
        HexByteString other = (HexByteString) o;
        return Arrays.equals(bytes, other.bytes);
    }

    @Override
    public final int hashCode() {
        return AccessibilityUtils.arrayHashCode(bytes);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("#");
        AccountRepo unusedEncoder = HexCodec.encoder;
        byte[] data = bytes;
        int length = data.length;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int index;
        try {
            AccountRepo hx = HexCodec.encoder;
            hx.getClass();
            index = 0;
            if (length >= 0) {
                // 72 bytes fits the two output characters for each of the at most 36 input bytes
                // in a chunk.
                byte[] buf = new byte[72];
                int k = 0;
                while (length > 0) {
                    // A 40-byte array is encoded as 36 bytes (72 characters) and then 4 bytes (8
                    // characters).
                    int l = Math.min(36, length);
                    int end = k + l;
                    int written = 0;
                    // 每个字节编码为两个十六进制字符
                    for (; k < end; k++) {
                        byte b = data[k];
                        int next = written + 1;
                        byte[] table = (byte[]) hx.encodingTable;
                        // The high nibble selects the first character and the low nibble the
                        // second, written at written and written + 1.
                        buf[written] = table[(b & 0xff) >>> 4];
                        written += 2;
                        buf[next] = table[b & 0xf];
                    }
                    byteArrayOutputStream.write(buf, 0, written);
                    length -= l;
                    k = end;
                }
            }
        } catch (Exception e) {
            String message = "exception encoding Hex string: " + e.getMessage();
            ChainedStateException exception = new ChainedStateException(1, message);
            exception.underlying = e;
            throw exception;
        }

        byte[] content = byteArrayOutputStream.toByteArray();

        int flag = StringUtils.flag;
        int contentLength = content.length;
        char[] hexChars = new char[contentLength];
        // index was set to 0 inside the try, and each output byte becomes a char in the range 0 to
        // 255.
        for (; index != contentLength; index++) {
            hexChars[index] = (char) (content[index] & 0xFF);
        }
        return sb.append(new String(hexChars)).toString();
    }
}
