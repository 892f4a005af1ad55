/*
 * Emptiness checks where null and zero-length strings both count as empty.
 */
package com.norsarex.text;

public class StringUtils {
    public static boolean isEmpty(String in) {
        return null == in || "".equals(in);
    }

    public static boolean isNotEmpty(String in) {
        return !isEmpty(in);
    }
}
