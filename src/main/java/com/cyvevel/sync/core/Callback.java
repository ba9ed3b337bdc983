/*
 * Each invoke casts its argument to the type its kind expects, so a value of another type throws
 * ClassCastException. Kinds not named in the switch all take the hex format.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Small functions picked by kind. 0, 1, 8 and 12 give a byte as two lower-case hex digits; 2 gives
 * a map entry as key=value for a cookie header, 7 the same URL-encoded for a query; 10 accepts a
 * file that still exists; 11 and 13 give a file's absolute path.
 */
public final class Callback implements ValueFunction {
    public final int kind;

    public Callback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 2: {
                Map.Entry entry = (Map.Entry) value;
                // Key and value are joined as they are, with no escaping; a null key or value
                // becomes the text null.
                return entry.getKey() + "=" + entry.getValue();
            }
            case 7: {
                Map.Entry entry = (Map.Entry) value;
                try {
                    // String.valueOf turns a null key or value into the text null before encoding.
                    // Each half is encoded on its own, so the = stays an unencoded separator.
                    return URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "="
                            + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    throw new IllegalStateException(e);
                }
            }
            case 10:
                return Boolean.valueOf(((File) value).exists());
            case 11:
            case 13:
                return ((File) value).getAbsolutePath();
            default:
                // %02x pads to two digits, so 10 gives 0a. A negative byte such as -1 prints as
                // ff, because %x formats a Byte as unsigned.
                return String.format("%02x", (Byte) value);
        }
    }
}
