/*
 * Recognises a schema listing against information_schema.TABLES, replaces it with "show
 * databases", and returns the names as a single TABLE_SCHEMA column. The names pass through
 * ShowDBSql with the engine-config filter turned on, so the listing can be narrowed by
 * configuration.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStaticResultSet;
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;
import com.huawei.dli.kyuubi.jdbc.sqlexcutor.ShowDBSql;
import com.huawei.dli.sdk.meta.types.Column;
import com.huawei.dli.sdk.meta.types.DataType;
import com.huawei.dli.sdk.meta.types.PrimitiveType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class GrafanaShowDBSqlTransformer extends SqlTransformerBase {

    public GrafanaShowDBSqlTransformer(String sql) {
        super(sql);
    }

    /**
     * SELECT TABLE_SCHEMA FROM information_schema.TABLES WHERE TABLE_TYPE != 'SYSTEM VIEW'
     * @return transform
     */
    @Override
    public SqlTransformerBase transform() {
        String matcher = "(?i)^"
                + "select[\\s\\S]*"
                + "TABLE_SCHEMA"
                + "frominformation_schema\\.TABLES[\\s\\S]+"
                + "SYSTEMVIEW[\\s\\S]{1,1000}$";
        // After spaces are removed, the text must read select, then anything ending in
        // TABLE_SCHEMA directly before frominformation_schema.TABLES. After that it needs
        // SYSTEMVIEW followed by 1 to 1000 more characters. In the javadoc example, the closing
        // quote after SYSTEMVIEW fills that tail.
        String noSpaceSql = sql.replace(" ", "");
        if (!noSpaceSql.matches(matcher)) {
            return super.transform();
        }
        sql = DliKyuubiConst.labelSql("show databases", false, true);
        return this;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<String> dbs = new ShowDBSql("show databases", true).convert(resultSet);
        // An empty listing, including one emptied by the config filter, is reported as an error
        // rather than as an empty result.
        if (dbs == null || dbs.size() == 0) {
            throw new SQLException("Show database with no result", sql);
        }
        List<Column> columns = Arrays.asList(
                new Column("TABLE_SCHEMA", new PrimitiveType(DataType.TypeName.STRING))
        );
        List<Object[]> rows = dbs.stream().map(db -> new Object[]{db}).collect(Collectors.toList());
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
