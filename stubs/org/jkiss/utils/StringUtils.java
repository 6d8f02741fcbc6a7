// Stand-in for the host application's string utility class, which no registry serves: only the
// member that QMDBServerLauncher calls, written from that caller.
package org.jkiss.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Replaces each "\\uXXXX" escape (four hex digits) with its character. Any other text, an
     * incomplete escape included, is kept as it is.
     */
    public static String unescapeUnicode(String value) {
        if (value == null || !value.contains("\\u")) {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            if (value.startsWith("\\u", i) && i + 6 <= value.length() && isHex(value.substring(i + 2, i + 6))) {
                result.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                result.append(value.charAt(i++));
            }
        }
        return result.toString();
    }

    private static boolean isHex(String digits) {
        return digits.chars().allMatch(ch -> Character.digit(ch, 16) >= 0);
    }
}
