/*
 * Takes the credentials from a DLIInfo and builds the RestApi client for the service in one of two
 * modes. In AKSK mode a signer is attached to that client. In TOKEN mode a separate IAM client is
 * built, and tokens are fetched lazily. The constructor runs in a fixed order: it copies the
 * settings, creates the RestApi, takes any preset token, sets up the mode, applies the proxy, and
 * finally sets the base path and timeouts. Callers then use getAuthToken for each request. It
 * shares needGetToken, authToken and tokenExpiresTime with getToken and isExpires, and refetches
 * once the stored expiry has passed.
 */
package com.huawei.dli.sdk.authentication;

import com.huawei.dli.restapi.ApiClient;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.ApiResponse;
import com.huawei.dli.restapi.api.RestApi;
import com.huawei.dli.restapi.api.TokenAuthApi;
import com.huawei.dli.restapi.model.Auth;
import com.huawei.dli.restapi.model.Domain;
import com.huawei.dli.restapi.model.Identity;
import com.huawei.dli.restapi.model.Password;
import com.huawei.dli.restapi.model.Project;
import com.huawei.dli.restapi.model.Scope;
import com.huawei.dli.restapi.model.TokenAuthInfo;
import com.huawei.dli.restapi.model.TokenAuthResponse;
import com.huawei.dli.restapi.model.User;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.exception.DLIException;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticate with the rest api of dli.
 */
public class Authentication {
    /**
     * Both the service base path and the IAM base path are built as PROTOCOL + "://" + endpoint,
     * so an endpoint value must hold a host only and no scheme.
     */
    private static final String PROTOCOL = "https";

    /**
     * Both timeouts are applied in seconds by initSwaggerClient: 300 s, that is five minutes, for
     * connecting and again for reading.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 300;

    private static final long DEFAULT_READ_TIMEOUT = 300;

    private static final String SERVICE_VERSION = "v1.0";

    /**
     * The 'Z' is matched as literal text, so the zone comes only from TOKEN_EXPIRES_TIMEZONE. The
     * expiry string must also include three millisecond digits.
     */
    private static final String TOKEN_EXPIRES_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String TOKEN_EXPIRES_TIMEZONE = "UTC";

    /**
     * Cleared when DLIInfo supplies a token or setAuthToken sets one. Then getAuthToken returns that
     * token unchanged and getToken does nothing.
     */
    private boolean needGetToken = true;

    private static final Logger LOGGER = LoggerFactory.getLogger(Authentication.class);

    private DLIInfo info;

    private RestApi restApi;

    private TokenAuthApi tokenApi;

    private String serverName;

    private String domainName;

    private String serverEndPoint;

    private String iamEndPoint;

    private String projectId;

    private String authToken;

    private String userName;

    private String password;

    private String accessKey;

    private String secretKey;

    private AuthenticationMode authMode;

    /**
     * Written together with authToken by getToken and parsed again by isExpires on every
     * getAuthToken call in fetching mode.
     */
    private String tokenExpiresTime;

    public Authentication(AuthenticationMode authenticationMode, DLIInfo info) {

        this.info = info;
        this.userName = info.getUserName();
        this.domainName = info.getDomainName();
        this.password = info.getPassword();
        this.projectId = info.getProjectId();
        this.serverEndPoint = info.getServerEndPoint();
        this.iamEndPoint = info.getIamEndPoint();
        this.serverName = info.getServerName();
        this.accessKey = info.getAccessKey();
        this.secretKey = info.getSecretKey();
        this.authMode = authenticationMode;

        // init RestApi
        this.restApi = new RestApi(new ApiClient());

        // This runs before the mode branch. A preset token in AKSK mode is stored, but
        // getAuthToken still returns null in that mode.
        if (null != this.info.getToken()) {
            this.needGetToken = false;
            this.authToken = info.getToken();
        }

        // Any other mode, including null, sets up neither token nor signer. A preset token needs no
        // token client.
        if (AuthenticationMode.TOKEN.equals(this.authMode) && this.needGetToken) {
            // Throws IllegalArgumentException from the constructor when iamEndPoint is blank.
            buildTokenAuth();
        } else if (AuthenticationMode.AKSK.equals(this.authMode)) {
            buildAkskAuth();
        }

        // 设置代理
        if (info.getProxyHost() != null) {
            // A proxy user selects the overload that also installs proxy credentials. Without one,
            // the plain proxy is used.
            if (info.getProxyUser() != null) {
                setProxy(info.getProxyHost(), info.getProxyPort(), info.getProxyUser(), info.getProxyPwd());
            } else {
                setProxy(info.getProxyHost(), info.getProxyPort());
            }
        }

        // 初始化与DLI服务的链接
        initSwaggerClient();
    }

    public RestApi getRestApi() {
        return this.restApi;
    }

    public TokenAuthApi getTokenApi() {
        return tokenApi;
    }

    /**
     * Trace of fetching mode: on the first call authToken is null, so isExpires returns true and
     * getToken fills in both the token and its expiry. Later calls reuse the token until the
     * parsed expiry is earlier than now.
     */
    public String getAuthToken() throws DLIException {
        if (AuthenticationMode.AKSK.equals(authMode)) {
            return null;
        }
        if (!this.needGetToken) {
            return this.authToken;
        } else {
            if (isExpires(this.authToken)) {
                getToken();
            }
        }

        return this.authToken;
    }

    /**
     * A token whose expiry equals the current millisecond still counts as valid. A malformed
     * expiry string becomes a DLIException, not a silent refetch.
     */
    private boolean isExpires(String authToken) throws DLIException {
        if (null == authToken) {
            return true;
        }

        SimpleDateFormat format = new SimpleDateFormat(TOKEN_EXPIRES_TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone(TOKEN_EXPIRES_TIMEZONE));

        try {
            long expiresTime = format.parse(tokenExpiresTime).getTime();
            long nowTime = new Date().getTime();

            if (expiresTime >= nowTime) {
                return false;
            }
        } catch (ParseException e) {
            LOGGER.error("Token expires time parse failed.", e);
            throw new DLIException("Token expires time parse failed.", e);
        }
        return true;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Add ak/sk authentication
     */
    private void buildAkskAuth() {
        // A key made only of whitespace counts as missing, and construction fails with
        // IllegalArgumentException.
        if (accessKey == null || accessKey.trim().isEmpty()) {
            LOGGER.error("accessKey can not be null");
            throw new IllegalArgumentException("accessKey can not be null");
        }
        if (secretKey == null || secretKey.trim().isEmpty()) {
            LOGGER.error("secretKey can not be null");
            throw new IllegalArgumentException("secretKey can not be null");
        }
        AkskAuthentication akskAuth = new AkskAuthentication(accessKey, secretKey, projectId);
        // Attached to the RestApi's own ApiClient, so every call made through getRestApi() passes
        // through AkskAuthentication.applyToParams.
        restApi.getApiClient().addAuthentication(akskAuth);
    }

    /**
     * Construct token api
     */
    private void buildTokenAuth() {
        // The token client gets its own ApiClient. Its base path has no urlPrefix, and it gets
        // none of the 300-second timeouts, which initSwaggerClient sets only on the RestApi
        // client.
        tokenApi = new TokenAuthApi();

        ApiClient apiClient = new ApiClient();
        StringBuilder basePath = new StringBuilder();

        if (iamEndPoint == null || iamEndPoint.trim().isEmpty()) {
            LOGGER.error("iamEndPoint can not be null");
            throw new IllegalArgumentException("iamEndPoint can not be null");
        }

        basePath.append(PROTOCOL).append("://").append(iamEndPoint);

        apiClient.setBasePath(basePath.toString());
        tokenApi.setApiClient(apiClient);
    }

    /**
     * Set proxy
     *
     * @param proxyHost proxy host
     * @param proxyPort proxy port
     */
    public void setProxy(String proxyHost, int proxyPort) {
        // This method is public, so it can also be called after construction. Each call replaces
        // the OkHttpClient with a copy built by newBuilder() that keeps the earlier settings. The
        // token client is updated under the same condition that created it in the constructor.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

        OkHttpClient newHttpClient =
            restApi.getApiClient().getHttpClient().newBuilder().proxy(proxy).build();
        restApi.getApiClient().setHttpClient(newHttpClient);

        if (AuthenticationMode.TOKEN.equals(this.authMode) && this.needGetToken) {
            OkHttpClient newTokenHttpClient =
                tokenApi.getApiClient().getHttpClient().newBuilder().proxy(proxy).build();
            tokenApi.getApiClient().setHttpClient(newTokenHttpClient);
        }
    }

    /**
     * Set proxy
     *
     * @param proxyHost proxy host
     * @param proxyPort proxy port
     * @param username proxy user name
     * @param password proxy password
     */
    public void setProxy(String proxyHost, int proxyPort, String username, String password) {
        // Authenticator.setDefault replaces the process-wide default for the whole JVM, not just
        // for these clients.
        Authenticator.setDefault(new ProxyAuthenticator(username, password));
        setProxy(proxyHost, proxyPort);

        // OkHttp does not ask the JVM default Authenticator, so its clients answer the proxy's
        // challenge themselves, once.
        okhttp3.Authenticator proxyAuth = (route, response) -> response.request().header("Proxy-Authorization") != null
            ? null
            : response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(username, password)).build();
        // This runs after the plain setProxy, so the builder starts from a client that already
        // routes through the proxy.
        restApi.getApiClient().setHttpClient(
            restApi.getApiClient().getHttpClient().newBuilder().proxyAuthenticator(proxyAuth).build());
        if (AuthenticationMode.TOKEN.equals(this.authMode) && this.needGetToken) {
            tokenApi.getApiClient().setHttpClient(
                tokenApi.getApiClient().getHttpClient().newBuilder().proxyAuthenticator(proxyAuth).build());
        }
    }

    /**
     * Init connection with DLI
     */
    private void initSwaggerClient() {
        StringBuilder basePath = new StringBuilder();

        // The message refers to the DLI endpoint, which is held in serverEndPoint.
        if (this.serverEndPoint == null || this.serverEndPoint.trim().isEmpty()) {
            LOGGER.error("dliEndPoint can not be null");
            throw new IllegalArgumentException("dliEndPoint can not be null");
        }

        basePath.append(PROTOCOL).append("://").append(this.serverEndPoint);

        if (null != info.getUrlPrefix()) {
            basePath.append(info.getUrlPrefix());
        }

        restApi.getApiClient().setBasePath(basePath.toString());
        // Built from the current client so that the proxy settings from setProxy survive. Only the
        // two timeouts are added.
        OkHttpClient.Builder newHttpClientBuilder = restApi.getApiClient().getHttpClient().newBuilder();
        newHttpClientBuilder.connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        newHttpClientBuilder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
        restApi.getApiClient().setHttpClient(newHttpClientBuilder.build());
    }

    /**
     * The IllegalArgumentExceptions below are not caught by the ApiException handler, so they
     * reach the caller of getAuthToken unchanged.
     */
    private void getToken() throws DLIException {
        if (!this.needGetToken) {
            return;
        }

        try {
            if (this.userName == null || this.userName.trim().isEmpty()) {
                LOGGER.error("userName can not be null");
                throw new IllegalArgumentException("userName can not be null");
            }

            if (this.domainName == null || this.domainName.trim().isEmpty()) {
                LOGGER.error("domainName can not be null");
                throw new IllegalArgumentException("domainName can not be null");
            }

            if (this.password == null || this.password.trim().isEmpty()) {
                LOGGER.error("password can not be null");
                throw new IllegalArgumentException("password can not be null");
            }

            if (projectId == null || projectId.trim().isEmpty()) {
                LOGGER.error("projectId can not be null");
                throw new IllegalArgumentException("projectId can not be null");
            }

            ApiResponse<TokenAuthResponse> httpInfoResponse =
                this.tokenApi.getTokenWithHttpInfo(assembleBody(this.userName, this.domainName, this.password,
                    this.projectId));

            // The token is the first X-Subject-Token response header, while the expiry comes from
            // the response body.
            List<String> subjectTokens = httpInfoResponse.getHeaders().get("X-Subject-Token");
            this.authToken = subjectTokens.get(0);
            this.tokenExpiresTime = httpInfoResponse.getData().getToken().getExpiresAt();
        } catch (ApiException e) {
            LOGGER.error("msg", e);
            // The HTTP code and the response body from IAM are kept on the DLIException.
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    /**
     * Builds auth.identity.password.user, holding the name, password and domain name, with the
     * method list ["password"]. The token is scoped to the given project id.
     */
    private static TokenAuthInfo assembleBody(String name, String domainName, String pwd, String projectId) {
        TokenAuthInfo tokenAuthInfo = new TokenAuthInfo();
        Auth auth = new Auth();

        Identity identity = new Identity();
        Password password = new Password();
        User user = new User();
        user.setName(name);
        user.setPassword(pwd);

        Domain domain = new Domain();
        domain.setName(domainName);
        user.setDomain(domain);

        password.setUser(user);

        identity.setPassword(password);

        List<String> methods = new ArrayList<String>();
        methods.add("password");
        identity.setMethods(methods);
        auth.setIdentity(identity);

        Scope scope = new Scope();
        Project project = new Project();
        project.setId(projectId);
        scope.setProject(project);
        auth.setScope(scope);

        tokenAuthInfo.setAuth(auth);

        return tokenAuthInfo;
    }

    /**
     * Like a token preset in DLIInfo: used as given from now on, never refreshed (its expiry is unknown).
     */
    public void setAuthToken(String authToken) {
        // A token set here stops later setProxy calls from updating the token client, because they
        // check needGetToken.
        this.authToken = authToken;
        this.needGetToken = false;
    }
}
