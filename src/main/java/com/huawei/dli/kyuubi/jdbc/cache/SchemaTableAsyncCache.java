/*
 * Warms caches in the background by running metadata and probe queries on a schedule. cache
 * schedules cacheOnce on a single daemon thread, and each run lists the databases, queries the
 * tables of each database, runs one table query across all databases and ends with two probe
 * SELECTs. The per-database and probe queries are split into chunks that run in parallel on a
 * fixed daemon pool sized from configuration. Each step reports a boolean. cacheOnce returns true
 * only when the table, all-database and probe steps all succeed, and it turns any exception into
 * false. Query rows are not kept here except to judge success.
 */
package com.huawei.dli.kyuubi.jdbc.cache;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;
import com.huawei.dli.kyuubi.jdbc.sqlexcutor.ShowDBSql;
import com.huawei.dli.kyuubi.jdbc.utils.DliClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kyuubi.engine.jdbc.JdbcSQLEngine;
import org.apache.kyuubi.engine.jdbc.operation.DliGetTablesOperation;
import org.apache.kyuubi.engine.jdbc.schema.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;

public class SchemaTableAsyncCache {
    private static final Logger logger = LoggerFactory.getLogger(SchemaTableAsyncCache.class);
    /**
     * A single thread means runs never overlap; with a fixed rate, a run that takes longer than
     * the period delays the next run instead of starting beside it.
     */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat("schemaTableAsyncCache-schedule-%d").build());

    public static final int THREAD_NUM = 10;
    public static final int DEFAULT_REFRESH_TIME_SEC = 1800;

    /**
     * Pool size is read once, when the class loads, from the same key that splitByThreadNum reads
     * on every call; the default is 10.
     */
    public static final ExecutorService CACHE_EXECUTOR =
            Executors.newFixedThreadPool(
                    Integer.parseInt(JdbcSQLEngine.kyuubiConf()
                            .getOption("kyuubi.engine.dli.cache.meta.thread.num")
                            .getOrElse(() -> String.valueOf(THREAD_NUM))),
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat("schemaCache-executor-%d").build());

    /**
     * async cache
     */
    public static void cache() {
        String cacheEnable =
                JdbcSQLEngine.kyuubiConf()
                        .getOption("kyuubi.engine.dli.result.cache.enable")
                        .getOrElse(() -> "true");
        // Caching is off only when the setting is not a true value for BooleanUtils.toBoolean,
        // such as "true", "on" or "yes"; an unset value counts as "true".
        if (!BooleanUtils.toBoolean(cacheEnable)) {
            return;
        }

        long cacheTimeSec =
                Long.parseLong(JdbcSQLEngine.kyuubiConf().getOption("kyuubi.engine.dli.cache.time.sec")
                        .getOrElse(() -> String.valueOf(DEFAULT_REFRESH_TIME_SEC)));
        long duration = TimeUnit.MINUTES.toSeconds(2);
        // First run starts at once; the period is the cache time minus 120 s when the cache time
        // is longer than that, so 1800 s gives 1680 s and 100 s stays 100 s; the period must be
        // positive for scheduleAtFixedRate.
        SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> cacheOnce(),
                0, cacheTimeSec > duration ? cacheTimeSec - duration : cacheTimeSec, TimeUnit.SECONDS);
    }

    /**
     * Catches every exception and returns false, because an exception escaping a fixed-rate task
     * would cancel all later runs.
     */
    public static Boolean cacheOnce() {
        try {
            long start = System.currentTimeMillis();
            logger.info("Start async cache schema and table");
            // A failure to list databases is logged and becomes an empty list, which ends the run
            // with false.
            CompletableFuture<List<String>> dbCache = CompletableFuture.supplyAsync(() -> {
                try {
                    return new ShowDBSql(DliKyuubiConst.labelSql("show databases", true, true), true).execute();
                } catch (Exception e) {
                    logger.error("show databases cache error", e);
                    return new ArrayList<String>();
                }
            }, CACHE_EXECUTOR);
            List<String> dbNames = dbCache.get();
            if (dbNames == null || dbNames.size() == 0) {
                logger.warn("show databases cache with empty result");
                return false;
            }
            // The later steps run even when an earlier step returns false; only an exception skips
            // them.
            boolean resultTbl = cacheTables(dbNames);

            boolean allDBTables = cacheAllDBTables();
            long endTimeStep1 = System.currentTimeMillis();
            // Elapsed time is logged in whole seconds through integer division.
            logger.info("Finished async cache schema and table, cost time: " +
                    (endTimeStep1 - start)/1000);

            boolean resultQuery = cacheQuery();
            logger.info("Finished async cache sql query, cost time: " +
                    (System.currentTimeMillis() - endTimeStep1)/1000);

            return resultTbl && allDBTables &&  resultQuery;
        } catch (Exception e) {
            logger.error("Cache data error", e);
            return false;
        }
    }

    public static boolean cacheTables(List<String> dbNames) throws ExecutionException, InterruptedException {
        if (dbNames  == null || dbNames.isEmpty()) {
            return false;
        }
        // One Properties object is shared by all tasks and is only read after this point.
        Properties properties = new Properties();
        properties.setProperty("dli.result.line.num", "-1");
        // Each chunk of databases is handled in order by a single pool task.
        List<List<String>> subDBNames = splitByThreadNum(dbNames);

        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        for (List<String> dbs : subDBNames) {
            futures.add(CompletableFuture.supplyAsync(() -> {
                // Local to one task, so only that task's thread writes to it.
                List<Boolean> result = new ArrayList<>();
                dbs.forEach(db -> {
                    try {
                        // Without a configured table name, each database takes two queries: list
                        // its tables, then pass those rows to DliGetTablesOperation; a database
                        // that lists no tables counts as a failure.
                        String tblName = JdbcSQLEngine.kyuubiConf()
                                .getOption("kyuubi.engine.dli.schema.table.name")
                                .getOrElse(() -> "");
                        if (StringUtils.isBlank(tblName)) {
                            List<Row> oneDbTbls = DliClientUtils.executeQuery(
                                    DliKyuubiConst.labelSql(DliKyuubiConst.showTablesSql(db, null), true, true), properties);
                            if (oneDbTbls == null || oneDbTbls.size() == 0) {
                                result.add(false);
                                return;
                            }
                            DliClientUtils.executeQuery(new DliGetTablesOperation(db,"",true)
                                            .operationSql(JavaConverters.asScalaBuffer(oneDbTbls).toSeq(), true),
                                    properties);
                        } else {
                            DliClientUtils.executeQuery(new DliGetTablesOperation(db,"", true).operationSql(),
                                    properties);
                        }
                        result.add(true);
                    } catch (Exception e) {
                        result.add(false);
                        logger.error("Show table in " + db + " error", e);
                    }
                });
                // A chunk succeeds only if every database in it succeeded.
                return result.stream().allMatch(p -> p == true);
            }, CACHE_EXECUTOR));
        }
        List<Boolean> results = new ArrayList<>();
        for (CompletableFuture<Boolean> future : futures) {
            // Waits for the chunks in submission order; a failing database is already recorded as
            // false inside its task.
            results.add(future.get());
        }
        return results.stream().allMatch(p -> p == true);
    }

    public static boolean cacheAllDBTables() {
        try {
            Properties properties = new Properties();
            properties.setProperty("dli.result.line.num", "-1");
            // Uses the '%' wildcard for both the database and table patterns in a single query.
            String sql = new DliGetTablesOperation("%", "%", true).operationSql();
            DliClientUtils.executeQuery(sql, properties);
        } catch (Exception e) {
            logger.error("cacheAllDBTables error", e);
            return false;
        }
        return true;
    }

    public static boolean cacheQuery() throws ExecutionException, InterruptedException {
        Properties properties = new Properties();
        properties.setProperty("dli.result.line.num", "-1");

        // Two probes that differ only in letter case.
        List<String> queries = Lists.newArrayList("select 1", "select 1".toUpperCase(Locale.ROOT));
        List<List<String>> subSqls = splitByThreadNum(queries);
        List<CompletableFuture<List<Row>>> futures = new ArrayList<>();
        for (List<String> sqls : subSqls) {
            futures.add(CompletableFuture.supplyAsync(() -> {
                List<Row> multiSqlRows = new ArrayList<>();
                sqls.forEach(sql -> {
                    try {
                        List<Row> sqlRows = DliClientUtils.executeQuery(DliKyuubiConst.labelSql(sql, true, true),
                                properties);
                        // An empty probe result is skipped and not treated as an error.
                        if (sqlRows == null || sqlRows.size() == 0) return;
                        multiSqlRows.addAll(sqlRows);
                    } catch (Exception e) {
                        logger.error("Show table in " + sql + " error", e);
                    }
                });
                return multiSqlRows;
            }, CACHE_EXECUTOR));
        }
        List<List<Row>> rows = new ArrayList<>();
        for(CompletableFuture<List<Row>> future : futures) {
            List<Row> item = future.get();
            if (item != null && item.size() > 0) {
                rows.add(item);
            }
        }
        // True when at least one probe returned rows.
        return rows.size() > 0;
    }

    /**
     * Chunk size is the value count divided by the thread number, rounded up: 25 databases with 10
     * threads give a size of 3 and 9 chunks, and the 2 probes give 2 chunks of 1. The list must
     * not be empty and the thread number must be positive; otherwise Lists.partition gets size 0
     * or the division fails.
     */
    public static <T> List<List<T>> splitByThreadNum( List<T> values) {
        int threadNum =  Integer.parseInt(JdbcSQLEngine.kyuubiConf()
                .getOption("kyuubi.engine.dli.cache.meta.thread.num").getOrElse(() -> "10"));
        int num = values.size() / threadNum;
        return Lists.partition(values, values.size() % threadNum == 0 ? num : num + 1);

    }



}
