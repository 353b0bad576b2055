/*
 * Holds the configuration key names read from the Kyuubi engine configuration, with their
 * defaults, and builds the metadata SQL text (show databases, tables, views and columns) sent to
 * the engine. The pattern builders turn JDBC-style % wildcards into *, escape backslashes and
 * single quotes, and wrap the pattern in single quotes, while database and table names are
 * inserted unquoted. labelSql puts the force-execute and force-cache setting lines, built by
 * SqlUtils.getSetConfSql, in front of a query. Every member is static, and the only computed
 * values are constants set once at class load.
 */
package com.huawei.dli.kyuubi.jdbc;

import com.huawei.dli.jdbc.utils.SqlUtils;

import org.apache.commons.lang3.StringUtils;

public class DliKyuubiConst {

    public static final String REGION_KEY = "kyuubi.engine.dli.jdbc.connection.region";

    public static final String QUEUE_KEY = "kyuubi.engine.dli.jdbc.connection.queue";

    public static final String DEFAULT_DATABASE_KEY = "kyuubi.engine.dli.jdbc.connection.database";

    public static final String ACCESS_KEY = "kyuubi.engine.dli.jdbc.connection.ak";

    public static final String SECRET_KEY = "kyuubi.engine.dli.jdbc.connection.sk";

    public static final String PROJECT_ID = "kyuubi.engine.dli.jdbc.connection.project";

    public static final String OBS_ENDPOINT = "kyuubi.engine.dli.jdbc.obs.endpoint";

    public static final String ENGINE_JDBC_CONNECTION_URL = "kyuubi.engine.jdbc.connection.url";

    public static final String OBS_RETRY_INTERVAL = "kyuubi.engine.dli.obs.read.retry.interval.second";

    // default db name
    public static final String DEFAULT_DATABASE = "default";

    // catalog name
    public static final String CATALOG_NAME = "dli";

    public static final String PARTITION_TABLE_FORCE_FILTER = "kyuubi.engine.dli.partition.table.force.filter";

    /**
     * 小文件合并
     */
    public static final String SMALL_FILE_MERGE = "kyuubi.engine.dli.small.file.merge";

    public static final String MATCH_SCHEMA_SHOW_NAME = "kyuubi.engine.dli.schema.show.name";

    //show tables 返回数据条数限制
    public static final String SHOW_TABLES_LIMIT_NUM_ONE_DB = "kyuubi.engine.dli.show.tables.limit.num";

    // SQL执行超时时长，默认10min，单位S 600s
    public static final String JOB_EXECUTE_LIMIT_TIME_SEC = "kyuubi.engine.dli.sql.limit.time.sec";

    public static final long JOB_EXECUTE_LIMIT_TIME_DEFAULT_SEC = 600;

    /**
     * 查询SQL作业状态周期,单位秒
     */
    public static final String JOB_QUERY_SQL_STATUS_PERIOD_SEC = "kyuubi.engine.dli.sql.status.period.sec";

    /**
     * sql submit thread number
     */
    public static final String SQL_SUBMIT_THREAD_NUM_KEY = "kyuubi.engine.dli.sql.submit.thread.num";

    /**
     * fetch obs single sql result
     */
    public static final String FETCH_ONE_SQL_RESULT_THREAD_NUM = "kyuubi.engine.dli.obs.one.result.thread.num";

    /**
     * fetch obs total sql result
     */
    public static final String FETCH_TOTAL_SQL_RESULT_THREAD_NUM = "kyuubi.engine.dli.obs.result.total.thread.num";

    /**
     * SQL任务保存结果队列大小
     */
    public static final String ONE_SQL_RESULT_CACHE_CAPACITY_KEY = "kyuubi.dli.result.queue.cache.capacity";

    public static final String BI_TYPE = "kyuubi.engine.dli.bi.type";

    //对于set 语句，需要转化为/*XXX */的形式
    public static final String SET_CONF_TRANSFORM_TO_ANNOTATION = "kyuubi.engine.dli.set.conf.transform.to.annotation";

    //表示set xxx = yyy 放到sql后面
    public static final String SET_CONF_AT_END_OF_SQL = "kyuubi.engine.dli.set.conf.sql.suffix";

    //表示boolean类型以整数返回
    public static final String BOOLEAN_TYPE_TO_INT = "kyuubi.engine.dli.boolean.type.to.int";

    //表示decimal以字符串返回
    public static final String DECIMAL_TYPE_TO_STRING = "kyuubi.engine.dli.decimal.type.to.string";

    //表示DATE类型以字符串返回
    public static final String DATE_TYPE_TO_STRING = "kyuubi.engine.dli.date.type.to.string";

    //SQL返回行数限制
    public static final String DATA_RESULT_LINE_NUM_LIMIT = "kyuubi.engine.dli.result.line.num.limit";

    //decimal 为null时，以0返回
    public static final String DECIMAL_NULL_TO_ZERO = "kyuubi.engine.dli.decimal.null.to.zero";

    /**
     * Fallback row limit: DlikyuubiStatment parses DATA_RESULT_LINE_NUM_LIMIT with this as its
     * default, and any limit above zero caps the rows replayed from the cache.
     */
    public static final long DATA_LINE_NUM_LIMIT_DEFAULT = 100000L;

    //执行show view 返回空结果
    public static final String SHOW_VIEW_EMPTY_RESULT = "kyuubi.engine.dli.show.view.empty.result";

    //Connector DLI中，获取表结构中对应的表名
    public static final String DLI_SCHEMA_TABLE_NAME = "kyuubi.engine.dli.schema.table.name";

    //Connector DLI中，获取表结构中对应的表分区字段名
    public static final String DLI_SCHEMA_TABLE_PT_NAME = "kyuubi.engine.dli.schema.table.partition.name";

    //Connector DLI中，获取表结构中对应的表分区字段值
    public static final String DLI_SCHEMA_TABLE_PT_VALUE_FORMAT = "kyuubi.engine.dli.schema.table.partition.format";

    //启用结果缓存
    public static final String SQL_RESULT_CACHE_ENABLE = "kyuubi.engine.dli.result.cache.enable";

    //缓存梳理线程数
    public static final String CACHE_TIME_THREAD_NUM = "kyuubi.engine.dli.cache.meta.thread.num";

    //缓存时间，单位秒
    public static final String CACHE_TIME_SEC = "kyuubi.engine.dli.cache.time.sec";

    //cache limit line of row
    public static final String CACHE_DATA_LIMIT_NUM = "kyuubi.engine.dli.cache.limit.line.num";
    /**
     * Default for CACHE_DATA_LIMIT_NUM: one million rows, ten times DATA_LINE_NUM_LIMIT_DEFAULT.
     */
    public static final long CACHE_DATA_LINE_NUM_LIMIT_DEFAULT = 1000000L;

    //value for show views/ show schemas
    public static final String SHOW_DATABASES = "show databases";

    public static final String SHOW_SCHEMAS = "show schemas";

    public static final String SHOW_TABLES = "show tables";

    public static final String SHOW_VIEWS = "show views";

    public static final String SELECT_1 = "select 1";

    public static final String DESC_TABLE_FORMAT = "describe table %s.%s";

    public static final String CURRENT_DATABASE = "select current_database()";

    // label在sql头部，表示不从缓存读取， kyuubi.engine.dli.force.execute
    public static final String QUERY_SQL_FORCE_CACHE = "kyuubi.engine.dli.force.cache";
    /**
     * DlikyuubiStatment looks up both keys in annotationConf and treats their values as booleans:
     * force.execute skips the result-cache lookup in directResult, and force.cache makes
     * initResultSet build a DLICacheResultSet.
     */
    public static final String QUERY_SQL_FORCE_EXECUTE = "kyuubi.engine.dli.force.execute";

    /**
     * Built once in the static initializer by SqlUtils.getSetConfSql with the value "true", so an
     * exception from that call would stop the whole class from loading.
     */
    public static final String FORCE_EXECUTE_COMMENT = SqlUtils.getSetConfSql(QUERY_SQL_FORCE_EXECUTE, "true");

    public static final String FORCE_CACHE_COMMENT = SqlUtils.getSetConfSql(QUERY_SQL_FORCE_CACHE, "true");

    public static final String PERCENT_SIGN_CHAR = "%";

    public static final String ASTERISK_CHAR = "*";

    /**
     * A null or empty database gives plain "show views"; otherwise the name is appended as is,
     * e.g. "sales" gives "show views in sales".
     */
    public static final String showViewsSql(String dbName) {
        if (dbName == null || dbName.isEmpty()){
            return  SHOW_VIEWS;
        }
        return SHOW_VIEWS + " in " + dbName;
    }

    /**
     * The like pattern is used only together with a database, so a null or empty dbName returns
     * plain "show tables" even when a pattern is given. Example: dbName "sales" with likeTable
     * "ord%" gives "show tables in sales like 'ord*'".
     */
    public static final String showTablesSql(String dbName, String likeTable) {
        String sql = SHOW_TABLES;
        if (dbName == null || dbName.isEmpty() ){
            return sql;
        }
        sql = sql + " in " + dbName;

        if (likeTable == null || likeTable.length() <= 0) {
            return sql;
        }
        sql += String.format(" like '%s'", escapeLiteral(likeTable.replace(PERCENT_SIGN_CHAR, ASTERISK_CHAR)));
        return sql;
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order, the backslash just
     * added in front of each quote would be doubled as well. Example: it's becomes it\'s, and a\b
     * becomes a\\b.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Same pattern handling as showTablesSql. Example: "sales%" gives "show databases like
     * 'sales*'", and null or empty gives plain "show databases".
     */
    public static final String showDBSql(String likeDB) {
        if (likeDB == null || likeDB.isEmpty()){
            return SHOW_DATABASES;
        }

        return SHOW_DATABASES
            + String.format(" like '%s'", escapeLiteral(likeDB.replace(PERCENT_SIGN_CHAR, ASTERISK_CHAR)));
    }

    /**
     * With an empty dbName the table name directly follows "in "; otherwise the format adds its
     * own leading space, giving e.g. "show columns in  sales.orders" with two spaces.
     */
    public static final String showColumnsSql(String dbName, String tblName) {
        String sql = "show columns in ";
        if (dbName == null || dbName.isEmpty() ) {
            sql += tblName;
        } else {
            sql += String.format(" %s.%s", dbName, tblName);
        }
        return sql;
    }

    /**
     * Each flag prepends its line and a newline, so when both are set the force-cache line comes
     * first, then the force-execute line, then the original SQL.
     */
    public static final String labelSql(String sql, boolean forceExecute, boolean forceCache) {
        String result = sql;
        if (forceExecute) {
            result = FORCE_EXECUTE_COMMENT +"\n" + result;
        }
        if (forceCache) {
            result = FORCE_CACHE_COMMENT +"\n" + result;
        }
        return result;
    }

    /**
     * True only when a wildcard remains after stripping leading and trailing % and * characters:
     * "%sa%les*" strips to "sa%les" and gives true, while "%sales*" strips to "sales" and gives
     * false. Null or empty gives false.
     */
    public static boolean fuzzyInMiddle(String likeDB) {
        if (likeDB == null || likeDB.isEmpty()){
            return false;
        }
        String stripped = StringUtils.strip(likeDB, "%*");
        return StringUtils.containsAny(stripped, new CharSequence[] {PERCENT_SIGN_CHAR, ASTERISK_CHAR});

    }
}
