/*
 * Lower-cases only the ASCII letters A to Z and leaves every other character as it is.
 */
package com.cyvevel.sync.core;

import java.security.AccessController;

public abstract class StringUtils {

    public static final int flag;

    static {
        flag = 0;
        try {
            String s = (String) AccessController.doPrivileged(new LineSeparatorAction());
        } catch (Exception e) {
            try {
                String.format("%n");
            } catch (Exception e1) {}
        }
    }

    public static String toLowerAscii(String s) {
        char[] cs = s.toCharArray();
        int changed = 0;
        for (int index = 0; index != cs.length; index++) {
            int c = cs[index];
            // 65 to 90 are 'A' to 'Z', and adding 32 maps each to its lower-case letter.
            if (65 <= c && 90 >= c) {
                c += 32;
                cs[index] = (char) c;
                changed = 1;
            }
        }
        // Returns the same instance when nothing changed, so "abc" comes back unchanged while
        // "AbC" yields a new "abc".
        return changed != 0 ? new String(cs) : s;
    }
}
