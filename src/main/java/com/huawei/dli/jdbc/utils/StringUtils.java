/*
 * Rejects SQL whose first word is one of a fixed set of keywords for statements that return no
 * result set, by raising an SQLException.
 */
package com.huawei.dli.jdbc.utils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StringUtils {
    // leading keywords of DML/DDL/DCL statements, which return no result set
    private static String[] NO_RESULT_QUERY_KEYWORDS = new String[] { "INSERT", "LOAD", "UPDATE", "DELETE", "MSCK",
            "DROP", "CREATE", "ALTER", "TRUNCATE", "RENAME", "SET", "RESET", "ANALYZE", "REFRESH", "CACHE", "UNCACHE",
            "CLEAR", "GRANT", "REVOKE" };

    private static Set<String> noResultKeywordSet = new HashSet<>(
            Arrays.asList(NO_RESULT_QUERY_KEYWORDS));

    /**
     * The first whitespace-separated token is upper-cased with Locale.US and looked up, so "insert
     * into t" throws while "select" passes.
     */
    public static void checkForNoResult(String sql) throws SQLException {
        String[] items = sql.split("\\s");
        if (items.length > 0) {
            String startWord = items[0].toUpperCase(Locale.US);
            if (noResultKeywordSet.contains(startWord)) {
                throw new SQLException("Can not issue DML/DDL/DCL statements with executeQuery()");
            }
        }
    }
}
