/*
 * Rewrites a statement ending in `limit offset, count` into `limit count`, dropping the offset,
 * and claims it only when the text changed.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

/**
 * 把可能存在的limit offset, count格式sql，转换为limit count格式
 */
public class LimitSqlTransformer extends SqlTransformerBase {
    public LimitSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        String matcher = "(?i)^([\\s\\S]+limit\\s{1,32})\\d+\\s{0,32},\\s{0,32}(\\d+)$";
        // E.g. "select * from t limit 10, 20" becomes "select * from t limit 20".
        String newSql = sql.replaceAll(matcher, "$1$2");
        if (newSql.equals(this.sql)) {
            return super.transform();
        }

        this.sql = newSql;
        return this;
    }
}
