package com.huawei.dli.jdbc.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A "set key=value" conf travels inside the SQL text as a block-comment annotation (see
 * getSetConfSql) on its own line in front of (or after) the statement. DliStatement takes the
 * annotations off and sends them as job conf.
 */
public class SqlUtils {
    /**
     * A ";" right after an annotation belongs to the "set" line it replaced and goes with it.
     */
    private static final Pattern CONF_ANNOTATION = Pattern.compile("/\\*@set\\s+(.+?)=(.*?)\\*/[ \\t]*;?[ \\t]*(\\r?\\n)?");

    public static String getSetConfSql(String key, String value) {
        return "/*@set " + key.trim() + "=" + value.trim() + "*/";
    }

    public static String removeConfAnnotation(String sql) {
        return CONF_ANNOTATION.matcher(sql).replaceAll("").trim();
    }

    public static Map<String, String> getConfAnnotation(String sql) {
        Map<String, String> conf = new LinkedHashMap<>();
        Matcher matcher = CONF_ANNOTATION.matcher(sql);
        while (matcher.find()) {
            conf.put(matcher.group(1).trim(), matcher.group(2).trim());
        }
        return conf;
    }
}
