/*
 * Recognises a column lookup against information_schema.columns and rewrites it to a "describe
 * table" on the named schema and table. It then reshapes the describe rows into column_name and
 * data_type columns. transform must run first, since it replaces sql with the describe statement
 * that resultSet parses through DescTableFormatSql.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStaticResultSet;
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;
import com.huawei.dli.kyuubi.jdbc.mode.ColumnInfo;
import com.huawei.dli.kyuubi.jdbc.mode.TableInfo;
import com.huawei.dli.kyuubi.jdbc.sqlexcutor.DescTableFormatSql;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GrafanaShowColumnsSqlTransformer extends SqlTransformerBase {

    public GrafanaShowColumnsSqlTransformer(String sql) {
        super(sql);
    }

    /**
     * select column_name,data_type,ordinal_position from information_schema.columns 
     * where table_schema='testdb' and table_name='test_table' order by ordinal_position
     * 
     * @return this who's sql is transformed or super
     */
    @Override
    public SqlTransformerBase transform() {
        String matcher = "(?i)^"
                + "selectcolumn_name[\\s\\S]*"
                + "frominformation_schema\\.columns[\\s\\S]+"
                + "table_schema='([A-Za-z0-9_]{1,128})'[\\s\\S]+"
                + "table_name='([A-Za-z0-9_]{1,128})'[\\s\\S]{0,1000}$";
        // Only spaces are removed, so keyword pairs must be separated by spaces alone. A newline
        // between select and column_name makes the pattern miss and the query is deferred.
        String noSpaceSql = sql.replace(" ", "");
        // The pattern is anchored at both ends. On a match, replaceAll returns just the captured
        // group; otherwise it returns the input unchanged, which the equality test detects. Names
        // must be 1 to 128 letters, digits or underscores inside single quotes.
        String db = noSpaceSql.replaceAll(matcher, "$1");
        if (noSpaceSql.equals(db)) {
            return super.transform();
        }
        String tblName = noSpaceSql.replaceAll(matcher, "$2");
        if (noSpaceSql.equals(tblName)) {
            return super.transform();
        }
        // E.g. table_schema='testdb' and table_name='test_table' give describe table
        // testdb.test_table.
        sql = DliKyuubiConst.labelSql(String.format("describe table %s.%s", db, tblName), false, true);
        return this;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        TableInfo info = new DescTableFormatSql(sql).convert(resultSet);
        if (info == null) {
            throw new SQLException("Show create table with no result", sql);
        }
        List<Column> columns = Arrays.asList(
                new Column("column_name", new PrimitiveType(DataType.TypeName.STRING)),
                new Column("data_type", new PrimitiveType(DataType.TypeName.STRING))
        );
        // Rows keep the order in which describe lists the columns, and no ordinal_position column
        // is returned.
        List<Object[]> rows = new ArrayList<>();
        if (info.getColumns() != null) {
            for (ColumnInfo item : info.getColumns()) {
                rows.add(new Object[]{item.getColumnName(), item.getType()});
            }
        }
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
