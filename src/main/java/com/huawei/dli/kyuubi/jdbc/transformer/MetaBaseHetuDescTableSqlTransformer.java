/*
 * Claims plain `describe <name>` statements when the configured JDBC connection URL names the Hetu
 * engine, and reshapes the describe output into three columns: col_name, data_type and comment.
 * transform only decides whether to claim the statement and leaves the sql unchanged. resultSet
 * later parses the forwarded rows with DescTableFormatSql and copies each column's name, type and
 * comment into a static result set.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStaticResultSet;
import com.huawei.dli.kyuubi.jdbc.mode.ColumnInfo;
import com.huawei.dli.kyuubi.jdbc.mode.TableInfo;
import com.huawei.dli.kyuubi.jdbc.sqlexcutor.DescTableFormatSql;
import com.huawei.dli.sdk.common.SqlDialect;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

/**
 * hetu describe结果转换为col_name、data_type、comment三列结果集
 */
public class MetaBaseHetuDescTableSqlTransformer extends SqlTransformerBase {
    public MetaBaseHetuDescTableSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        // Group 2 captures the letters after `enginetype=`, e.g. "...;enginetype=abc;user=x" gives
        // "abc"; without that key the whole URL is compared as is.
        String engineRegex = String.format("^[\\s\\S]+(%s)=([A-Za-z]{1,20})[\\s\\S]*$", "enginetype");
        // Requires the URL option to be set, since get on an empty option throws.
        String url = JdbcSQLEngine.kyuubiConf().getOption("kyuubi.engine.jdbc.connection.url").get();
        boolean isHetuEngine = SqlDialect.HETU_ENGINE.getValue().equalsIgnoreCase(url.replaceAll(engineRegex, "$2"));
        if (!isHetuEngine) {
            return super.transform();
        }

        // Only lower-case `describe` matches, followed by one name made of letters, digits,
        // underscores or double quotes, so dotted names such as a.b fall through.
        String regex = "^describe\\s{1,10}[A-Za-z0-9_\"]{1,256}$";
        return this.sql.trim().matches(regex) ? this : super.transform();
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        TableInfo tableInfo = new DescTableFormatSql("describe table %s.%s").convert(resultSet);
        List<Column> columns = Arrays.asList(new Column("col_name", new PrimitiveType(DataType.TypeName.STRING)),
                new Column("data_type", new PrimitiveType(DataType.TypeName.STRING)),
                new Column("comment", new PrimitiveType(DataType.TypeName.STRING)));
        List<Object[]> rows = new ArrayList<>();
        // A null column list yields an empty result instead of an error.
        if (null != tableInfo.getColumns()){
            for (ColumnInfo item : tableInfo.getColumns()) {
                rows.add(new Object[]{item.getColumnName(), item.getType(), item.getColumnComment()});
            }
        }
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
