/*
 * Handles Hive show tables statements, with an optional in/from database and like pattern.
 * transform rewrites the SQL and keeps the pattern in likeTBL. resultSet reads the listing through
 * ShowTablesSql and, when the pattern was not sent with the query, filters the names locally
 * before returning a tab_name column. transform must run first, since resultSet depends on
 * likeTBL.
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

import org.apache.commons.lang3.StringUtils;

public class HiveShowTablesSqlTransformer extends SqlTransformerBase {

    /**
     * Pattern text from the like clause. It is null for plain show tables and empty when no like
     * clause was given.
     */
    private String likeTBL;
    /**
     * Passed as the second labelSql flag; false unless set through the two-argument constructor.
     */
    private boolean forceExecute;

    public HiveShowTablesSqlTransformer(String sql) {
        super(sql);
    }

    public HiveShowTablesSqlTransformer(String sql, boolean forceExecute) {
        super(sql);
        this.forceExecute = forceExecute;
    }

    /**
     * show tables
     * show tables in testdb like 'lt*'
     * show tables from testdb like 'lt*'
     * @return transform
     */
    @Override
    public SqlTransformerBase transform() {
        // Plain show tables is claimed without rewriting the SQL, so likeTBL stays null and
        // nothing is filtered.
        if (sql.trim().equalsIgnoreCase("show tables")) {
            return this;
        }
        String matcher = "(?i)^"
                + "show" + "tables"
                + "(in|from)([A-Za-z0-9_]{1,128})"
                + "(like'([A-Za-z0-9_%*]{1,128})')?$";
        // E.g. show tables in testdb like 'lt*' becomes showtablesintestdblike'lt*'. That gives
        // database testdb in group 2 and pattern lt* in group 4; without a like clause, group 4 is
        // empty.
        String noSpaceSql = sql.replace("`", "").replace(";", "").replace(" ", "");
        String db = noSpaceSql.replaceAll(matcher, "$2");
        if (noSpaceSql.equals(db)) {
            return super.transform();
        }
        likeTBL = noSpaceSql.replaceAll(matcher, "$4");
        sql = DliKyuubiConst.labelSql(
                DliKyuubiConst.showTablesSql(db, DliKyuubiConst.fuzzyInMiddle(likeTBL) ? likeTBL : null),
                forceExecute, true);
        return this;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<TableInfo> tbls = new ShowTablesSql("show tables").convert(resultSet);
        // Matching here is case-sensitive. A leading or trailing % or * counts as a wildcard, and
        // every such character is stripped from both ends. Wildcards at both ends give contains,
        // leading only gives endsWith, and trailing only gives startsWith. E.g. lt* keeps names
        // starting with lt.
        if (!DliKyuubiConst.fuzzyInMiddle(likeTBL) && likeTBL != null && !likeTBL.isEmpty()) {
            boolean startWith = likeTBL.startsWith("%") || likeTBL.startsWith("*");
            boolean endWith = likeTBL.endsWith("%") || likeTBL.endsWith("*");
            if (startWith || endWith) {
                String pattern = StringUtils.strip(likeTBL, "%*");
                tbls = tbls.stream()
                        .filter(table -> startWith && endWith ? table.getTableName().contains(pattern)
                                : startWith ? table.getTableName().endsWith(pattern)
                                : table.getTableName().startsWith(pattern))
                        .collect(Collectors.toList());
            } else {
                // Without wildcards, a name must equal the pattern exactly.
                tbls = tbls.stream().filter(table -> table.getTableName().equals(likeTBL)).collect(Collectors.toList());
            }
        }
        // Unlike the other listing transformers, an empty listing comes back as an empty result
        // set rather than an error.
        List<Column> columns = Arrays.asList(new Column("tab_name", new PrimitiveType(DataType.TypeName.STRING)));
        List<Object[]> rows = tbls.stream().map(table -> new Object[]{table.getTableName()}).collect(Collectors.toList());
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
