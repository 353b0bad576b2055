/*
 * Holds the settings of one JDBC connection and builds them from a connection URL plus an optional
 * Properties object. constructConnectionResource first parses the URL, whose host, port and path
 * give the endpoint and project id and whose query carries semicolon-separated key=value pairs. It
 * then applies the Properties through the same loader, and only then validates the merged result.
 * The loader sets a field only for keys that are present, so a Properties value replaces the URL
 * value for the same key, and unset keys keep the field defaults. Every parse or validation
 * failure is raised as a DliException with the URL parse error code.
 */
package com.huawei.dli.jdbc.utils;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mutable bean: the static parsing methods fill one instance, and callers read it through the
 * getters.
 */
public class ConnectionResource {

    /**
     * Keys are all lower case and are looked up exactly, so a URL or Properties key spelled with
     * capitals is ignored by the loader.
     */
    public static final String ACCESS_KEY_PROP_KEY = "accesskey";
    public static final String SECRET_KEY_PROP_KEY = "secretkey";
    public static final String REGION_NAME_PROP_KEY = "regionname";
    public static final String SERVICE_NAME_PROP_KEY = "servicename";
    public static final String QUEUE_NAME_PROP_KEY = "queuename";
    public static final String DATABASE_NAME_PROP_KEY = "databasename";
    public static final String MONITOR_PERIOD_PROP_KEY = "monitorperiod";
    public static final String JOB_TIMEOUT_PROP_KEY = "jobtimeout";
    public static final String PROJECT_ID_PROP_KEY = "projectid";
    public static final String LOGCONFFILE_PROP_KEY = "logconffile";
    public static final String CHARSET_PROP_KEY = "charset";
    public static final String TOKEN_PROP_KEY = "token";
    public static final String AUTHENTICATION_MODE_PROP_KEY = "authenticationmode";
    public static final String PROTOCOL_PROP_KEY = "protocol";
    /**
     * Prefix shared by the two keys below, which, unlike the others, keep mixed case.
     */
    public static final String DLI_CONF_PREFIX = "dli.";
    public static final String USE_PROXY_PROP_KEY = "usehttpproxy";
    public static final String PROXY_HOST_PROP_KEY = "proxyhost";
    public static final String PROXY_PORT_PROP_KEY = "proxyport";
    public static final String SQL_SYNC_MODE_KEY = DLI_CONF_PREFIX + "sql.syncMode.enabled";
    public static final String CHECK_NO_RESULT_QUERY = DLI_CONF_PREFIX + "sql.checkNoResultQuery";

    public enum AuthenticationMode {
        AKSK, TOKEN
    }

    public enum Protocol {
        http, https
    }

    /**
     * The three accepted URL prefixes; extractParamsFromUrl strips whichever one matches, and the
     * rest is parsed the same way for all three.
     */
    private static final String JDBC_LUXOR_URL_PREFIX = "jdbc:luxor://";
    private static final String JDBC_UQUERY_URL_PREFIX = "jdbc:uquery://";
    private static final String JDBC_DLI_URL_PREFIX = "jdbc:dli://";
    /**
     * Defaults in seconds: a monitor period of 3 and a job timeout of 5 * 60 = 300, kept until a
     * positive value is loaded.
     */
    public static final long MONITOR_PERIOD_SECOND = 3;
    public static final long JOB_TIMEOUT_SECOND = 5 * 60;
    /**
     * Used as a path segment after the endpoint when DliServiceProxy builds its request URLs.
     */
    public static final String SERVICE_VERSION = "v1.0";
    public static final String CHARSET_DEFAULT_VALUE = "UTF-8";

    public static final Protocol DEFAULT_PROTOCOL = Protocol.https;

    public static final int RESULT_SET_BUFFER_SIZE = 1000;

    /**
     * Credentials used in AKSK mode, where validateParameters requires ak, sk, regionName and
     * serviceName to be non-empty.
     */
    private String ak;
    private String sk;
    private String regionName;
    private String serviceName;
    /**
     * Must be non-empty in TOKEN mode, which is the default mode.
     */
    private String token;

    /**
     * When useHttpProxy is true, validation requires a proxy host and a proxy port above 0;
     * proxyPort stays 0 until it is set.
     */
    private boolean useHttpProxy = false;
    private String proxyHost;
    private int proxyPort;

    private Protocol protocol = DEFAULT_PROTOCOL;
    private String host;
    /**
     * -1 means no port, which is the value URI.getPort returns when the URL has none; getEndpoint
     * then leaves the port out.
     */
    private int port = -1;
    private String queueName;
    private String databaseName;
    private String projectId;
    private String logConfFile;
    private long monitorPeriod = MONITOR_PERIOD_SECOND;
    private long jobTimeoutSeconds = JOB_TIMEOUT_SECOND;
    private String charSet = CHARSET_DEFAULT_VALUE;
    /**
     * TOKEN by default, so a connection that sets no authenticationmode must supply a token.
     */
    private AuthenticationMode authenticationMode = AuthenticationMode.TOKEN;
    /**
     * Read from dli.sql.syncMode.enabled and stays false unless that value parses as true.
     */
    private boolean sqlSyncMode = false;
    /* 是否对使用executeQuery方法执行的DML/DDL/DCL语句进行检查并抛出异常 */
    private boolean checkNoResultQuery = false;

    public boolean isCheckNoResultQuery() {
        return checkNoResultQuery;
    }

    public void setCheckNoResultQuery(boolean checkNoResultQuery) {
        this.checkNoResultQuery = checkNoResultQuery;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public long getMonitorPeriodSecond() {
        return monitorPeriod;
    }

    public void setMonitorPeriodSecond(long monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
    }

    public long getJobTimeoutSeconds() {
        return jobTimeoutSeconds;
    }

    public void setJobTimeoutSecond(long jobTimeout) {
        this.jobTimeoutSeconds = jobTimeout;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getLogConfile() {
        return this.logConfFile;
    }

    public void setLogConfile(String logConfile) {
        this.logConfFile = logConfile;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(AuthenticationMode authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public boolean isUseHttpProxy() {
        return useHttpProxy;
    }

    public void setUseHttpProxy(boolean useHttpProxy) {
        this.useHttpProxy = useHttpProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }


    public void setSqlSyncMode(boolean sqlSyncMode) {
        this.sqlSyncMode = sqlSyncMode;
    }

    public boolean isSqlSyncMode() {
        return sqlSyncMode;
    }

    /**
     * Returns true only for a non-null URL that starts with one of the three prefixes; the match
     * is case-sensitive, so an upper-case scheme is rejected.
     */
    public static boolean acceptURL(String url) {
        return url != null && (url.startsWith(JDBC_UQUERY_URL_PREFIX) || url.startsWith(JDBC_LUXOR_URL_PREFIX)
                || url.startsWith(JDBC_DLI_URL_PREFIX));
    }

    /**
     * Compares the name with each available charset's canonical name and aliases using exact,
     * case-sensitive comparison, so a name that would match only if case were ignored is rejected
     * here.
     */
    public static boolean isCharsetName(String charsetName) {
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        for (java.util.Map.Entry<String, Charset> setEntry : charsets.entrySet()) {
            if (setEntry.getKey().equals(charsetName) || setEntry.getValue().aliases().contains(charsetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the host alone when no port was given, else host:port; for example, host h with port
     * 8443 gives h:8443.
     */
    public String getEndpoint() {
        return port == -1 ? host : host + ":" + port;
    }

    /**
     * info may be null, in which case only the URL is used. Validation runs once after both
     * sources are merged, so a required item such as queuename may come from either the URL or
     * info.
     */
    public static ConnectionResource constructConnectionResource(Properties info, String url) throws DliException {
        ConnectionResource connectionResource = ConnectionResource.extractParamsFromUrl(url);
        if (info != null) {
            connectionResource.loadPropertiesFromConf(info);
        }
        connectionResource.validateParameters();
        return connectionResource;
    }

    public static ConnectionResource extractParamsFromUrl(String url) throws DliException {
        ConnectionResource connectionResource = new ConnectionResource();
        // The JDBC prefix is swapped for this scheme so that java.net.URI parses the remainder as
        // a hierarchical URI with host, port, path and query.
        String uriSchema = "schema://";
        int prefixLength;
        // Only the length of the matched prefix is kept; everything after it is handed to URI
        // parsing.
        if (!ConnectionResource.acceptURL(url)) {
            throw new DliException("Bad URL format: Missing prefix " + JDBC_UQUERY_URL_PREFIX,
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        } else if (url.startsWith(JDBC_LUXOR_URL_PREFIX)) {
            prefixLength = JDBC_LUXOR_URL_PREFIX.length();
        } else if (url.startsWith(JDBC_UQUERY_URL_PREFIX)) {
            prefixLength = JDBC_UQUERY_URL_PREFIX.length();
        } else {
            prefixLength = JDBC_DLI_URL_PREFIX.length();
        }
        String uriFromUrl = url.substring(prefixLength);
        URI jdbcURI = null;
        try {
            jdbcURI = URI.create(uriSchema + uriFromUrl);
        } catch (IllegalArgumentException ex) {
            throw new DliException(String.format("'%s' should follow the URI 'RFC 2396' standard", uriFromUrl),
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
        // A string that parses but has no valid server authority gives a null host here rather
        // than an exception.
        connectionResource.setHost(jdbcURI.getHost());
        connectionResource.setPort(jdbcURI.getPort());
        // Each match is one key=value pair that ends at a semicolon or at the end of the query.
        // For queuename=q1;charset=UTF-8 the two finds give (queuename, q1) and (charset, UTF-8).
        // The key group is greedy, so a=b=c gives key a=b and value c, and a segment without '='
        // matches nothing and is skipped.
        Pattern pattern = Pattern.compile("([^;]*)=([^;]*)[;]?");
        String uriPath = null;

        // getPath returns an empty string when the URL has no path, so the project id is set only
        // for a non-empty path; /p1 becomes p1.
        uriPath = jdbcURI.getPath();
        if (uriPath != null && !uriPath.isEmpty()) {
            // uriPath begins with '/', so should remove it
            uriPath = uriPath.substring(1);
            connectionResource.setProjectId(uriPath);
        }

        // LinkedHashMap keeps query order, and put returns the previous value, so a key seen twice
        // is rejected rather than replaced.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // getQuery returns the query with percent-escapes decoded, or null when there is none,
        // which leaves all query-driven fields at their defaults.
        String confListStr = jdbcURI.getQuery();
        if (confListStr != null) {
            Matcher confMatcher = pattern.matcher(confListStr);
            while (confMatcher.find()) {
                if (parameters.put(confMatcher.group(1), confMatcher.group(2)) != null) {
                    throw new DliException("Bad URL format: Multiple values for property " + confMatcher.group(1),
                            ErrorCode.JDBC_URL_PARSE_ERROR.toString());
                }
            }
        }

        // URL parameters go through the same loader as Properties, so both sources accept the same
        // keys and pass the same checks.
        connectionResource.loadPropertiesFromConf(parameters);
        return connectionResource;
    }

    /**
     * Applies each recognised key whose value is non-null and leaves every other field untouched,
     * so repeated calls layer sources over one another. Values are cast to String, and unknown
     * keys are ignored. Numeric and enum values are checked as they are read, and the first bad
     * one throws.
     */
    @SuppressWarnings("rawtypes")
    public void loadPropertiesFromConf(Map map) throws DliException {
        // a project id taken from the URL path is not overridden
        if (this.projectId == null && map.get(PROJECT_ID_PROP_KEY) != null) {
            setProjectId((String) map.get(PROJECT_ID_PROP_KEY));
        }
        if (map.get(ACCESS_KEY_PROP_KEY) != null) {
            setAk((String) map.get(ACCESS_KEY_PROP_KEY));
        }
        if (map.get(SECRET_KEY_PROP_KEY) != null) {
            setSk((String) map.get(SECRET_KEY_PROP_KEY));
        }
        if (map.get(REGION_NAME_PROP_KEY) != null) {
            setRegionName((String) map.get(REGION_NAME_PROP_KEY));
        }
        if (map.get(SERVICE_NAME_PROP_KEY) != null) {
            setServiceName((String) map.get(SERVICE_NAME_PROP_KEY));
        }
        if (map.get(QUEUE_NAME_PROP_KEY) != null) {
            setQueueName((String) map.get(QUEUE_NAME_PROP_KEY));
        }
        if (map.get(DATABASE_NAME_PROP_KEY) != null) {
            setDatabaseName((String) map.get(DATABASE_NAME_PROP_KEY));
        }
        // Only a decimal long above 0 is accepted: "0", "-5" and "abc" all raise the same message,
        // the first two from the range check and the last from the NumberFormatException handler.
        if (map.get(MONITOR_PERIOD_PROP_KEY) != null) {
            long monitorPeriod;
            try {
                monitorPeriod = Long.parseLong((String) map.get(MONITOR_PERIOD_PROP_KEY));
                if (monitorPeriod <= 0) {
                    throw new DliException(
                            String.format("%s can only be an integer greater than 0", MONITOR_PERIOD_PROP_KEY),
                            ErrorCode.JDBC_URL_PARSE_ERROR.toString());
                }
                setMonitorPeriodSecond(monitorPeriod);
            } catch (NumberFormatException ex) {
                throw new DliException(
                        String.format("%s can only be an integer greater than 0", MONITOR_PERIOD_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
        // Same rule as the monitor period, in seconds.
        if (map.get(JOB_TIMEOUT_PROP_KEY) != null) {
            long jobTimeOut;
            try {
                jobTimeOut = Long.parseLong((String) map.get(JOB_TIMEOUT_PROP_KEY));
                if (jobTimeOut <= 0) {
                    throw new DliException(
                            String.format("%s can only be an integer greater than 0", JOB_TIMEOUT_PROP_KEY),
                            ErrorCode.JDBC_URL_PARSE_ERROR.toString());
                }
                setJobTimeoutSecond(jobTimeOut);
            } catch (NumberFormatException ex) {
                throw new DliException(
                        String.format("%s can only be an integer greater than 0", JOB_TIMEOUT_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }

        }

        if (map.get(LOGCONFFILE_PROP_KEY) != null) {
            setLogConfile((String) map.get(LOGCONFFILE_PROP_KEY));
        }
        // After isCharsetName accepts the name it is stored as given; DliServiceProxy later
        // resolves it with Charset.forName to decode response bodies.
        if (map.get(CHARSET_PROP_KEY) != null) {
            String charset = (String) map.get(CHARSET_PROP_KEY);
            if (!isCharsetName(charset)) {
                throw new DliException(String.format("The charset '%s' is not supported!", charset),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
            setCharSet(charset);
        }
        if (map.get(TOKEN_PROP_KEY) != null) {
            setToken((String) map.get(TOKEN_PROP_KEY));
        }
        // Upper-casing with Locale.US makes the match case-insensitive and independent of the
        // default locale, so token or Aksk work. Any other text makes valueOf throw, and that is
        // reported as a DliException listing both modes.
        if (map.get(AUTHENTICATION_MODE_PROP_KEY) != null) {
            String modeStr;
            AuthenticationMode mode;
            try {
                modeStr = (String) map.get(AUTHENTICATION_MODE_PROP_KEY);
                mode = AuthenticationMode.valueOf(modeStr.toUpperCase(Locale.US));
                setAuthenticationMode(mode);
            } catch (IllegalArgumentException ex) {
                String errorMsg = String.format("%s only support %s and %s", AUTHENTICATION_MODE_PROP_KEY,
                        AuthenticationMode.TOKEN, AuthenticationMode.AKSK);
                throw new DliException(errorMsg, ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }

        }
        // Lower-cased because the enum constants are lower case, so HTTPS maps to https.
        if (map.get(PROTOCOL_PROP_KEY) != null) {
            String protocolStr;
            Protocol protocol;
            try {
                protocolStr = (String) map.get(PROTOCOL_PROP_KEY);
                protocol = Protocol.valueOf(protocolStr.toLowerCase(Locale.US));
                setProtocol(protocol);
            } catch (IllegalArgumentException ex) {
                String errorMsg = String.format("%s only support %s and %s", PROTOCOL_PROP_KEY, Protocol.http,
                        Protocol.https);
                throw new DliException(errorMsg, ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
        // Boolean.parseBoolean gives true only for "true" in any case; any other text, such as
        // "yes", turns the proxy off without an error.
        if (map.get(USE_PROXY_PROP_KEY) != null) {
            this.setUseHttpProxy(Boolean.parseBoolean((String) map.get(USE_PROXY_PROP_KEY)));
        }
        if (map.get(PROXY_HOST_PROP_KEY) != null) {
            this.setProxyHost((String) map.get(PROXY_HOST_PROP_KEY));
        }
        // Any int is accepted here, including 0 or negatives; the range is enforced only by
        // validateParameters, and only when the proxy is enabled.
        if (map.get(PROXY_PORT_PROP_KEY) != null) {
            try {
                this.setProxyPort(Integer.parseInt((String) map.get(PROXY_PORT_PROP_KEY)));
            } catch (NumberFormatException ex) {
                throw new DliException(String.format("%s can only be an integer", PROXY_PORT_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
        // Both flags below follow the same parseBoolean rule, so an unrecognised value means
        // false.
        if (map.get(SQL_SYNC_MODE_KEY) != null) {
            this.setSqlSyncMode(Boolean.parseBoolean((String) map.get(SQL_SYNC_MODE_KEY)));
        }
        if (map.get(CHECK_NO_RESULT_QUERY) != null) {
            this.setCheckNoResultQuery(Boolean.parseBoolean((String) map.get(CHECK_NO_RESULT_QUERY)));
        }
    }

    /**
     * Checks run in a fixed order: credentials for the chosen mode, then project id, then queue
     * name, then proxy settings. The first missing item throws, so one call reports only one
     * problem. An empty string counts as missing for every item except the proxy host, which is
     * checked only against null.
     */
    private void validateParameters() throws DliException {
        if (authenticationMode == AuthenticationMode.TOKEN) {
            if (token == null || token.isEmpty()) {
                String errorMsg = String.format("The configuration item '%s' must be set in TOKEN authentication mode",
                        TOKEN_PROP_KEY);
                throw new DliException(errorMsg, ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        } else if (authenticationMode == AuthenticationMode.AKSK) {
            String errorMsg = "The configuration item '%s' must be set in AK/SK authentication mode";
            if (ak == null || ak.isEmpty()) {
                throw new DliException(String.format(errorMsg, ACCESS_KEY_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
            if (sk == null || sk.isEmpty()) {
                throw new DliException(String.format(errorMsg, SECRET_KEY_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
            if (regionName == null || regionName.isEmpty()) {
                throw new DliException(String.format(errorMsg, REGION_NAME_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
            if (serviceName == null || serviceName.isEmpty()) {
                throw new DliException(String.format(errorMsg, SERVICE_NAME_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
        // Required in every mode; it may come from the URL path, the URL query or the Properties.
        if (projectId == null || projectId.isEmpty()) {
            throw new DliException(String.format("%s must be set", PROJECT_ID_PROP_KEY),
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }
        if (queueName == null || queueName.isEmpty()) {
            throw new DliException(String.format("%s name must be set", QUEUE_NAME_PROP_KEY),
                    ErrorCode.JDBC_URL_PARSE_ERROR.toString());
        }

        if (useHttpProxy) {
            if (proxyHost == null) {
                throw new DliException(String.format("%s must be set when use http proxy", PROXY_HOST_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
            if (proxyPort <= 0) {
                throw new DliException(String.format("%s must be set greater than 0", PROXY_PORT_PROP_KEY),
                        ErrorCode.JDBC_URL_PARSE_ERROR.toString());
            }
        }
    }

}
