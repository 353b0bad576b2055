/*
 * Handles multi-line scripts whose set key=value lines lead the statements, or trail them when a
 * config flag is on, rewriting each such line in place with SqlUtils.getSetConfSql. Lines are
 * split, trimmed and stripped of semicolons, then scanned from the chosen end until the first line
 * that is not a set. The statement is claimed only if at least one set line was rewritten.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.jdbc.utils.SqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

/**
 * set conf语句前后跟着其它语句的情况
 */
public class SetConfSqlTransformer extends SqlTransformerBase {
    private static final String SET_CONF_ANNOTATION_REGEX = "(?i)^set\\s{1,10}([A-Za-z0-9_\\.\\-]{1,256}?)\\s{0,10}=\\s{0,10}([\\s\\S]{1,256})$";

    public SetConfSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        // Splits on CR or LF; a CRLF pair produces an empty piece, which the filter below drops.
        List<String> lines = new ArrayList<>(Arrays.asList(this.sql.split("\\r|\\n|\\r\\n")));
        // Tabs inside a line stay: the set pattern takes them as spaces, and replaceOnce below
        // must find the line as it stands in the sql.
        lines = lines.stream().map(line -> line.trim().replace(";", ""))
                .filter(line -> !line.isEmpty()).collect(Collectors.toList());
        // 只有单行的走后续解析
        if (lines.size() == 1) {
            // A single non-empty line is left to later transformers.
            return super.transform();
        }

        boolean endConf = Boolean.valueOf(JdbcSQLEngine.kyuubiConf()
                .getOption("kyuubi.engine.dli.set.conf.sql.suffix").getOrElse(() -> "false"));
        // set在最后的场景，从最后一行开始处理set conf语句
        if (endConf) {
            Collections.reverse(lines);
        }

        boolean setExist = false;
        String newSql = this.sql;
        for (String item : lines) {
            String kvStr = item.replaceAll(SET_CONF_ANNOTATION_REGEX, "$1,$2");
            if (kvStr.equals(item)) {
                // Stops at the first non-set line, so set lines after ordinary statements in scan
                // order are left untouched.
                break;
            }

            setExist = true;

            // key中不含逗号，值中可能含逗号
            String[] kv = kvStr.split(",", 2);
            // Replaces the first occurrence of the trimmed line, e.g. "set a.b = 1" becomes
            // getSetConfSql("a.b", "1").
            newSql = StringUtils.replaceOnce(newSql, item, SqlUtils.getSetConfSql(kv[0], kv[1]));
        }

        this.sql = newSql;

        return setExist ? this : super.transform();
    }
}
