/*
 * Static string utilities that work by explicit index scans. They cover blank tests, trimming of
 * blanks or of a given character, prefix and suffix tests with optional case folding, substring
 * searches around a delimiter, and a split on several delimiters. All of them use the one notion
 * of blank from isWhitespace, so isBlank and trim agree on which characters count. Every method
 * except isNullOrBlank and equalsIgnoreCase dereferences its text, so callers must pass non-null
 * text.
 */
package com.cyvevel.sync.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests, trims, cuts and splits of strings. A character counts as blank when Java takes it for
 * whitespace or a space character.
 */
public final class StringHelpers {
    private StringHelpers() {}

    private static boolean isWhitespace(char c) {
        // Both tests are needed because Character.isWhitespace rejects the no-break space U+00A0,
        // which isSpaceChar accepts.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static boolean isBlank(CharSequence text) {
        // An empty text has no character to fail the test, so it counts as blank.
        for (int index = 0; index < text.length(); index++) {
            if (!isWhitespace(text.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrBlank(CharSequence text) {
        return text == null || isBlank(text);
    }

    public static boolean contains(CharSequence text, char c) {
        return text.toString().indexOf(c) >= 0;
    }

    /** Without the blank characters at both ends. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        // Example: "  ab " moves start to 2 and end to 3, giving "ab". An all-blank text ends with
        // start past end and gives an empty sequence.
        while (start <= end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end >= start && isWhitespace(text.charAt(end))) {
            end--;
        }
        return text.subSequence(start, end + 1);
    }

    /** Without c at both ends. */
    public static String trim(String text, char c) {
        int start = 0;
        int end = text.length();
        // Example: trim("--a-b--", '-') gives "a-b"; occurrences inside the text stay.
        while (start < end && text.charAt(start) == c) {
            start++;
        }
        while (end > start && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(start, end);
    }

    /** Without c at the end. */
    public static String trimEnd(String text, char c) {
        int end = text.length();
        // Only the end is touched: trimEnd("/a//", '/') gives "/a".
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    /** The first count characters, or the whole text when it is shorter. */
    public static String take(int count, String text) {
        // A negative count is rejected with its own message before substring could throw.
        if (count < 0) {
            throw new IllegalArgumentException("Requested character count " + count + " is less than zero.");
        }
        return text.substring(0, Math.min(count, text.length()));
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // regionMatches returns false when prefix is longer than text, so no length check is
        // needed.
        return ignoreCase ? text.regionMatches(true, 0, prefix, 0, prefix.length()) : text.startsWith(prefix);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        // When suffix is longer than text, the start offset is negative and regionMatches returns
        // false.
        return ignoreCase
                ? text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length())
                : text.endsWith(suffix);
    }

    /** Equal apart from case; two nulls are equal too. */
    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * The last index of c at or before startIndex, or -1. Bit 2 of mask takes the default start,
     * the end of the text.
     */
    public static int lastIndexOf(CharSequence text, char c, int startIndex, int mask) {
        // Bit 2 overrides whatever startIndex was passed. With the bit clear, a startIndex past
        // the end searches the whole text, and a negative one gives -1.
        if ((mask & 2) != 0) {
            startIndex = text.length() - 1;
        }
        return text.toString().lastIndexOf(c, startIndex);
    }

    public static String substringAfter(String text, char delimiter) {
        int index = text.indexOf(delimiter);
        // Cuts after the first delimiter: "a.b.c" gives "b.c". Without a delimiter, the whole text
        // comes back.
        return index == -1 ? text : text.substring(index + 1);
    }

    public static String substringAfterLast(String text, char delimiter) {
        return substringAfterLast(text, delimiter, text);
    }

    public static String substringAfterLast(String text, char delimiter, String missing) {
        int index = text.lastIndexOf(delimiter);
        // In the two-argument form missing is the text itself, so "a.b.c" gives "c" and "abc"
        // gives "abc".
        return index == -1 ? missing : text.substring(index + 1);
    }

    public static String substringBeforeLast(String text, char delimiter, String missing) {
        int index = text.lastIndexOf(delimiter);
        // Example: substringBeforeLast("a/b/c", '/', x) gives "a/b", and x comes back when there
        // is no '/'.
        return index == -1 ? missing : text.substring(0, index);
    }

    /**
     * The parts between any of the delimiters, empty parts included. With a limit above zero
     * there are at most that many parts, the last holding the rest of the text.
     */
    public static List split(CharSequence text, char[] delimiters, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
        String string = text.toString();
        ArrayList parts = new ArrayList();
        int start = 0;
        for (int index = 0; index < string.length(); index++) {
            // Once limit − 1 parts are collected, the scan stops and the rest becomes the last
            // part. Example: "a,b,c" with limit 2 gives "a" and "b,c".
            if (limit > 0 && parts.size() == limit - 1) {
                break;
            }
            char c = string.charAt(index);
            for (char delimiter : delimiters) {
                if (c == delimiter) {
                    parts.add(string.substring(start, index));
                    start = index + 1;
                    break;
                }
            }
        }
        // The part after the last delimiter is always added, so an empty text gives one empty part
        // and "a," gives "a" and "".
        parts.add(string.substring(start));
        return parts;
    }
}
