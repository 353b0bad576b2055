package com.huawei.dli.migration.mc.util;

/**
 * Makes text safe as one file or folder name.
 */
public class PathUtils {
    private static final String SPECIAL_CHARS = "\"#%'*/:=?\\{[]^";

    /**
     * Replaces control characters, DEL and the characters in SPECIAL_CHARS by %XX (hex of the char),
     * e.g. ds='20240101' gives ds%3D%2720240101%27.
     */
    public static String escapePathName(String path) {
        StringBuilder sb = new StringBuilder();
        for (char c : path.toCharArray()) {
            if (c < 0x20 || c == 0x7F || SPECIAL_CHARS.indexOf(c) >= 0) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private PathUtils() {
    }
}
