/*
 * Builds and runs the ordered list of transformers for one statement. commonChain picks
 * transformers based on the kyuubi.engine.dli.bi.type setting and gives each the same sql. It
 * links them at the tail, so transform walks them in insertion order until one claims the
 * statement. With no BI type set, every group guarded by a null check is added, so the Hive
 * show-tables transformer appears three times. getTransformSql reads the sql held by the last
 * link.
 */
package com.huawei.dli.kyuubi.jdbc.transformer;

import com.huawei.dli.kyuubi.jdbc.mode.EnumBIType;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

/**
 * sql转换拦截器链
 */
public class SqlTransformerChain {
    /**
     * first is the head that transform starts from; end is the tail that addOperator links onto
     * and getTransformSql reads.
     */
    private SqlTransformerBase first;
    private SqlTransformerBase end;

    public static SqlTransformerChain of() {
        return new SqlTransformerChain();
    }

    public static SqlTransformerChain commonChain(String sql) {
        // Uses "default" as the current database.
        return commonChain(sql, "default");
    }

    public static SqlTransformerChain commonChain(String sql, String currentDB) {
        // When the setting is absent, EnumBIType.of receives null; a null biType adds every group
        // below that is guarded by a null check.
        EnumBIType biType = EnumBIType.of(JdbcSQLEngine.kyuubiConf().getOption("kyuubi.engine.dli.bi.type")
                .getOrElse(() -> null));
        SqlTransformerChain chain = SqlTransformerChain.of();

        if (EnumBIType.DBT.equals(biType)) {
            // For DBT this is the head of the chain, so it sees the statement before any other
            // link.
            chain.addOperator(new DbtCommentSqlTransformer(sql));
        }

        if(EnumBIType.METABSE.equals(biType)) {
            // The quote link runs before the describe link, so the sql it rewrites reaches the
            // describe check and every later link.
            chain.addOperator(new MetaBaseHetuQuotaSqlTransformer(sql));
            chain.addOperator(new MetaBaseHetuDescTableSqlTransformer(sql));
        }

        if(Boolean.valueOf(JdbcSQLEngine.kyuubiConf()
                .getOption("kyuubi.engine.dli.set.conf.transform.to.annotation").getOrElse(() -> "false"))) {
            // Added only when kyuubi.engine.dli.set.conf.transform.to.annotation is "true",
            // case-insensitive.
            chain.addOperator(new SetConfSqlTransformer(sql));
        }

        // These four links are added whatever the BI type.
        chain.addOperator(new HiveSetCmdSqlTransformer(sql));
        chain.addOperator(new NoResultSqlTransformer(sql));
        chain.addOperator(new LimitSqlTransformer(sql));
        chain.addOperator(new ShowSchemaSqlTransformer(sql));
        if (null == biType || EnumBIType.FINE_BI.equals(biType)) {
            chain.addOperator(new HiveShowTablesSqlTransformer(sql));
            chain.addOperator(new FineBICurrentDBSqlTransformer(sql, currentDB));
        }

        if (null == biType || biType.equals(EnumBIType.GRAFANA)) {
            chain.addOperator(new GrafanaShowDBSqlTransformer(sql));
            chain.addOperator(new GrafanaShowTablesSqlTransformer(sql));
            chain.addOperator(new GrafanaShowColumnsSqlTransformer(sql));
            chain.addOperator(new TransactionReadOnlySqlTransformer(sql));
            chain.addOperator(new TransactionIsolationSqlTransformer(sql));
        }

        if (null == biType || biType.equals(EnumBIType.SUPERSET)) {
            chain.addOperator(new SupersetDescTableSqlTransformer(sql));
            chain.addOperator(new HiveShowViewsSqlTransformer(sql));
            chain.addOperator(new HiveShowTablesSqlTransformer(sql));
        }
        if (null == biType || biType.equals(EnumBIType.TABLEAU)) {
            chain.addOperator(new HiveShowTablesSqlTransformer(sql));
        }
        if (null == biType || biType.equals(EnumBIType.YONG_HONG)) {
            chain.addOperator(new YongHongShowTablesSqlTransformer(sql, currentDB));
        }

        if (EnumBIType.DBT.equals(biType)) {
            // For DBT the show transformers are created with forceExecute set to true.
            chain.addOperator(new HiveShowViewsSqlTransformer(sql, true));
            chain.addOperator(new HiveShowTablesSqlTransformer(sql, true));
        }

        if(EnumBIType.METABSE.equals(biType)) {
            chain.addOperator(new HiveShowTablesSqlTransformer(sql, true));
        }

        return chain;
    }

    /**
     * The first operator becomes both head and tail; each later one is linked after the current
     * tail.
     */
    public void addOperator(SqlTransformerBase operator) {
        // 尾部插入
        if (this.first == null) {
            this.first = operator;
            this.end = operator;
            return;
        }

        this.end.addNext(operator);
        this.end = operator;
    }

    public SqlTransformerBase transform() {
        // Returns the claiming transformer, or null when no link claims the statement.
        return this.first.transform();
    }


    public String getTransformSql() {
        // Reads the sql held by the tail link, which transform(String) overwrites for every
        // downstream link.
        return this.end.getSql();
    }
}
