/*
 * Recognises a table listing against information_schema.TABLES filtered by table_schema. It
 * rewrites the query to the statement DliKyuubiConst.showTablesSql builds for that schema and
 * returns just the table names in a table_name column. transform must run before resultSet, which
 * reads the rewritten result through ShowTablesSql.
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

public class GrafanaShowTablesSqlTransformer extends SqlTransformerBase {

    public GrafanaShowTablesSqlTransformer(String sql) {
        super(sql);
    }

    /**
     * SELECT table_name FROM information_schema.TABLES WHERE table_schema='testdb'
     * @return transform
     */
    @Override
    public SqlTransformerBase transform() {
        String matcher = "(?i)^"
                + "select[\\s\\S]*"
                + "table_name"
                + "frominformation_schema\\.TABLES[\\s\\S]+"
                + "table_schema='([A-Za-z0-9_]+)'[\\s\\S]{0,1000}$";
        // Spaces and backticks are removed, e.g. the javadoc example becomes
        // SELECTtable_nameFROMinformation_schema.TABLESWHEREtable_schema='testdb', which captures
        // testdb.
        String noSpaceSql = sql.replace(" ", "").replace("`", "");
        // The schema name may be letters, digits and underscores of any length. A non-match leaves
        // the string unchanged, and the query is deferred.
        String db = noSpaceSql.replaceAll(matcher, "$1");
        if (noSpaceSql.equals(db)) {
            return super.transform();
        }
        sql = DliKyuubiConst.labelSql(DliKyuubiConst.showTablesSql(db, null), false, true);
        return this;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<TableInfo> tbls = new ShowTablesSql(sql).convert(resultSet);
        // An empty listing is reported as an error rather than as an empty result.
        if (tbls == null || tbls.size() == 0) {
            throw new SQLException("Show tables with no result", sql);
        }
        List<Column> columns = Arrays.asList(
                new Column("table_name", new PrimitiveType(DataType.TypeName.STRING))
        );
        // The database part of each TableInfo is dropped.
        List<Object[]> rows = tbls.stream().map(table -> new Object[]{table.getTableName()}).collect(Collectors.toList());
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
