/*
 * Claims `show views in <db>` statements and rewrites them into a labelled DLI query built from
 * the database name. It then either answers with an empty one-column tab_name result or maps the
 * rows returned by that query into view names. The chain first calls transform, which decides
 * whether this transformer handles the statement. fixedResult then tells the caller whether to
 * skip execution, and resultSet builds the final result.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

/**
 * show views 查询指定db中的所有视图
 */
public class HiveShowViewsSqlTransformer extends SqlTransformerBase {

    /**
     * Passed to labelSql as its second argument; only the two-argument constructor sets it, so it
     * is false otherwise.
     */
    private boolean forceExecute;
    // 默认返回空结果集
    private boolean emptyResult = true;

    public HiveShowViewsSqlTransformer(String sql) {
        super(sql);
    }

    public HiveShowViewsSqlTransformer(String sql, boolean forceExecute) {
        super(sql);
        this.forceExecute = forceExecute;
        // Read from engine config on each construction; Boolean.valueOf yields true only for a
        // case-insensitive "true", so any other value turns the empty result off.
        this.emptyResult = Boolean.valueOf(JdbcSQLEngine.kyuubiConf()
                .getOption("kyuubi.engine.dli.show.view.empty.result").getOrElse(() -> "true"));
    }

    @Override
    public SqlTransformerBase transform() {
        // Group 1 captures a database name of 1 to 128 letters, digits or underscores.
        String matcher = "(?i)^show\\s{1,10}views\\s{1,10}in\\s{1,10}([A-Za-z0-9_]{1,128})$";
        String noSpaceSql = sql.replace("`", "").replace(";", "").trim();
        String db = noSpaceSql.replaceAll(matcher, "$1");
        // replaceAll returns the text unchanged when the pattern fails, so equality means no
        // match; e.g. "show views in sales" becomes "sales" and is claimed.
        if (noSpaceSql.equals(db)) {
            return super.transform();
        }

        this.sql = DliKyuubiConst.labelSql(DliKyuubiConst.showViewsSql(db), this.forceExecute, true);
        return this;
    }

    @Override
    public boolean fixedResult() {
        return this.emptyResult;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<Column> columns = Arrays.asList(new Column("tab_name", new PrimitiveType(DataType.TypeName.STRING)));
        // With an empty result the forwarded result set is never read, and a fresh statement backs
        // the returned set.
        if (this.emptyResult) {
            return new DliStaticResultSet(newStatement(), columns, new ArrayList<Object[]>().iterator());
        }

        // Otherwise each row parsed by ShowTablesSql becomes a single tab_name cell holding that
        // entry's table name.
        List<TableInfo> views = new ShowTablesSql("show views").convert(resultSet);
        List<Object[]> rows = views.stream().map(view -> new Object[]{view.getTableName()}).collect(Collectors.toList());
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
