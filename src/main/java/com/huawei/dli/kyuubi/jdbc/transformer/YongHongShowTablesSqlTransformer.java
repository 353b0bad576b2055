/*
 * Rewrites a client's bare "show tables" statement into a table-listing query for the current
 * database, and reshapes that query's output into a single-column result set. The transformer
 * holds the SQL text and database name given at construction. transform() either rewrites the SQL
 * or hands it to the base class, and resultSet() later turns the DLI forward result set into a
 * static one.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStaticResultSet;
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;
import com.huawei.dli.kyuubi.jdbc.mode.TableInfo;
import com.huawei.dli.kyuubi.jdbc.sqlexcutor.ShowTablesSql;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class YongHongShowTablesSqlTransformer extends SqlTransformerBase {
    private String dbName;
    public YongHongShowTablesSqlTransformer(String sql, String currentDB) {
        super(sql);
        this.dbName = currentDB;
    }

    @Override
    public SqlTransformerBase transform() {
        String match = "showtables";
        // Backticks, semicolons and spaces are stripped before the case-insensitive compare, so
        // "SHOW `TABLES`;" becomes "SHOWTABLES" and matches; a statement with tabs, newlines or
        // any added clause does not match.
        String noSpaceSql = sql.replace("`","").replace(";", "").replace(" ", "");
        if (!match.equalsIgnoreCase(noSpaceSql)) {
            return super.transform();
        }

        // The rewritten SQL replaces the instance's sql field, and returning this marks the
        // statement as handled by this transformer.
        this.sql = DliKyuubiConst.labelSql(DliKyuubiConst.showTablesSql(this.dbName, null), false, true);
        return this;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        // ShowTablesSql parses the raw rows into TableInfo objects; only each table name is kept,
        // as one STRING column named tab_name, in the order the parser returns them.
        List<TableInfo> tbls = new ShowTablesSql("show tables").convert(resultSet);
        List<Column> columns = Arrays.asList(new Column("tab_name", new PrimitiveType(DataType.TypeName.STRING)));
        List<Object[]> rows = tbls.stream().map(table -> new Object[]{table.getTableName()}).collect(Collectors.toList());
        // The static result set reuses the original statement, so getStatement() on it gives back
        // the caller's statement.
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
