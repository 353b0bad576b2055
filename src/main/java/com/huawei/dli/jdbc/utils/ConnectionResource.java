/*
 * Turns a JDBC connection URL and optional Properties into one validated set of connection
 * settings, and can hand them on as a DLIInfo. constructConnectionResource runs three steps in
 * order. First, extractParamsFromUrl reads host, port, project id and the semicolon-separated
 * query pairs. Next, loadPropertiesFromConf applies the Properties over those values. Last,
 * validateParameters rejects the result if the access key, secret key, region, project id or queue
 * name is empty. Both sources go through the same loader, so a key set in both takes the
 * Properties value, except the project id, which keeps the first value set; every key starting
 * with "dli." or "spark." is also gathered into sqlConf.
 */
package com.huawei.dli.jdbc.utils;

import com.huawei.dli.jdbc.model.DliException;
import com.huawei.dli.sdk.common.DLIInfo;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mutable holder: each field starts at the default shown and is overwritten only when its key is
 * present with a non-null value.
 */
public class ConnectionResource {
    /**
     * Finds key=value pairs split by ';'. For a query a=1;b=2, the first find yields a and 1 and
     * consumes the ';', and the second yields b and 2. Neither group can hold ';', and a segment
     * with no '=' is skipped. In a=b=c the greedy first group takes a=b and the value is c.
     */
    private static final Pattern KEY_VALUE_REG = Pattern.compile("([^;]*)=([^;]*)[;]?");
    /**
     * Lowercase keys read by loadPropertiesFromConf; the lookup is an exact map.get, so the same
     * key in another case is ignored.
     */
    public static final String ACCESS_KEY_PROP_KEY = "accesskey";
    public static final String SECRET_KEY_PROP_KEY = "secretkey";
    public static final String REGION_NAME_PROP_KEY = "regionname";
    public static final String QUEUE_NAME_PROP_KEY = "queuename";
    public static final String ENGINE_TYPE_PROP_KEY = "enginetype";
    public static final String DATABASE_NAME_PROP_KEY = "databasename";
    /**
     * Also sets the database name. It is checked after databasename, so it wins when both are
     * present, and its "dli." prefix means it is copied into sqlConf too.
     */
    public static final String SQL_CURRENT_DATABASE_KEY = "dli.sql.current.database";
    public static final String MONITOR_PERIOD_PROP_KEY = "monitorperiod";
    public static final String JOB_TIMEOUT_PROP_KEY = "jobtimeout";
    public static final String PROJECT_ID_PROP_KEY = "projectid";
    public static final String TOKEN_PROP_KEY = "token";
    public static final String LOGCONFFILE_PROP_KEY = "logconffile";
    public static final String CHARSET_PROP_KEY = "charset";
    /**
     * Prefixes that select keys for sqlConf, matched case-sensitively with startsWith.
     */
    public static final String DLI_CONF_PREFIX = "dli.";
    public static final String CATALOG = "catalog";
    public static final String SPARK_CONF_PREFIX = "spark.";
    public static final String CHECK_NO_RESULT_QUERY = "dli.sql.checkNoResultQuery";
    public static final String OBS_ENDPOINT_KEY = "obs.endpoint";
    public static final String OBS_RETRY_INTERVAL = "dli.obs.read.retry.interval.second";
    public static final String LAKEFORMATION_ENDPOINT_KEY = "lakeformation.endpoint";
    public static final String GET_ONE_OBS_RESULT_THREAD_NUM_KEY = "dli.obs.one.result.thread.num";
    public static final String GET_OBS_RESULT_TOTAL_THREAD_NUM_KEY = "dli.obs.result.total.thread.num";
    public static final String SQL_SUBMIT_THREAD_NUM_KEY = "dli.sql.submit.thread.num";
    public static final String RESULT_DATA_LINE_NUM_KEY = "dli.result.line.num";
    public static final String ONE_SQL_RESULT_CACHE_CAPACITY_KEY = "dli.result.queue.cache.capacity";
    public static final String PROXY_HOST = "dli.proxy.host";
    public static final String PROXY_PORT = "dli.proxy.port";
    public static final String PROXY_USER = "dli.proxy.user";
    public static final String PROXY_PASSWORD = "dli.proxy.password";
    public static final String CSV_READ_MAX_COLUMN_NUM = "dli.max.column.num";
    public static final String DLI_PARTITION_TABLE_FORCE_FILTER_KEY = "spark.sql.forcePartitionPredicatesOnPartitionedTable.enabled";
    public static final String DLI_SMALL_MERGE_KEY = "spark.sql.mergeSmallFiles.enabled";
    public static final String DLI_BOOL_TYPE_TO_INT_KEY = "dli.boolean.type.return.int";
    public static final String DLI_DECIMAL_TYPE_TO_STRING_KEY = "dli.decimal.type.return.string";
    public static final String DLI_DATE_TYPE_TO_STRING_KEY = "dli.date.type.return.string";

    /**
     * The three accepted URL prefixes; acceptURL and extractParamsFromUrl must agree on this set.
     */
    private static final String JDBC_LUXOR_URL_PREFIX = "jdbc:luxor://";
    private static final String JDBC_UQUERY_URL_PREFIX = "jdbc:uquery://";
    private static final String JDBC_DLI_URL_PREFIX = "jdbc:dli://";
    /**
     * Defaults for monitorperiod and jobtimeout, in seconds; a configured value must parse as a
     * long greater than 0.
     */
    public static final long MONITOR_PERIOD_SECOND = 1L;
    public static final long JOB_TIMEOUT_SECOND = 300L;
    public static final String SERVICE_VERSION = "v1.0";
    public static final String CHARSET_DEFAULT_VALUE = "UTF-8";
    public static final int RESULT_SET_BUFFER_SIZE = 1000;
    /**
     * All three must be non-empty once constructConnectionResource returns.
     */
    private String ak, sk, regionName;
    // dli server
    private String host;
    /**
     * -1 means the URL had no port, the same value URI.getPort returns; getEndpoint then leaves
     * off the ":port" suffix.
     */
    private int port = -1;
    private String queueName;
    private String engineType;
    private String databaseName;
    private String catalog;
    private String projectId;
    private String logConfFile;
    private long monitorPeriod = MONITOR_PERIOD_SECOND;
    private long jobTimeoutSeconds = JOB_TIMEOUT_SECOND;
    private String charSet = CHARSET_DEFAULT_VALUE;
    private boolean checkNoResultQuery = false;
    /**
     * Null or empty means getObsEndpoint derives the host name from the region.
     */
    private String obsEndpoint;
    private int obsRetryInterval;
    private String lakeformationEndpoint;
    private int oneObsResultThreads = 8;
    private int obsResultTotalThreads = 24;
    private int sqlSubmitThreadNum = 8;
    /**
     * Stays -1 unless dli.result.line.num is given.
     */
    private int resultDataLineNum = -1;
    /**
     * A configured value of 0 or less is stored as Integer.MAX_VALUE instead.
     */
    private int oneSqlQueuesCacheCapacity = 500000;
    private boolean boolTypeToInt = false;
    private boolean decimalTypeToString = false;
    private boolean dateTypeToString = false;
    private String proxyHost;
    private int proxyPort = 80;
    private String userName;
    private String password;
    private String token;
    /**
     * Stays 0 unless dli.max.column.num is given.
     */
    private int maxColumnNum;
    /**
     * The "dli." and "spark." keys, which every statement sends as job conf.
     */
    private final Map<String, String> sqlConf = new LinkedHashMap<>();

    /**
     * Returns the configured endpoint when it is non-empty, otherwise the region-based host name.
     * For region r1, the %s slot becomes r1. Before validation a null region is formatted as the
     * text null.
     */
    public String getObsEndpoint() {
        if (obsEndpoint != null && !obsEndpoint.isEmpty()) {
            return obsEndpoint;
        }
        return String.format("obs.%s.myhuaweicloud.com", regionName);
    }

    /**
     * Same fallback rule as getObsEndpoint, with the lake formation host name pattern.
     */
    public String getLakeformationEndpoint() {
        if (lakeformationEndpoint != null && !lakeformationEndpoint.isEmpty()) {
            return lakeformationEndpoint;
        }
        return String.format("lakeformation.%s.myhuaweicloud.com", regionName);
    }

    /**
     * Null-safe prefix check only; whatever follows the prefix is parsed later by
     * extractParamsFromUrl.
     */
    public static boolean acceptURL(String url) {
        return url != null && (url.startsWith(JDBC_UQUERY_URL_PREFIX) || url.startsWith(JDBC_LUXOR_URL_PREFIX) || url.startsWith(
            JDBC_DLI_URL_PREFIX));
    }

    /**
     * Scans every available charset and accepts an exact match of its canonical name or of one of
     * its aliases; unlike Charset.forName, this comparison is case-sensitive.
     */
    public static boolean isCharsetName(String charsetName) {
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        for (Map.Entry<String, Charset> setEntry : charsets.entrySet()) {
            if (setEntry.getKey().equals(charsetName) || setEntry.getValue().aliases().contains(charsetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host h with port 8443 gives h:8443; with port -1 it gives just h.
     */
    public String getEndpoint() {
        return port == -1 ? host : host + ":" + port;
    }

    /**
     * Properties are applied after the URL values so they override them, and validation runs last
     * on the merged result; a null info skips the second step.
     */
    public static ConnectionResource constructConnectionResource(Properties info, String url) throws DliException {
        ConnectionResource connectionResource = extractParamsFromUrl(url);
        if (info != null) {
            connectionResource.loadPropertiesFromConf(info);
        }
        connectionResource.validateParameters();
        return connectionResource;
    }

    public static ConnectionResource extractParamsFromUrl(String url) throws DliException {
        ConnectionResource connectionResource = new ConnectionResource();
        // Rejects a null or unknown prefix before any substring is taken.
        if (!acceptURL(url)) {
            throw new DliException(
                "Bad URL format: Missing prefix jdbc:uquery://",
                ErrorCode.JDBC_URL_PARSE_ERROR.toString()
            );
        }
        // A placeholder scheme is put in front so java.net.URI splits the rest into host, port,
        // path and query. Without it, a remainder like h:8443/p1 would parse with h as the scheme.
        String uriSchema = "schema://";
        int prefixLength;
        // The branch must pick the prefix that actually matched, so that exactly its length is cut
        // off.
        if (url.startsWith(JDBC_LUXOR_URL_PREFIX)) {
            prefixLength = JDBC_LUXOR_URL_PREFIX.length();
        } else if (url.startsWith((JDBC_UQUERY_URL_PREFIX))) {
            prefixLength = JDBC_UQUERY_URL_PREFIX.length();
        } else {
            prefixLength = JDBC_DLI_URL_PREFIX.length();
        }
        String uriFromUrl = url.substring(prefixLength);
        URI jdbcURI;
        try {
            // URI.create reports syntax errors as IllegalArgumentException, which is rethrown here
            // as DliException with the URL parse error code.
            jdbcURI = URI.create(uriSchema + uriFromUrl);
        } catch (IllegalArgumentException ex) {
            throw new DliException(
                String.format("'%s' should follow the URI 'RFC 2396' standard", uriFromUrl),
                ErrorCode.JDBC_URL_PARSE_ERROR.toString()
            );
        }
        connectionResource.setHost(jdbcURI.getHost());
        connectionResource.setPort(jdbcURI.getPort());
        String uriPath = jdbcURI.getPath();
        // Drops the leading '/', so path /p1 gives project id p1. A bare '/' yields an empty id;
        // that still counts as set for the projectid key and later fails validation.
        if (uriPath != null && !uriPath.isEmpty()) {
            uriPath = uriPath.substring(1);
            connectionResource.setProjectId(uriPath);
        }
        // Keeps pairs in URL order; a key repeated in the query raises DliException rather than
        // letting one value win.
        Map<String, String> parameters = new LinkedHashMap<>();
        // getQuery returns the decoded query, so percent-escapes are resolved before the pairs are
        // split on ';'.
        String confListStr = jdbcURI.getQuery();
        if (confListStr != null) {
            Matcher confMatcher = KEY_VALUE_REG.matcher(confListStr);
            while (confMatcher.find()) {
                if (parameters.put(confMatcher.group(1),
                        confMatcher.group(2)) != null) {
                    throw new DliException("Bad URL format: " + "Multiple values for property " + confMatcher.group(1),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
                }
            }
        }
        // URL pairs go through the same loader as Properties, so every key works in either place.
        connectionResource.loadPropertiesFromConf(parameters);
        return connectionResource;
    }

    /**
     * Takes a raw Map so that both Properties and the String map fit. Keys and values are cast to
     * String, so a non-String entry throws ClassCastException. Each key is read only when its
     * value is non-null, and it overwrites whatever an earlier call stored.
     */
    public void loadPropertiesFromConf(Map map) throws DliException {
        // The project id is filled only when neither the URL path nor an earlier call has set it.
        if (projectId == null) {
            if (map.get(PROJECT_ID_PROP_KEY) != null) {
                setProjectId((String)map.get(PROJECT_ID_PROP_KEY));
            }
        }
        if (map.get(ACCESS_KEY_PROP_KEY) != null) {
            setAk((String)map.get(ACCESS_KEY_PROP_KEY));
        }
        if (map.get(SECRET_KEY_PROP_KEY) != null) {
            setSk((String)map.get(SECRET_KEY_PROP_KEY));
        }
        if (map.get(REGION_NAME_PROP_KEY) != null) {
            setRegionName((String)map.get(REGION_NAME_PROP_KEY));
        }
        if (map.get(QUEUE_NAME_PROP_KEY) != null) {
            setQueueName((String)map.get(QUEUE_NAME_PROP_KEY));
        }
        if (map.get(ENGINE_TYPE_PROP_KEY) != null) {
            setEngineType((String)map.get(ENGINE_TYPE_PROP_KEY));
        }
        if (map.get(DATABASE_NAME_PROP_KEY) != null) {
            setDatabaseName((String)map.get(DATABASE_NAME_PROP_KEY));
        }
        if (map.get(SQL_CURRENT_DATABASE_KEY) != null) {
            setDatabaseName((String)map.get(SQL_CURRENT_DATABASE_KEY));
        }
        // The DliException thrown for 0 or less is not caught by the NumberFormatException
        // handler, so both kinds of bad input end in the same message: "0" and "abc" each fail.
        if (map.get(MONITOR_PERIOD_PROP_KEY) != null) {
            try {
                long period = Long.parseLong((String)map.get(MONITOR_PERIOD_PROP_KEY));
                if (period <= 0) {
                    throw new DliException(
                        String.format("%s can only be an integer greater than 0", MONITOR_PERIOD_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString()
                    );
                }
                setMonitorPeriod(period);
            } catch (NumberFormatException ex) {
                throw new DliException(
                    String.format("%s can only be an integer greater than 0", MONITOR_PERIOD_PROP_KEY),
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
        // Same rule as monitorperiod: "300" is accepted, while "-5" and "5s" are rejected.
        if (map.get(JOB_TIMEOUT_PROP_KEY) != null) {
            try {
                long jobTimeOut = Long.parseLong((String)map.get(JOB_TIMEOUT_PROP_KEY));
                if (jobTimeOut <= 0) {
                    throw new DliException(
                        String.format("%s can only be an integer greater than 0", JOB_TIMEOUT_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
                }
                setJobTimeoutSeconds(jobTimeOut);
            } catch (NumberFormatException ex) {
                throw new DliException(
                    String.format("%s can only be an integer greater than 0", JOB_TIMEOUT_PROP_KEY),
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
        if (map.get(LOGCONFFILE_PROP_KEY) != null) {
            setLogConfFile((String)map.get(LOGCONFFILE_PROP_KEY));
        }
        // An unsupported name fails the whole load instead of falling back to UTF-8.
        if (map.get(CHARSET_PROP_KEY) != null) {
            String charset = (String)map.get(CHARSET_PROP_KEY);
            if (!isCharsetName(charset)) {
                throw new DliException(
                    String.format("The charset '%s' is not supported!", charset),
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            } else {
                setCharSet(charset);
            }
        }
        if (map.get(TOKEN_PROP_KEY) != null) {
            setToken((String)map.get(TOKEN_PROP_KEY));
        }
        // Boolean.parseBoolean gives true only for "true" in any case; any other text, such as
        // "yes" or "1", gives false. The same holds for the type-conversion flags below.
        if (map.get(CHECK_NO_RESULT_QUERY) != null) {
            setCheckNoResultQuery(Boolean.parseBoolean((String) map.get(CHECK_NO_RESULT_QUERY)));
        }
        if (map.get(OBS_ENDPOINT_KEY) != null) {
            obsEndpoint = (String)map.get(OBS_ENDPOINT_KEY);
        }
        // The numeric keys from here on use Integer.parseInt with no handler, so a non-numeric
        // value throws NumberFormatException, not DliException.
        if (map.get(OBS_RETRY_INTERVAL)!= null) {
            obsRetryInterval = Integer.parseInt((String)map.get(OBS_RETRY_INTERVAL));
        }
        if (map.get(LAKEFORMATION_ENDPOINT_KEY) != null) {
            lakeformationEndpoint = (String)map.get(LAKEFORMATION_ENDPOINT_KEY);
        }
        if (map.get(GET_ONE_OBS_RESULT_THREAD_NUM_KEY) != null) {
            oneObsResultThreads = Integer.parseInt((String)map.get(GET_ONE_OBS_RESULT_THREAD_NUM_KEY));
        }
        if (map.get(GET_OBS_RESULT_TOTAL_THREAD_NUM_KEY) != null) {
            obsResultTotalThreads = Integer.parseInt((String)map.get(GET_OBS_RESULT_TOTAL_THREAD_NUM_KEY));
        }
        if (map.get(SQL_SUBMIT_THREAD_NUM_KEY) != null) {
            sqlSubmitThreadNum = Integer.parseInt((String) map.get(SQL_SUBMIT_THREAD_NUM_KEY));
        }
        // "0" or "-1" becomes Integer.MAX_VALUE, while "1000" is kept as is.
        if (map.get(ONE_SQL_RESULT_CACHE_CAPACITY_KEY) != null) {
            oneSqlQueuesCacheCapacity = Integer.parseInt((String) map.get(ONE_SQL_RESULT_CACHE_CAPACITY_KEY));
            if (oneSqlQueuesCacheCapacity <= 0) {
                oneSqlQueuesCacheCapacity = Integer.MAX_VALUE;
            }
        }
        if (map.get(RESULT_DATA_LINE_NUM_KEY) != null) {
            resultDataLineNum = Integer.parseInt((String)map.get(RESULT_DATA_LINE_NUM_KEY));
        }
        if (map.get(DLI_BOOL_TYPE_TO_INT_KEY) != null) {
            boolTypeToInt = Boolean.parseBoolean((String) map.get(DLI_BOOL_TYPE_TO_INT_KEY));
        }
        if (map.get(DLI_DECIMAL_TYPE_TO_STRING_KEY) != null) {
            decimalTypeToString = Boolean.parseBoolean((String) map.get(DLI_DECIMAL_TYPE_TO_STRING_KEY));
        }
        if (map.get(DLI_DATE_TYPE_TO_STRING_KEY) != null) {
            dateTypeToString = Boolean.parseBoolean((String) map.get(DLI_DATE_TYPE_TO_STRING_KEY));
        }
        if (map.get(CATALOG) != null) {
            catalog = (String)map.get(CATALOG);
        }
        if (map.get(PROXY_HOST) != null) {
            proxyHost = (String) map.get(PROXY_HOST);
        }
        if (map.get(PROXY_PORT) != null) {
            // Integer.valueOf is unboxed into the int field; without this key the port stays 80.
            proxyPort = Integer.valueOf((String) map.get(PROXY_PORT));
        }
        if (map.get(PROXY_USER) != null) {
            userName = (String) map.get(PROXY_USER);
        }
        if (map.get(PROXY_PASSWORD) != null) {
            password = (String) map.get(PROXY_PASSWORD);
        }
        if (map.get(CSV_READ_MAX_COLUMN_NUM) != null) {
            maxColumnNum = Integer.parseInt((String)map.get(CSV_READ_MAX_COLUMN_NUM));
        }
        // Runs after the named keys, so keys such as dli.sql.current.database or dli.proxy.host
        // are both stored in their fields and copied here. A later call replaces the value of an
        // existing entry but keeps its original position in the map.
        for (Object key : map.keySet()) {
            if (((String) key).startsWith(DLI_CONF_PREFIX) || ((String) key).startsWith(SPARK_CONF_PREFIX)) {
                sqlConf.put((String) key, (String) map.get(key));
            }
        }
    }

    /**
     * Checks in a fixed order and reports only the first empty item; a token alone does not
     * satisfy the access key check.
     */
    private void validateParameters() throws DliException {
        String errorMsg = "The configuration item '%s' must be set in AK/SK authentication mode";
        if ((ak == null || ak.isEmpty())) {
            throw new DliException(String.format(errorMsg, ACCESS_KEY_PROP_KEY), ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
        if (sk == null || sk.isEmpty()) {
            throw new DliException(String.format(errorMsg, SECRET_KEY_PROP_KEY), ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
        if (regionName == null || regionName.isEmpty()) {
            throw new DliException(String.format(errorMsg, REGION_NAME_PROP_KEY), ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
        // Reached only when the project id came from neither the URL path nor the projectid key.
        if (projectId == null || projectId.isEmpty()) {
            throw new DliException(String.format("%s must be set", PROJECT_ID_PROP_KEY), ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
        if (queueName == null || queueName.isEmpty()) {
            throw new DliException(String.format("%s name must be set", QUEUE_NAME_PROP_KEY), ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
    }

    /**
     * Copies the merged settings into a DLIInfo. The three endpoints come from the getters, so OBS
     * and lake formation fall back to region-based names, and retry and cache reading are always
     * switched on.
     */
    public DLIInfo toDliInfo() {
        DLIInfo dliInfo = new DLIInfo(getRegionName(), getAk(), getSk(), getProjectId());
        dliInfo.setDliEndpoint(getEndpoint());
        dliInfo.setLfEndpoint(getLakeformationEndpoint());
        dliInfo.setObsEndpoint(getObsEndpoint());
        dliInfo.setQueueName(getQueueName());
        dliInfo.setProxyHost(getProxyHost());
        dliInfo.setProxyPort(getProxyPort());
        dliInfo.setProxyUser(getUserName());
        dliInfo.setProxyPwd(getPassword());
        dliInfo.setUseRetry(true);
        dliInfo.setUseCacheReader(true);
        return dliInfo;
    }

    public String getAk() {
        return ak;
    }

    public String getSk() {
        return sk;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getEngineType() {
        return engineType;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getLogConfFile() {
        return logConfFile;
    }

    public long getMonitorPeriod() {
        return monitorPeriod;
    }

    public long getJobTimeoutSeconds() {
        return jobTimeoutSeconds;
    }

    public String getCharSet() {
        return charSet;
    }

    public boolean isCheckNoResultQuery() {
        return checkNoResultQuery;
    }

    public int getObsRetryInterval() {
        return obsRetryInterval;
    }

    public int getOneObsResultThreads() {
        return oneObsResultThreads;
    }

    public int getObsResultTotalThreads() {
        return obsResultTotalThreads;
    }

    public int getSqlSubmitThreadNum() {
        return sqlSubmitThreadNum;
    }

    public int getResultDataLineNum() {
        return resultDataLineNum;
    }

    public int getOneSqlQueuesCacheCapacity() {
        return oneSqlQueuesCacheCapacity;
    }

    public boolean isBoolTypeToInt() {
        return boolTypeToInt;
    }

    public boolean isDecimalTypeToString() {
        return decimalTypeToString;
    }

    public boolean isDateTypeToString() {
        return dateTypeToString;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public int getMaxColumnNum() {
        return maxColumnNum;
    }

    /**
     * Returns the field itself, not a copy, so any change a caller makes shows up in later reads.
     */
    public Map<String, String> getSqlConf() {
        return sqlConf;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Pass -1 for no port, since getEndpoint relies on that value.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    /**
     * Once the id is non-null, later loadPropertiesFromConf calls ignore the projectid key.
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setLogConfFile(String logConfFile) {
        this.logConfFile = logConfFile;
    }

    /**
     * Unlike the monitorperiod key, this setter does not require a value greater than 0.
     */
    public void setMonitorPeriod(long monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
    }

    public void setJobTimeoutSeconds(long jobTimeoutSeconds) {
        this.jobTimeoutSeconds = jobTimeoutSeconds;
    }

    /**
     * Stores the name without the isCharsetName check made for the charset key.
     */
    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public void setCheckNoResultQuery(boolean checkNoResultQuery) {
        this.checkNoResultQuery = checkNoResultQuery;
    }

    /**
     * Null or empty brings back the region-based default in getObsEndpoint.
     */
    public void setObsEndpoint(String obsEndpoint) {
        this.obsEndpoint = obsEndpoint;
    }

    public void setObsRetryInterval(int obsRetryInterval) {
        this.obsRetryInterval = obsRetryInterval;
    }

    /**
     * Null or empty brings back the region-based default in getLakeformationEndpoint.
     */
    public void setLakeformationEndpoint(String lakeformationEndpoint) {
        this.lakeformationEndpoint = lakeformationEndpoint;
    }

    public void setOneObsResultThreads(int oneObsResultThreads) {
        this.oneObsResultThreads = oneObsResultThreads;
    }

    public void setObsResultTotalThreads(int obsResultTotalThreads) {
        this.obsResultTotalThreads = obsResultTotalThreads;
    }

    public void setSqlSubmitThreadNum(int sqlSubmitThreadNum) {
        this.sqlSubmitThreadNum = sqlSubmitThreadNum;
    }

    public void setResultDataLineNum(int resultDataLineNum) {
        this.resultDataLineNum = resultDataLineNum;
    }

    /**
     * Stores the value as given; mapping 0 or less to Integer.MAX_VALUE happens only when loading
     * configuration.
     */
    public void setOneSqlQueuesCacheCapacity(int oneSqlQueuesCacheCapacity) {
        this.oneSqlQueuesCacheCapacity = oneSqlQueuesCacheCapacity;
    }

    public void setBoolTypeToInt(boolean boolTypeToInt) {
        this.boolTypeToInt = boolTypeToInt;
    }

    public void setDecimalTypeToString(boolean decimalTypeToString) {
        this.decimalTypeToString = decimalTypeToString;
    }

    public void setDateTypeToString(boolean dateTypeToString) {
        this.dateTypeToString = dateTypeToString;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The value stays 0 unless this setter or dli.max.column.num sets it.
     */
    public void setMaxColumnNum(int maxColumnNum) {
        this.maxColumnNum = maxColumnNum;
    }
}
