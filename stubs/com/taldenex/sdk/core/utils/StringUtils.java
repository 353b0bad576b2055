/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): string helpers. */
package com.taldenex.sdk.core.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
