/*
 * Provides a forward-only result set that records each row as the caller advances through it, then
 * stores the collected rows and the job's schema in CacheManager under the job's database and SQL.
 * Rows are stored when next reaches the end, or on close after the rows not yet read are pulled
 * through the parent. Results with no rows, or with more rows than the configured line limit, are
 * not stored.
 */
package com.huawei.dli.kyuubi.jdbc.cache;

import com.huawei.dli.jdbc.DliForwardResultSet;
import com.huawei.dli.jdbc.DliStatement;
import com.huawei.dli.jdbc.utils.SqlUtils;
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;
import com.huawei.dli.sdk.SQLJob;

import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLICacheResultSet extends DliForwardResultSet {
    private static final Logger LOGGER = LoggerFactory.getLogger(DLICacheResultSet.class);

    private SQLJob sqlJob;

    /**
     * Buffer of the rows read so far; cacheData replaces it with an empty deque once it has stored
     * the rows, so a repeated next past the end finds nothing to store again.
     */
    private LinkedBlockingDeque<Object[]> rows = new LinkedBlockingDeque<>();

    public DLICacheResultSet(DliStatement stmt, SQLJob sqlJob, long expectNum) throws SQLException {
        super(stmt, sqlJob, expectNum);
        this.sqlJob = sqlJob;

    }

    @Override
    public boolean next() throws SQLException {
        if (isClosed()) {
            return false;
        }
        // Stores the buffer as soon as the parent reports no more rows; a row is buffered only
        // while the cursor is on it.
        boolean next = super.next();
        if  (!next) {
            cacheData();
        }
        if (next) {
            rows.add(super.rowAtCursor());
        }

        return next;
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }

        // Reads the rows the caller skipped before the parent is closed, so the stored entry holds
        // the whole result and not only the part that was read.
        cacheLeftData();
        super.close();
    }

    private void cacheLeftData() throws SQLException {
        while (super.next()) {
            rows.add(super.rowAtCursor());
        }
        cacheData();
    }

    private void cacheData() {
        if (rows.size() == 0) {
            LOGGER.info("Result is empty, so not cache");
            return ;
        }
        // A limit of zero or less means no limit; with a limit of 1000 and 1500 buffered rows
        // nothing is stored and the buffer is left as it is.
        long cacheLimitNum = Long.valueOf(
                JdbcSQLEngine.kyuubiConf()
                        .getOption("kyuubi.engine.dli.cache.limit.line.num")
                        .getOrElse(() -> String.valueOf(DliKyuubiConst.CACHE_DATA_LINE_NUM_LIMIT_DEFAULT)));
        if (cacheLimitNum > 0 && cacheLimitNum < rows.size()) {
            return;
        }

        // Marked partial when the job reports more results than were buffered.
        SqlCacheInfo cacheInfo = new SqlCacheInfo(rows, sqlJob.getResultSchema(),
                sqlJob.getResultCount() > rows.size());
        // Keyed by the job's current database and its SQL after SqlUtils.removeConfAnnotation;
        // CacheManager normalizes the key again.
        CacheManager.put(new SqlCacheKey(sqlJob.getCurrentDb(), SqlUtils.removeConfAnnotation(sqlJob.getSql())),
                cacheInfo);

        rows = new LinkedBlockingDeque<>();
    }
}
