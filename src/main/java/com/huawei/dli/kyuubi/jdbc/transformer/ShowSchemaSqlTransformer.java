/*
 * Claims `show schemas` with an optional `like '<pattern>'` and rewrites it into a labelled DLI
 * show-databases query, then filters and reshapes the returned databases. transform keeps the
 * pattern in likeDB. If fuzzyInMiddle accepts the pattern, it goes into the query itself;
 * otherwise resultSet applies it locally. The result keeps the forwarded set's column names, typed
 * as strings, with one database name per row.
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * show schema 后面支持like语法，显示指定db
 */
public class ShowSchemaSqlTransformer extends SqlTransformerBase {

    /**
     * Set only by transform to group 2 of the pattern, which is empty when there is no like
     * clause; it stays null if transform never claimed the statement.
     */
    private String likeDB;

    public ShowSchemaSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        String matcher = "(?i)^showschemas(like'([A-Za-z0-9_%*]{1,128})')?$";
        // Spaces are removed before matching, so "show schemas like 'a'" is tested as
        // "showschemaslike'a'".
        String newSql = this.sql.replace(" ", "").replace(";", "");
        if (!Pattern.matches(matcher, newSql)) {
            return super.transform();
        }


        this.likeDB = newSql.replaceAll(matcher, "$2");
        // Only a pattern accepted by fuzzyInMiddle goes into the query; otherwise null is passed
        // and any filtering happens in resultSet.
        this.sql = DliKyuubiConst.labelSql(DliKyuubiConst.showDBSql(DliKyuubiConst.fuzzyInMiddle(likeDB) ? likeDB : null),
                false, true);
        return this;
    }

    @Override
    public ResultSet resultSet(DliForwardResultSet resultSet) throws SQLException {
        List<String> dbs = new ShowDBSql("show databases", true).convert(resultSet);
        // like条件不是中间模糊时，这里再进行一次筛选
        if (!DliKyuubiConst.fuzzyInMiddle(likeDB) && likeDB != null && !likeDB.isEmpty()) {
            boolean startWith = likeDB.startsWith("%") || likeDB.startsWith("*");
            boolean endWith = likeDB.endsWith("%") || likeDB.endsWith("*");
            // A pattern with no leading or trailing % or * must equal the name exactly; e.g.
            // 'sales' keeps only sales.
            if (!startWith && !endWith) {
                dbs = dbs.stream().filter(db -> db.equals(likeDB)).collect(Collectors.toList());
            } else {
                // strip removes runs of % and * from both ends, so "%%sales*" becomes "sales".
                String stripped = StringUtils.strip(likeDB, "%*");
                // A wildcard at both ends means a substring match, one at the start a suffix match and
                // one at the end a prefix match, e.g. "sales%" keeps names starting with "sales".
                dbs = dbs.stream().filter(db -> (startWith && endWith) ? db.contains(stripped)
                        : startWith ? db.endsWith(stripped) : db.startsWith(stripped))
                        .collect(Collectors.toList());
            }
        }

        List<Column> columns = new ArrayList<>();
        // Column names come from the forwarded result set's metadata, 1-based as in JDBC, all
        // typed as string, while each row carries only the one database name.
        for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
            columns.add(new Column(resultSet.getMetaData().getColumnName(i + 1),
                    new PrimitiveType(DataType.TypeName.STRING)));
        }

        List<Object[]> rows = dbs.stream().map(db -> new Object[]{db}).collect(Collectors.toList());
        return new DliStaticResultSet(resultSet.getStatement(), columns, rows.iterator());
    }
}
