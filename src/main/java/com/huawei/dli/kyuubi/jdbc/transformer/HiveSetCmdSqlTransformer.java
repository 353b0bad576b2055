/*
 * Answers a small fixed set of Hive "set" commands locally with a canned single-row result instead
 * of running them. transform claims a statement only when it matches exactly, ignoring case, after
 * surrounding whitespace is trimmed. resultSet then returns one properties column holding k1=v1 on
 * a new statement.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.google.common.collect.Lists;
import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStaticResultSet;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HiveSetCmdSqlTransformer extends SqlTransformerBase {
    /**
     * Each command is compared whole, so "SET -V" matches but "set  -v" with two spaces does not.
     */
    private static final List<String> COMMANDS = new ArrayList<>();
    static {
        COMMANDS.add("set -v");
        COMMANDS.add("set 1");
    }

    public HiveSetCmdSqlTransformer(String sql) {
        super(sql);
    }

    /**
     * 识别Hive的set命令SQL语句
     * @return sql transformer
     */
    @Override
    public SqlTransformerBase transform() {
        // 匹配set命令时由本类返回固定结果
        if (COMMANDS.stream().anyMatch(command -> command.equalsIgnoreCase(sql.trim()))) {
            return this;
        } else {
            return super.transform();
        }
    }

    @Override
    public boolean fixedResult() {
        return true;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<Column> columns = Arrays.asList(new Column("properties", new PrimitiveType(DataType.TypeName.STRING)));
        // Every matched command gets the same row, and the forwarded result set is not read.
        List<Object[]> rows = Lists.<Object[]>newArrayList(new Object[]{"k1=v1"});
        return new DliStaticResultSet(newStatement(), columns, rows.iterator());
    }
}
