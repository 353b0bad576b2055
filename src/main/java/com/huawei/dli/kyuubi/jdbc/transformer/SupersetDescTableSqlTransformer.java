/*
 * Claims `describe [table] db.table` after dropping backticks and semicolons, and rewrites it into
 * a labelled `describe table db.table`.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;

/**
 * describe db.table转换为describe table db.table
 */
public class SupersetDescTableSqlTransformer extends SqlTransformerBase {
    public SupersetDescTableSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        String matcher = "(?i)^describe\\s{1,10}(table\\s{1,10})?([A-Za-z0-9_]{1,128})\\.([A-Za-z0-9_]{1,128})$";
        String noSpaceSql = this.sql.replace("`", "").replace(";", "").trim();
        // Both groups come from the same pattern, so if db equals the input the pattern failed;
        // e.g. "describe sales.orders" gives db sales and table orders.
        String db = noSpaceSql.replaceAll(matcher, "$2");
        String table = noSpaceSql.replaceAll(matcher, "$3");
        if (noSpaceSql.equals(db)) {
            return super.transform();
        }

        this.sql = DliKyuubiConst.labelSql(String.format("describe table %s.%s", db, table), false, true);
        return this;
    }
}
