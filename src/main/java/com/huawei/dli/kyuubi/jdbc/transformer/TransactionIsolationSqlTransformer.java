/*
 * Answers the session transaction-isolation query locally: transform claims sql that equals
 * TRANSACTION_ISOLATION, fixedResult always reports a fixed answer, and resultSet builds a one-row
 * reply without reading the forwarded result set; any other sql passes to the next transformer.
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

/**
 * TRANSACTION ISOLATION select sql在此拦截，返回固定结果。
 */
public class TransactionIsolationSqlTransformer extends SqlTransformerBase {
    /**
     * Kept without spaces so it can be compared with the sql after every space is stripped.
     */
    public static final String TRANSACTION_ISOLATION = "SELECT@@session.transaction_isolation";


    public TransactionIsolationSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        // Compared with all spaces removed and ignoring case, so "SELECT
        // @@session.transaction_isolation" matches.
        boolean result = TRANSACTION_ISOLATION.equalsIgnoreCase(this.sql.replace(" ", "")) ;
        // Only spaces are removed, so text with a tab or trailing ";" falls through to later
        // transformers.
        if (result) {
            return this;
        }

        return super.transform();
    }

    @Override
    public boolean fixedResult() {
        return true;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        // One row holding "REPEATABLE-READ". Nothing runs upstream, so a fresh statement backs it.
        List<Column> columns = Arrays.asList(
                new Column("@@session.transaction_isolation", new PrimitiveType(DataType.TypeName.STRING)));

        // The resultSet argument is never read here.
        return new DliStaticResultSet(newStatement(),
                columns, Lists.<Object[]>newArrayList(new Object[]{"REPEATABLE-READ"}).iterator());

    }
}
