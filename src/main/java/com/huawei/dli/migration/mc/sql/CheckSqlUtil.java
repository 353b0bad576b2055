/*
 * Stateless text helpers for SQL scripts, all static. They strip "--" comments, flatten a
 * statement onto one line, find unsupported function names by upper-case substring search, spot a
 * leading SET or USE, classify a whole file, and comment out statements or annotate them. The only
 * data they share are the keyword table and the rename map.
 */
package com.huawei.dli.migration.mc.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CheckSqlUtil {
    /**
     * Passed to URLDecoder by CheckSql when it decodes paths.
     */
    public static final String CODE_UTF8 = "utf-8";
    /**
     * Names match as plain substrings of the upper-cased SQL. This means "ROUND" also matches
     * "AROUND", and "HEX" matches inside "UNHEX". "TRUNC(" keeps its parenthesis, so that a
     * TRUNCATE statement does not match.
     */
    private static final String[] UNSUPPORTED_FUNCTION_KEYWORDS = {
            "DATEADD", "DATEDIFF", "DATEPART", "DATETRUNC", "ISDATE", "LASTDAY", "TO_DATE", "WEEKDAY",
            "EXTRACT", "COSH", "COT", "RAND", "ROUND", "UNHEX", "SINH", "TANH", "TRUNC(",
            "HEX",
            "WIDTH_BUCKET", "MEDIAN",
            "PERCENTILE", "NUMERIC_HISTOGRAM", "PERCENTILE_APPROX", "APPROX_DISTINC", "ANY_VALUE", "ARG_MAX", "ARG_MIN",
            "CHAR_MATCHCOUNT", "INSTR", "IS_ENCODING", "KEYVALUE", "LENGTHB", "REGEXP_INSTR", "REGEXP_REPLACE",
            "REGEXP_SUBSTR", "REGEXP_COUNT", "SPLIT_PART", "URL_ENCODE", "URL_DECODE",
            "RANK", "CLUSTER_SAMPLE", "NTH_VALUE",
            "GETDATE", "DECODE", "GET_IDCARD_AGE", "GET_IDCARD_BIRTHDAY", "GET_IDCARD_SEX", "MAX_PT", "WM_CONCAT",
            "ORDINAL", "PARTITION_EXISTS", "SAMPLE", "TABLE_EXISTS", "TRANS_ARRAY", "TRANS_COLS" };
    /**
     * Maps each function name to its replacement. checkAndConvertFunction uses the keys as
     * case-insensitive regular expressions.
     */
    private static final Map<String, String> REPLACE_FUNCTION_MAP = new HashMap<>();

    static {
        REPLACE_FUNCTION_MAP.put("TOLOWER", "LOWER");
        REPLACE_FUNCTION_MAP.put("TOUPPER", "UPPER");
        REPLACE_FUNCTION_MAP.put("TO_CHAR", "CHAR");
    }

    /**
     * A line whose trimmed text starts with this marker counts as a whole comment. Elsewhere,
     * everything from the first occurrence onward is cut.
     */
    public static final String SQL_COMMENT = "--";

    /**
     * Uses the same line filtering as CheckSql.checkSql, but joins the lines with single spaces;
     * "select a -- x\nfrom t" becomes "select a  from t", since only the ends are trimmed.
     */
    public static String makeSqlOneLine(String sql) {

        List<String> sqlLineList = Arrays.stream(sql.split("[\\r\\n]"))
                .filter(line -> !line.isEmpty() && !line.trim().startsWith(SQL_COMMENT))
                .map(line -> {
                    int idx = line.indexOf(SQL_COMMENT);
                    if (idx != -1) {
                        return line.substring(0, idx);
                    }
                    return line;
                }).collect(Collectors.toList());

        return String.join(" ", sqlLineList).trim();
    }

    /**
     * Each key is replaced with no word boundary, so "to_char(x)" becomes "CHAR(x)". No
     * replacement contains another key, so the map's iteration order does not change the result.
     */
    public static String checkAndConvertFunction(String sql) {
        // check convert function
        for (Map.Entry<String, String> entry : REPLACE_FUNCTION_MAP.entrySet()) {
            Pattern p = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(sql);
            sql = m.replaceAll(entry.getValue());
        }
        return sql;
    }

    /**
     * Same matching as checkUnsupportedFunction, but it stops at the first keyword found.
     */
    public static boolean isContainUnsupportedFunction(String sql) {
        sql = sql.toUpperCase(Locale.US);
        boolean found = false;
        for (String item : UNSUPPORTED_FUNCTION_KEYWORDS) {
            if (sql.contains(item)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns every matching keyword in table order, so overlapping names appear together.
     * "percentile_approx(x)" yields PERCENTILE and PERCENTILE_APPROX.
     */
    public static List<String> checkUnsupportedFunction(String sql) {
        List<String> udfs = new ArrayList<>();
        sql = sql.toUpperCase(Locale.US);
        for (String item : UNSUPPORTED_FUNCTION_KEYWORDS) {
            if (sql.contains(item)) {
                udfs.add(item);
            }
        }
        return udfs;
    }

    /**
     * Only the whole first token counts, so "set a=1" and "USE db" match while "SETTINGS ..." does
     * not.
     */
    public static boolean isUnSupportedClause(String sqlOneLine) {
        String[] keywords = { "SET", "USE" };
        Set<String> keywordSet = new HashSet<>(Arrays.asList(keywords));
        // The input is expected to be trimmed. A leading blank makes the first token empty, and
        // the result is false.
        String[] items = sqlOneLine.split("\\s");
        // A string made only of whitespace splits into an empty array, and that case is false.
        if (items.length > 0) {
            String startWord = items[0];
            return keywordSet.contains(startWord.toUpperCase(Locale.US));
        } else {
            return false;
        }
    }

    public static boolean isSqlFile(String content) {
        if (StringUtils.isEmpty(content)) {
            return false;
        }

        // Leading whitespace, a digit or a byte-order mark in front of the text makes this false.
        return content.startsWith("--") || Character.isLetter(content.charAt(0));

    }

    /**
     * Null-safe, and the match is case-sensitive.
     */
    public static boolean isOdpsSql(String content) {
        return StringUtils.contains(content, "odps sql");
    }
    /**
     * Puts "-- " in front of every non-empty line that is not already a comment. Because "\r" and
     * "\n" are split separately, "a\r\nb" becomes "-- a", an empty line, then "-- b".
     */
    public static String commentSql(String sql) {

        List<String> sqlLineList = Arrays.stream(sql.split("[\\r\\n]"))
                .map(CheckSqlUtil::commentSqlLine).collect(Collectors.toList());

        return String.join(System.lineSeparator(), sqlLineList);
    }

    public static String commentSqlLine(String line) {
        if (line.isEmpty()) {
            return line;
        }

        if (!line.trim().startsWith(SQL_COMMENT)) {
            return SQL_COMMENT + " " + line;
        }

        return line;
    }

    /**
     * Inserts "-- " plus the comment as a new line above the first non-empty line that is not a
     * comment. If no such line exists, the lines are returned rejoined and unchanged.
     */
    public static String addComment(String sql, String comment) {
        String[] items = sql.split("[\\r\\n]");
        int idx = 0;
        for (String item : items) {
            if (!item.isEmpty() && !item.trim().startsWith(SQL_COMMENT)) {
                items[idx] = SQL_COMMENT + " " + comment + System.lineSeparator() + item;
                break;
            }
            ++idx;
        }

        // Lines are rejoined with the platform separator, whatever separators the input used.
        return String.join(System.lineSeparator(), items);
    }
}
