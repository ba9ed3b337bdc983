/*
 * One Comparator holds several unrelated orderings picked by sortMode, and each mode expects its
 * own element type: SortEntry, File, Pair, String or AndroidDataEntry. Elements of the wrong type
 * for the chosen mode fail with ClassCastException.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public final class FileComparator implements Comparator {
    public final int sortMode;

    public FileComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public final int compare(Object object, Object object2) {
        switch (this.sortMode) {
            default: {
                // Arguments are swapped so directories sort first: for a directory a against a
                // plain entry b, false.compareTo(true) gives -1.
                return Boolean.valueOf(((SortEntry) object2).directory).compareTo(((SortEntry) object).directory);
            }
            case 8: {
                Locale locale = Locale.ROOT;
                // Modes 1, 6 and 8 compare names case-insensitively, lowercasing with Locale.ROOT
                // so the order does not depend on the device locale.
                String name = ((File) object).getName().toLowerCase(locale);
                String name2 = ((File) object2).getName().toLowerCase(locale);
                return name.compareTo(name2);
            }
            case 7: {
                // Sorts descending by the Long in first, with nulls last: for 5 against 9,
                // 9.compareTo(5) is 1, so the 9 goes first, and a null after any number.
                Long second = (Long) ((Pair) object2).first;
                Long first = (Long) ((Pair) object).first;
                if (second == null) {
                    if (first == null) {
                        return 0;
                    }
                    return -1;
                }
                return first == null ? 1 : second.compareTo(first);
            }
            case 6: {
                Locale locale = Locale.ROOT;
                String name = ((File) object).getName().toLowerCase(locale);
                String name2 = ((File) object2).getName().toLowerCase(locale);
                return name.compareTo(name2);
            }
            case 5: {
                // Newest first.
                return Long.valueOf(((File) object2).lastModified()).compareTo(((File) object).lastModified());
            }
            case 4: {
                // Modes 3 and 4 compare the parsed integers ascending, so "9" sorts before "10",
                // unlike plain string order.
                return Integer.valueOf(IntParsing.parseInt((String) object))
                        .compareTo(Integer.valueOf(IntParsing.parseInt((String) object2)));
            }
            case 3: {
                return Integer.valueOf(IntParsing.parseInt((String) object))
                        .compareTo(Integer.valueOf(IntParsing.parseInt((String) object2)));
            }
            case 2: {
                String first = (String) object;
                String second = (String) object2;
                int n = Math.min(first.length(), second.length());
                // The first four characters are not compared.
                for (int i = 4; i < n; ++i) {
                    char c = first.charAt(i);
                    char c2 = second.charAt(i);
                    if (c == c2) continue;
                    // The first differing character decides through Checks.compareChars; equal
                    // prefixes fall through to the length check below.
                    if (Checks.compareChars(c, c2) < 0) {
                        return -1;
                    }
                    return 1;
                }
                int length = first.length();
                int length2 = second.length();
                if (length == length2) {
                    return 0;
                }
                // Shorter first when all compared characters match: "ab-12" against "zz-123"
                // matches at index 4 and gives -1.
                return length < length2 ? -1 : 1;
            }
            case 1: {
                Locale locale = Locale.ROOT;
                String name = ((File) object).getName().toLowerCase(locale);
                String name2 = ((File) object2).getName().toLowerCase(locale);
                return name.compareTo(name2);
            }
            case 0: {
                // Also puts directories first: a directory maps to false, and
                // false.compareTo(true) is -1.
                return Boolean.valueOf(!((AndroidDataEntry) object).isDirectory())
                        .compareTo(!((AndroidDataEntry) object2).isDirectory());
            }
        }
    }
}
