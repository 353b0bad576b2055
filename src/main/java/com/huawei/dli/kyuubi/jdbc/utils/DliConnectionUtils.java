package com.huawei.dli.kyuubi.jdbc.utils;

import com.huawei.dli.jdbc.utils.ConnectionResource;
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
     * The url, region, queue, ak, sk and project options are read with get(), so a missing option
     * throws instead of connecting. The database option is read only when dbName is null or empty.
     */
    public static Connection newConnection(KyuubiConf kyuubiConf, String dbName, Properties extraProperties) {
        String url = kyuubiConf.getOption(DliKyuubiConst.ENGINE_JDBC_CONNECTION_URL).get();
        Properties properties = new Properties();
        String region = kyuubiConf.getOption(DliKyuubiConst.REGION_KEY).get();
        String queueName = kyuubiConf.getOption(DliKyuubiConst.QUEUE_KEY).get();
        // A non-empty dbName overrides the configured default database.
        String defaultDB = (null != dbName && !dbName.isEmpty())? dbName
                : kyuubiConf.getOption(DliKyuubiConst.DEFAULT_DATABASE_KEY).get();
        String ak = kyuubiConf.getOption(DliKyuubiConst.ACCESS_KEY).get();
        String sk = kyuubiConf.getOption(DliKyuubiConst.SECRET_KEY).get();
        String projectId = kyuubiConf.getOption(DliKyuubiConst.PROJECT_ID).get();


        properties.setProperty(ConnectionResource.REGION_NAME_PROP_KEY, region);
        properties.setProperty(ConnectionResource.QUEUE_NAME_PROP_KEY, queueName);
        properties.setProperty(ConnectionResource.DATABASE_NAME_PROP_KEY, defaultDB);
        properties.setProperty(ConnectionResource.ACCESS_KEY_PROP_KEY, ak);
        properties.setProperty(ConnectionResource.SECRET_KEY_PROP_KEY, sk);
        properties.setProperty(ConnectionResource.PROJECT_ID_PROP_KEY, projectId);

        // Optional settings default to null. setProperties drops null or empty values, so the
        // driver's own defaults apply for anything unset.
        String obsEndPoint = kyuubiConf.getOption(DliKyuubiConst.OBS_ENDPOINT).getOrElse(() -> null);
        String obsRetryInterval = kyuubiConf.getOption(DliKyuubiConst.OBS_RETRY_INTERVAL)
                .getOrElse(() -> null);

        // Defaults to 100000 result lines when not configured.
        String cacheLineNum = kyuubiConf.getOption(DliKyuubiConst.DATA_RESULT_LINE_NUM_LIMIT)
                .getOrElse(() -> String.valueOf(DliKyuubiConst.DATA_LINE_NUM__LIMIT_DEFAULT));
        String sqlSubmitThreads = kyuubiConf.getOption(DliKyuubiConst.SQL_SUBMIT_THREAD_NUM_KEY)
                .getOrElse(() -> null);
        // Defaults to 600 seconds, passed to the driver as "jobtimeout".
        String sqlExecuteLimit = kyuubiConf.getOption(DliKyuubiConst.JOB_EXECUTE_LIMIT_TIME_SEC)
                .getOrElse(() -> String.valueOf(DliKyuubiConst.JOB_EXECUTE_LIMIT_TIME_DEFAULT_SEC));
        String sqlStatusPeriod = kyuubiConf.getOption(DliKyuubiConst.JOB_QUERY_SQL_STATUS_PERIOD_SEC)
                .getOrElse(() -> null);
        String booleanToInt = kyuubiConf.getOption(DliKyuubiConst.BOOLEAN_TYPE_TO_INT)
                .getOrElse(() -> null);
        String decimalToString = kyuubiConf.getOption(DliKyuubiConst.DECIMAL_TYPE_TO_STRING)
                .getOrElse(() -> null);
        String dateToString = kyuubiConf.getOption(DliKyuubiConst.DATE_TYPE_TO_STRING)
                .getOrElse(() -> null);


        String oneSqlResultThreads = kyuubiConf.getOption(DliKyuubiConst.FETCH_ONE_SQL_RESULT_THREAD_NUM)
                .getOrElse(() -> null);
        String totalSqlResultThreads = kyuubiConf.getOption(DliKyuubiConst.FETCH_TOTAL_SQL_RESULT_THREAD_NUM)
                .getOrElse(() -> null);
        String sqlResultCacheCapacity = kyuubiConf.getOption(DliKyuubiConst.ONE_SQL_RESULT_CACHE_CAPACITY_KEY)
                .getOrElse(() -> null);
        String forceFilter = kyuubiConf.getOption(DliKyuubiConst.PARTITION_TABLE_FORCE_FILTER)
                .getOrElse(() -> null);
        String fileMerge = kyuubiConf.getOption(DliKyuubiConst.SMALL_FILE_MERGE)
                .getOrElse(() -> null);

        setProperties(properties, ConnectionResource.OBS_ENDPOINT_KEY, obsEndPoint);
        setProperties(properties, ConnectionResource.OBS_RETRY_INTERVAL, obsRetryInterval);
        setProperties(properties, ConnectionResource.RESULT_DATA_LINE_NUM_KEY, cacheLineNum);
        setProperties(properties, ConnectionResource.GET_ONE_OBS_RESULT_THREAD_NUM_KEY, oneSqlResultThreads);
        setProperties(properties, ConnectionResource.SQL_SUBMIT_THREAD_NUM_KEY, sqlSubmitThreads);
        setProperties(properties, ConnectionResource.GET_OBS_RESULT_TOTAL_THREAD_NUM_KEY, totalSqlResultThreads);
        setProperties(properties, ConnectionResource.JOB_TIMEOUT_PROP_KEY, sqlExecuteLimit);
        setProperties(properties, ConnectionResource.MONITOR_PERIOD_PROP_KEY, sqlStatusPeriod);
        setProperties(properties, ConnectionResource.DLI_BOOL_TYPE_TO_INT_KEY, booleanToInt);
        setProperties(properties, ConnectionResource.DLI_DECIMAL_TYPE_TO_STRING_KEY, decimalToString);
        setProperties(properties, ConnectionResource.DLI_DATE_TYPE_TO_STRING_KEY, dateToString);
        setProperties(properties, ConnectionResource.ONE_SQL_RESULT_CACHE_CAPACITY_KEY, sqlResultCacheCapacity);
        setProperties(properties, ConnectionResource.DLI_PARTITION_TABLE_FORCE_FILTER_KEY, forceFilter);
        setProperties(properties, ConnectionResource.DLI_SMALL_MERGE_KEY, fileMerge);

        // Extra properties are applied last, so they override any key set above, including the
        // credentials and database.
        if (null != extraProperties) {
            extraProperties.entrySet().forEach(entry -> {
                properties.setProperty(entry.getKey().toString(), entry.getValue().toString());
            });
        }

        try {
            // Loads the driver class so DriverManager can find it for the url. A failure is only
            // logged, and the connect below then fails.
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
     * Skips null and empty values so they never replace a driver default.
     */
    private static void setProperties(Properties properties, String key, String value) {
        if (null != value && !value.isEmpty()) {
            properties.setProperty(key, value);
        }
    }
}
