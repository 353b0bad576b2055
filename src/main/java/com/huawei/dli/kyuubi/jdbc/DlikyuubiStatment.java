/*
 * Extends DliStatement so that each SQL goes through a transformer chain before it runs, and query
 * results can be served from an in-memory result cache. execute sets up CacheManager with the
 * configured cache time and runs the chain. Depending on the transformer returned, it then runs
 * the rewritten SQL, reports no result, reports a fixed result, or runs the transformer's SQL. The
 * chosen transformer stays in sqlOperator, so getResultSet depends on the preceding execute.
 * directResult answers from the cache when it can, and initResultSet creates a caching result set
 * when the query carries the force-cache setting.
 */
package com.huawei.dli.kyuubi.jdbc;

import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStatement;
import com.huawei.dli.jdbc.utils.SqlUtils;
import com.huawei.dli.kyuubi.jdbc.cache.CacheManager;
import com.huawei.dli.kyuubi.jdbc.cache.DLICacheResultSet;
import com.huawei.dli.kyuubi.jdbc.cache.SqlCacheInfo;
import com.huawei.dli.kyuubi.jdbc.transformer.SqlTransformerBase;
import com.huawei.dli.kyuubi.jdbc.transformer.SqlTransformerChain;
import com.huawei.dli.sdk.SQLJob;
import com.huawei.dli.sdk.read.impl.InMemoryReader;
import com.taldenex.sdk.core.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;

public class DlikyuubiStatment extends DliStatement {

    /**
     * Null when the last chain matched no transformer; getResultSet then defers entirely to the
     * superclass.
     */
    private SqlTransformerBase sqlOperator = null;

    /**
     * The argument must be a DliStatement, or the cast throws ClassCastException; only its
     * connection is reused.
     */
    public DlikyuubiStatment(Statement statement) throws SQLException {
        super(((DliStatement) statement).getConnection());
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // An unset CACHE_TIME_SEC yields an empty string, which initCache receives as 0; a
        // non-numeric value makes Long.valueOf throw NumberFormatException before any SQL runs.
        String cacheTime =
            JdbcSQLEngine.kyuubiConf().getOption(DliKyuubiConst.CACHE_TIME_SEC).getOrElse(() -> "");
        CacheManager.initCache(StringUtils.isEmpty(cacheTime) ? 0 : Long.valueOf(cacheTime));
        SqlTransformerChain chain = SqlTransformerChain.commonChain(sql.trim(), this.getCurrentDatabase());
        sqlOperator = chain.transform();
        if (sqlOperator == null) {
            return super.execute(chain.getTransformSql());
        }
        // Both outcomes return without contacting the engine; for a fixed result, getResultSet
        // later asks sqlOperator for the rows.
        if (sqlOperator.noResult()) {
            return false;
        }
        if (sqlOperator.fixedResult()) {
            return true;
        }
        return super.execute(sqlOperator.getSql());
    }

    /**
     * fetch result from the result cache, or from dli when it is not cached
     * @param db db name
     * @param sql sql string
     * @return result set of the sql
     */
    @Override
    @SneakyThrows
    protected ResultSet directResult(String db, String sql) {
        String cacheEnable =
            JdbcSQLEngine.kyuubiConf().getOption(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE).getOrElse(() -> "true");
        // The cache is enabled by default, since an unset key reads as "true"; the force-execute
        // setting or a disabled cache runs the SQL directly.
        boolean forceExecute = BooleanUtils.toBoolean(annotationConf.get(DliKyuubiConst.QUERY_SQL_FORCE_EXECUTE));
        if (forceExecute || !BooleanUtils.toBoolean(cacheEnable)) {
            return super.directResult(db, sql);
        }
        // remove annotation
        String simpleSql = SqlUtils.removeConfAnnotation(sql);
        String dbName = JdbcSQLEngine.kyuubiConf()
            .getOption(DliKyuubiConst.DEFAULT_DATABASE_KEY)
            .getOrElse(() -> DliKyuubiConst.DEFAULT_DATABASE);

        // Tried first under the statement's database, then under the configured default database,
        // compared case-insensitively so the same name is not looked up twice.
        SqlCacheInfo cacheInfo = CacheManager.get(db, simpleSql);
        if (cacheInfo == null && !dbName.equalsIgnoreCase(db)) {
            cacheInfo = CacheManager.get(dbName, simpleSql);
        }
        if (cacheInfo == null) {
            return super.directResult(db, sql);
        }
        int lineLimit = Integer.valueOf(JdbcSQLEngine.kyuubiConf()
            .getOption(DliKyuubiConst.DATA_RESULT_LINE_NUM_LIMIT)
            .getOrElse(() -> String.valueOf(DliKyuubiConst.DATA_LINE_NUM_LIMIT_DEFAULT)));
        // Example: the default limit 100000 gives expectNum 100000; a limit of 0 with maxRows 500
        // gives 500; both 0 give Integer.MAX_VALUE. A partial entry holding 80000 rows against
        // 100000 then goes back to the engine.
        long expectNum = lineLimit > 0 ? lineLimit : (this.getMaxRows() > 0 ? this.getMaxRows() : Integer.MAX_VALUE);
        // a partial cache that holds fewer rows than needed is re-executed
        if (cacheInfo.getIsPartial() && cacheInfo.getRows().size() < expectNum) {
            return super.directResult(db, sql);
        }
        // The cached schema and rows are replayed through an InMemoryReader, capped at expectNum
        // rows.
        return new DliForwardResultSet(this, cacheInfo.getSchema(),
            new InMemoryReader(cacheInfo.getSchema(), cacheInfo.getRows()), expectNum);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        if (sqlOperator == null) {
            return super.getResultSet();
        }
        // The transformer sees only a null result or a DliForwardResultSet or DLICacheResultSet;
        // any other type is passed through unchanged, and a null from the transformer also falls
        // back to the superclass result.
        if (super.getResultSet() == null || super.getResultSet() instanceof DliForwardResultSet
            || super.getResultSet() instanceof DLICacheResultSet) {
            ResultSet resultSet = sqlOperator.resultSet((DliForwardResultSet) super.getResultSet());
            if (resultSet == null) {
                return super.getResultSet();
            }
            return resultSet;
        } else {
            return super.getResultSet();
        }
    }

    @Override
    protected DliForwardResultSet initResultSet(SQLJob sqlJob, long expectNum) throws SQLException {
        String cacheEnable =
            JdbcSQLEngine.kyuubiConf().getOption(DliKyuubiConst.SQL_RESULT_CACHE_ENABLE).getOrElse(() -> "true");
        if (!BooleanUtils.toBoolean(cacheEnable)) {
            return super.initResultSet(sqlJob, expectNum);
        }
        // Only the force-cache setting is checked here; without it, or with caching disabled, the
        // superclass builds the result set.
        boolean forceCache = BooleanUtils.toBoolean(annotationConf.get(DliKyuubiConst.QUERY_SQL_FORCE_CACHE));
        if (forceCache) {
            return new DLICacheResultSet(this, sqlJob, expectNum);
        } else {
            return super.initResultSet(sqlJob, expectNum);
        }
    }
}
