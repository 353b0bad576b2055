/*
 * Holds the connection settings that Authentication copies when it is built, so later changes here
 * do not reach an Authentication that already exists. The token, password and AK/SK constructors
 * derive the DLI endpoint from a region name, and all but the AK/SK one also derive the IAM
 * endpoint. Which fields are filled decides how Authentication behaves: a non-null token is used
 * as given, a blank serverEndPoint makes construction fail, and a non-null proxyHost turns on the
 * proxy. The second group of accessors reuses serverEndPoint and obsEndPoint under other names and
 * adds queue, cache-reader and related settings.
 */
package com.huawei.dli.sdk.common;

/**
 * DLI connect info.
 */
public class DLIInfo {

    public static final String IAM_ENDPOINT_PREFIX = "iam.";

    /**
     * Fixed, not derived from the region.
     */
    public static final String OBS_ENDPOINT = "obs.myhuaweicloud.com";

    public static final String SERVER_ENDPOINT_PREFIX = "dli.";

    public static final String ENDPOINT_POSTFIX = ".myhuaweicloud.com";

    /**
     * Default for serverName in every constructor, because it is a field initializer.
     */
    public static final String SERVER_NAME = "DLI";

    private String iamEndPoint;

    private int iamPort;

    private String obsEndPoint;

    private int obsPort;

    private String serverEndPoint;

    private int serverPort;

    private String regionName;

    private String serverName = SERVER_NAME;

    private String domainName;

    private String userName;

    private String password;

    private String projectId;

    private String accessKey;

    private String secretKey;

    /**
     * When non-null, Authentication uses this token as given and never fetches or refreshes one.
     */
    private String token;

    /**
     * Appended verbatim to the DLI base path with no separator added.
     */
    private String urlPrefix;

    private String proxyHost;

    /**
     * 0 unless set. It is read only when proxyHost is non-null.
     */
    private int proxyPort = 0;

    /**
     * When non-null, Authentication installs proxy credentials as well as the proxy.
     */
    private String proxyUser;

    private String proxyPwd;

    private boolean useRetry = false;

    private int retryTimes = 3;

    private int retryIntervals = 30;

    private int partThreadNum = 5;

    /**
     * Endpoints are built as prefix + regionName + ENDPOINT_POSTFIX. For region "r1" the DLI
     * endpoint is SERVER_ENDPOINT_PREFIX + "r1" + ENDPOINT_POSTFIX. If token is passed as null,
     * TOKEN mode tries to fetch one and fails, because userName is unset.
     */
    public DLIInfo(String regionName, String projectId, String token) {
        this.iamEndPoint = IAM_ENDPOINT_PREFIX + regionName + ENDPOINT_POSTFIX;
        this.obsEndPoint = OBS_ENDPOINT;
        this.serverEndPoint = SERVER_ENDPOINT_PREFIX + regionName + ENDPOINT_POSTFIX;

        this.regionName = regionName;
        this.token = token;
        this.projectId = projectId;
    }

    /**
     * For fetching tokens by password. iamEndPoint is derived here, which buildTokenAuth needs.
     */
    public DLIInfo(String regionName, String domainName, String userName, String password, String projectId) {
        this.iamEndPoint = IAM_ENDPOINT_PREFIX + regionName + ENDPOINT_POSTFIX;
        this.obsEndPoint = OBS_ENDPOINT;
        this.serverEndPoint = SERVER_ENDPOINT_PREFIX + regionName + ENDPOINT_POSTFIX;

        this.regionName = regionName;
        this.domainName = domainName;
        this.userName = userName;
        this.password = password;
        this.projectId = projectId;
    }

    /**
     * iamEndPoint stays null here. AKSK mode never reads it, but using this object in TOKEN mode
     * fails in buildTokenAuth with "iamEndPoint can not be null".
     */
    public DLIInfo(String regionName, String accessKey, String secretKey, String projectId) {
        this.obsEndPoint = OBS_ENDPOINT;
        this.serverEndPoint = SERVER_ENDPOINT_PREFIX + regionName + ENDPOINT_POSTFIX;

        this.regionName = regionName;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.projectId = projectId;

    }

    /**
     * Every endpoint starts as null, so at least serverEndPoint must be set before an
     * Authentication is built.
     */
    public DLIInfo() {

    }

    /**
     * Set proxy
     *
     * @param proxyHost proxy host
     * @param proxyPort proxy port
     */
    public void setProxy(String proxyHost, int proxyPort) {
        // Only stores the values. They take effect when an Authentication is built from this
        // object afterwards.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Set proxy
     *
     * @param proxyHost proxy host
     * @param proxyPort proxy port
     * @param proxyUser proxy user name
     * @param proxyPwd proxy password
     */
    public void setProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPwd) {
        // The user and password are later given both to the JVM default Authenticator and to
        // OkHttp's proxy authenticator.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPwd = proxyPwd;
    }

    public String getIamEndPoint() {
        return iamEndPoint;
    }

    public int getIamPort() {
        return iamPort;
    }

    public String getObsEndPoint() {
        return obsEndPoint;
    }

    public int getObsPort() {
        return obsPort;
    }

    public String getServerEndPoint() {
        return serverEndPoint;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getToken() {
        return token;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPwd() {
        return proxyPwd;
    }

    public boolean isUseRetry() {
        return useRetry;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getRetryIntervals() {
        return retryIntervals;
    }

    public int getPartThreadNum() {
        return partThreadNum;
    }

    public void setIamEndPoint(String iamEndPoint) {
        this.iamEndPoint = iamEndPoint;
    }

    public void setIamPort(int iamPort) {
        this.iamPort = iamPort;
    }

    public void setObsEndPoint(String obsEndPoint) {
        this.obsEndPoint = obsEndPoint;
    }

    public void setObsPort(int obsPort) {
        this.obsPort = obsPort;
    }

    /**
     * Same rules as setIamEndPoint. This field is also what getDliEndpoint and setDliEndpoint read
     * and write.
     */
    public void setServerEndPoint(String serverEndPoint) {
        this.serverEndPoint = serverEndPoint;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Setting null turns token fetching back on for Authentication objects built afterwards.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPwd(String proxyPwd) {
        this.proxyPwd = proxyPwd;
    }

    public void setUseRetry(boolean useRetry) {
        this.useRetry = useRetry;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setRetryIntervals(int retryIntervals) {
        this.retryIntervals = retryIntervals;
    }

    public void setPartThreadNum(int partThreadNum) {
        this.partThreadNum = partThreadNum;
    }

    // ---- v3 generation (DLIClient(DLIInfo), SQLJob, UploadJob) ----
    // The DLI endpoint is serverEndPoint and the OBS endpoint is obsEndPoint: one field, two names.

    private String lfEndpoint;

    private String queueName;

    private String securityToken;

    /**
     * With the cache reader on, a result of more than cacheReaderThreshold rows in two or more
     * files is read by up to cacheReaderThreads parallel readers.
     */
    private boolean useCacheReader = false;

    private long cacheReaderThreshold = 100000L;

    private int cacheReaderThreads = 4;

    public String getDliEndpoint() {
        return serverEndPoint;
    }

    public void setDliEndpoint(String dliEndpoint) {
        // This writes the same field as setServerEndPoint, so whichever of the two runs last wins.
        this.serverEndPoint = dliEndpoint;
    }

    public String getObsEndpoint() {
        return obsEndPoint;
    }

    /**
     * This writes the same field as setObsEndPoint.
     */
    public void setObsEndpoint(String obsEndpoint) {
        this.obsEndPoint = obsEndpoint;
    }

    public String getLfEndpoint() {
        return lfEndpoint;
    }

    public void setLfEndpoint(String lfEndpoint) {
        this.lfEndpoint = lfEndpoint;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public boolean isUseCacheReader() {
        return useCacheReader;
    }

    public void setUseCacheReader(boolean useCacheReader) {
        this.useCacheReader = useCacheReader;
    }

    public long getCacheReaderThreshold() {
        return cacheReaderThreshold;
    }

    public void setCacheReaderThreshold(long cacheReaderThreshold) {
        this.cacheReaderThreshold = cacheReaderThreshold;
    }

    public int getCacheReaderThreads() {
        return cacheReaderThreads;
    }

    public void setCacheReaderThreads(int cacheReaderThreads) {
        this.cacheReaderThreads = cacheReaderThreads;
    }
}
