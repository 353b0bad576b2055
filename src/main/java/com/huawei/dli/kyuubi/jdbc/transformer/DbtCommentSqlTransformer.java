package com.huawei.dli.kyuubi.jdbc.transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DbtCommentSqlTransformer extends SqlTransformerBase {

    public DbtCommentSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        String matcher = "/* {";
        if (!sql.trim().startsWith(matcher)) {
            return super.transform();
        }
        int index = sql.indexOf("*/");
        if (index <= 0 || sql.length() <= index + 3) {
            return super.transform();
        }
        // E.g. a header comment followed by a line holding select 1 leaves just select 1.
        sql = removeCommentEndOfSql(sql.substring(index + 2).trim());
        return super.transform(sql);
    }

    private String removeCommentEndOfSql(String sql) {
        // Splitting on a lone \r or \n turns a CRLF into an extra empty line, which the filter
        // below drops. Text that is a single line is returned as is, even if it holds a --
        // comment.
        List<String> originLines = new ArrayList<>(Arrays.asList(sql.split("\\r|\\n|\\r\\n")));
        if (originLines.size() == 1) {
            return sql;
        }
        List<String> sqlLines = originLines.stream()
                .filter(line -> !line.isEmpty() && !line.trim().startsWith("--"))
                .collect(Collectors.toList());
        return StringUtils.join(sqlLines, "\n");
    }
}
