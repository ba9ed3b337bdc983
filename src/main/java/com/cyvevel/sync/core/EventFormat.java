/*
 * Parses a comma-separated header line that begins with "Format:" into the column positions of the
 * start, end, style and text fields, plus the total column count. Later rows can then be split and
 * read by index.
 */
package com.cyvevel.sync.core;

import android.text.TextUtils;

public final class EventFormat {
    public final int startIndex;
    public final int endIndex;
    public final int styleIndex;
    public final int textIndex;
    public final int fieldCount;

    public EventFormat(int startIndex, int endIndex, int styleIndex, int textIndex, int fieldCount) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.styleIndex = styleIndex;
        this.textIndex = textIndex;
        this.fieldCount = fieldCount;
    }

    public static EventFormat parse(String s) {
        Assertions.checkArgument(s.startsWith("Format:"));
        String[] fields = TextUtils.split(s.substring(7), ",");
        // Each position stays -1 until a matching name appears; names are trimmed and lower-cased,
        // so " Text " matches, and a repeated name keeps its last index.
        int start = -1;
        int end = -1;
        int style = -1;
        int text = -1;
        for (int index = 0; index < fields.length; index++) {
            String name = ErrorFormatter.toLowerInvariant(fields[index].trim());
            name.getClass();
            switch (name) {
                case "end":
                    end = index;
                    break;
                case "text":
                    text = index;
                    break;
                case "start":
                    start = index;
                    break;
                case "style":
                    style = index;
                    break;
                default:
                    break;
            }
        }
        // Style may stay -1, but a missing start, end or text gives null; "Format: Start, End,
        // Text" yields start 0, end 1, text 2, style -1, count 3.
        if (start != -1 && end != -1 && text != -1) {
            return new EventFormat(start, end, style, text, fields.length);
        }
        return null;
    }
}
