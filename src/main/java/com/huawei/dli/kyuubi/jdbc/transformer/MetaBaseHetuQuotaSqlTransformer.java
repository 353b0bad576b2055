/*
 * When the connection URL names the Hetu engine, swaps every backtick for a double quote and hands
 * the rewritten text to all later transformers through transform(String), without claiming the
 * statement itself.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.sdk.common.SqlDialect;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

/**
 * hetu中反引号转双引号
 */
public class MetaBaseHetuQuotaSqlTransformer extends SqlTransformerBase {
    public MetaBaseHetuQuotaSqlTransformer(String sql) {
        super(sql);
    }

    @Override
    public SqlTransformerBase transform() {
        String regex = String.format("^[\\s\\S]+(%s)=([A-Za-z]{1,20})[\\s\\S]*$", "enginetype");
        String url = JdbcSQLEngine.kyuubiConf().getOption("kyuubi.engine.jdbc.connection.url").get();
        boolean isHetuEngine = SqlDialect.HETU_ENGINE.getValue().equalsIgnoreCase(url.replaceAll(regex, "$2"));
        if (!isHetuEngine) {
            return super.transform();
        }

        final String newSql = this.sql.replace("`", "\"");
        // With no backticks there is nothing to rewrite, so the chain continues with the sql as
        // is.
        if (newSql.equals(this.sql)) {
            return super.transform();
        }

        return super.transform(newSql);
    }
}
