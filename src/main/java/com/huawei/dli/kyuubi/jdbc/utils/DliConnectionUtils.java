/*
 * Builds a DLI JDBC connection from Kyuubi configuration. It maps engine option keys onto the
 * driver's property names, merges in caller-supplied properties and opens the connection through
 * DriverManager. The shorter overloads pass null for the database name and the extra properties.
 */
package com.huawei.dli.kyuubi.jdbc.utils;

import com.huawei.dli.kyuubi.jdbc.DliKyuubiConst;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.kyuubi.config.KyuubiConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DliConnectionUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DliConnectionUtils.class);

    public static Connection newConnection(KyuubiConf kyuubiConf) {
        return newConnection(kyuubiConf, null, null);
    }
    public static Connection newConnection(KyuubiConf kyuubiConf, Properties extraProperties) {
        return newConnection(kyuubiConf, null, extraProperties);
    }

    /**
     * A null or empty dbName falls back to the configured default database.
     */
    public static Connection newConnection(KyuubiConf kyuubiConf, String dbName, Properties extraProperties) {
        // These six options plus the database option are required: a scala Option.get throws
        // NoSuchElementException when the key is absent.
        String url = kyuubiConf.getOption("kyuubi.engine.jdbc.connection.url").get();
        Properties properties = new Properties();
        String region = kyuubiConf.getOption("kyuubi.engine.dli.jdbc.connection.region").get();
        String queueName = kyuubiConf.getOption("kyuubi.engine.dli.jdbc.connection.queue").get();
        String defaultDB = (null != dbName && !dbName.isEmpty())? dbName
                : kyuubiConf.getOption("kyuubi.engine.dli.jdbc.connection.database").get();
        String ak = kyuubiConf.getOption("kyuubi.engine.dli.jdbc.connection.ak").get();
        String sk = kyuubiConf.getOption("kyuubi.engine.dli.jdbc.connection.sk").get();
        String projectId = kyuubiConf.getOption("kyuubi.engine.dli.jdbc.connection.project").get();


        properties.setProperty("regionname", region);
        properties.setProperty("queuename", queueName);
        properties.setProperty("databasename", defaultDB);
        properties.setProperty("accesskey", ak);
        properties.setProperty("secretkey", sk);
        properties.setProperty("projectid", projectId);

        // Optional settings resolve to null when unset, and setProperties then leaves them out.
        String obsEndPoint = kyuubiConf.getOption("kyuubi.engine.dli.jdbc.obs.endpoint").getOrElse(() -> null);
        String obsRetryInterval = kyuubiConf.getOption("kyuubi.engine.dli.obs.read.retry.interval.second")
                .getOrElse(() -> null);

        // Only the line-number limit and the job time limit get constant defaults, so these two
        // reach the driver unless configured as an empty string.
        String cacheLineNum = kyuubiConf.getOption("kyuubi.engine.dli.result.line.num.limit")
                .getOrElse(() -> String.valueOf(DliKyuubiConst.DATA_LINE_NUM_LIMIT_DEFAULT));
        String sqlSubmitThreads = kyuubiConf.getOption("kyuubi.engine.dli.sql.submit.thread.num")
                .getOrElse(() -> null);
        String sqlExecuteLimit = kyuubiConf.getOption("kyuubi.engine.dli.sql.limit.time.sec")
                .getOrElse(() -> String.valueOf(DliKyuubiConst.JOB_EXECUTE_LIMIT_TIME_DEFAULT_SEC));
        String sqlStatusPeriod = kyuubiConf.getOption("kyuubi.engine.dli.sql.status.period.sec")
                .getOrElse(() -> null);
        String booleanToInt = kyuubiConf.getOption("kyuubi.engine.dli.boolean.type.to.int")
                .getOrElse(() -> null);
        String decimalToString = kyuubiConf.getOption("kyuubi.engine.dli.decimal.type.to.string")
                .getOrElse(() -> null);
        String dateToString = kyuubiConf.getOption("kyuubi.engine.dli.date.type.to.string")
                .getOrElse(() -> null);


        String oneSqlResultThreads = kyuubiConf.getOption("kyuubi.engine.dli.obs.one.result.thread.num")
                .getOrElse(() -> null);
        String totalSqlResultThreads = kyuubiConf.getOption("kyuubi.engine.dli.obs.result.total.thread.num")
                .getOrElse(() -> null);
        String sqlResultCacheCapacity = kyuubiConf.getOption("kyuubi.dli.result.queue.cache.capacity")
                .getOrElse(() -> null);
        String forceFilter = kyuubiConf.getOption("kyuubi.engine.dli.partition.table.force.filter")
                .getOrElse(() -> null);
        String fileMerge = kyuubiConf.getOption("kyuubi.engine.dli.small.file.merge")
                .getOrElse(() -> null);

        // Engine keys are renamed to driver keys here; for example,
        // kyuubi.engine.dli.sql.limit.time.sec is sent as jobtimeout.
        setProperties(properties, "obs.endpoint", obsEndPoint);
        setProperties(properties, "dli.obs.read.retry.interval.second", obsRetryInterval);
        setProperties(properties, "dli.result.line.num", cacheLineNum);
        setProperties(properties, "dli.obs.one.result.thread.num", oneSqlResultThreads);
        setProperties(properties, "dli.sql.submit.thread.num", sqlSubmitThreads);
        setProperties(properties, "dli.obs.result.total.thread.num", totalSqlResultThreads);
        setProperties(properties, "jobtimeout", sqlExecuteLimit);
        setProperties(properties, "monitorperiod", sqlStatusPeriod);
        setProperties(properties, "dli.boolean.type.return.int", booleanToInt);
        setProperties(properties, "dli.decimal.type.return.string", decimalToString);
        setProperties(properties, "dli.date.type.return.string", dateToString);
        setProperties(properties, "dli.result.queue.cache.capacity", sqlResultCacheCapacity);
        setProperties(properties, "spark.sql.forcePartitionPredicatesOnPartitionedTable.enabled", forceFilter);
        setProperties(properties, "spark.sql.mergeSmallFiles.enabled", fileMerge);

        // Extra properties are applied last, so they override any key set above, such as
        // databasename. Each key and value is converted with toString.
        if (null != extraProperties) {
            extraProperties.entrySet().forEach(entry -> {
                properties.setProperty(entry.getKey().toString(), entry.getValue().toString());
            });
        }

        // Loading the driver class registers it with DriverManager. A failure is only logged;
        // getConnection then throws SQLException if no registered driver accepts the URL, which
        // surfaces as IllegalStateException.
        try {
            Class.forName("com.huawei.dli.jdbc.DliDriver");
        } catch (ClassNotFoundException e) {
            LOGGER.error("register dli driver class failed", e);
        }

        // On SQLException the error is logged and thrown on with its cause.
        try {
            return DriverManager.getConnection(url, properties);
        } catch (SQLException e) {
            LOGGER.error("Connection to url error: " + e.getMessage());
            throw new IllegalStateException("Connection to url error: " + e.getMessage(), e);
        }
    }

    /**
     * Null or empty values are skipped, so the property stays absent rather than being set to an
     * empty string.
     */
    private static void setProperties(Properties properties, String key, String value) {
        if (null != value && !value.isEmpty()) {
            properties.setProperty(key, value);
        }
    }
}
