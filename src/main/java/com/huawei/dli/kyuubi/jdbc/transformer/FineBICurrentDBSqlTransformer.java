/*
 * Answers "select current_database()" locally with the database name given at construction.
 * transform claims the statement and fixedResult marks the answer as fixed. resultSet then builds
 * a one-row, one-column result on a fresh statement.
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FineBICurrentDBSqlTransformer extends SqlTransformerBase {

    private String dbName;

    public FineBICurrentDBSqlTransformer(String sql, String db) {
        super(sql);
        this.dbName = db;
    }

    @Override
    public SqlTransformerBase transform() {
        String matcher = "select current_database()".replace(" ", "");
        // Case is folded and only spaces and semicolons are removed. So "SELECT
        // current_database();" matches, but a tab or newline inside it does not.
        String noSpaceSql = sql.toLowerCase(Locale.ENGLISH).replace(" ", "").replace(";", "");
        if (!noSpaceSql.equals(matcher)) {
            return super.transform();
        }
        return this;
    }

    @Override
    public boolean fixedResult() {
        return true;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<Column> columns = Arrays.asList(
                new Column("current_database()", new PrimitiveType(DataType.TypeName.STRING))
        );
        // The forwarded result set is not read; the single cell holds dbName exactly as passed in.
        return new DliStaticResultSet(newStatement(), columns, Lists.<Object[]>newArrayList(new Object[]{dbName}).iterator());
    }
}
