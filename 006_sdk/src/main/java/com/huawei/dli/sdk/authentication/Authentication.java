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
import com.squareup.okhttp.OkHttpClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Authentication {
    private static final String PROTOCOL = "https";

    /**
     * Seconds, applied with DEFAULT_READ_TIMEOUT to the RestApi client in initSwaggerClient.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 300;

    private static final long DEFAULT_READ_TIMEOUT = 300;

    private static final String SERVICE_VERSION = "v1.0";

    private static final String TOKEN_EXPIRES_TIMEZONE = "UTC";

    /**
     * Expiry strings are parsed with this pattern in UTC, to millisecond precision with a literal
     * trailing Z.
     */
    private static final String TOKEN_EXPIRES_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private String userName;

    private String domainName;

    private String password;

    private String projectId;

    private String serverEndPoint;

    private String iamEndPoint;

    private String serverName;

    private String accessKey;

    private String secretKey;

    private AuthenticationMode authMode;

    private RestApi restApi;

    /**
     * Set together with tokenExpiresTime by getToken; null until the first successful token
     * request.
     */
    private String authToken;

    private String tokenExpiresTime;

    private TokenAuthApi tokenApi;

    public Authentication(AuthenticationMode authMode, DLIInfo dliInfo) {
        this.userName = dliInfo.getUserName();
        this.domainName = dliInfo.getDomainName();
        this.password = dliInfo.getPassword();
        this.projectId = dliInfo.getProjectId();
        this.serverEndPoint = dliInfo.getServerEndPoint();
        this.iamEndPoint = dliInfo.getIamEndPoint();
        this.serverName = dliInfo.getServerName();
        this.accessKey = dliInfo.getAccessKey();
        this.secretKey = dliInfo.getSecretKey();
        this.authMode = authMode;
        // Created before the mode branch because buildAkskAuth replaces this client's HTTP client.
        this.restApi = new RestApi(new ApiClient());

        if (AuthenticationMode.TOKEN.equals(this.authMode)) {
            buildTokenAuth();
        } else {
            buildAkskAuth();
        }

        // Runs after the mode setup, so the base path, SSL flag and timeouts land on the HTTP
        // client actually in use, including the AkskHttpClient just installed.
        initSwaggerClient();
    }

    public RestApi getRestApi() {
        return restApi;
    }

    public TokenAuthApi getTokenApi() {
        return tokenApi;
    }

    /**
     * Always null outside TOKEN mode, as the constructor takes the AK/SK path for any other mode,
     * null included; in TOKEN mode fetches a new token when none is held or it has expired.
     */
    public String getAuthToken() throws DLIException {
        if (!AuthenticationMode.TOKEN.equals(authMode)) {
            return null;
        }
        if (isExpires(authToken)) {
            // Refreshes both authToken and tokenExpiresTime; a DLIException from the token request
            // propagates to the caller.
            this.getToken();
        }
        return authToken;
    }

    /**
     * A null token counts as expired and forces a fetch. Otherwise the token stays valid up to and
     * including its expiry millisecond, because equality returns false. An unparseable expiry
     * string becomes a DLIException.
     */
    private boolean isExpires(String authToken) throws DLIException {
        if (null == authToken) {
            return true;
        }
        // A new formatter for each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat(TOKEN_EXPIRES_TIME_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone(TOKEN_EXPIRES_TIMEZONE));
        try {
            long expires = df.parse(tokenExpiresTime).getTime();
            long now = new Date().getTime();
            if (expires >= now) {
                return false;
            }
        } catch (ParseException pe) {
            throw new DLIException("Token expires time parse failed.", pe);
        }

        return true;
    }

    public String getProjectId() {
        return projectId;
    }

    private void buildAkskAuth() {
        // trim() makes whitespace-only keys fail the same way as null or empty ones.
        if (accessKey == null || (accessKey.trim().isEmpty())) {
            throw new IllegalArgumentException("accessKey can not be null");
        }
        if (secretKey == null || (secretKey.trim().isEmpty())) {
            throw new IllegalArgumentException("secretKey can not be null");
        }

        OkHttpClient okHttpClient = new AkskHttpClient(serverEndPoint, serverName, accessKey, secretKey, projectId);

        restApi.getApiClient().setHttpClient(okHttpClient);
    }

    private void buildTokenAuth() {
        // The token API gets its own ApiClient on the IAM endpoint, separate from the one inside
        // restApi.
        this.tokenApi = new TokenAuthApi();
        ApiClient apiClient = new ApiClient();

        StringBuilder basePath = new StringBuilder();
        if (iamEndPoint == null || (iamEndPoint.trim().isEmpty())) {
            throw new IllegalArgumentException("iamEndPoint can not be null");
        }
        basePath.append(PROTOCOL).append("://").append(iamEndPoint);
        apiClient.setBasePath(basePath.toString());
        apiClient.setVerifyingSsl(true);

        this.tokenApi.setApiClient(apiClient);

        try {
            // A DLIException here is only printed, leaving authToken null so the next getAuthToken
            // retries. An IllegalArgumentException for a blank credential is not caught and aborts
            // the constructor.
            this.getToken();
        } catch (DLIException e) {
            e.printStackTrace();
        }
    }

    public void setProxy(final String proxyHost, final int proxyPort) {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        restApi.getApiClient().getHttpClient().setProxy(proxy);

        // The token client uses a separate HTTP client, so it needs the proxy set too; tokenApi is
        // only created in TOKEN mode.
        if (AuthenticationMode.TOKEN.equals(authMode)) {
            tokenApi.getApiClient().getHttpClient().setProxy(proxy);
        }
    }

    private void initSwaggerClient() {
        restApi.getApiClient().setVerifyingSsl(true);
        StringBuilder basePath = new StringBuilder();
        if (serverEndPoint == null || (serverEndPoint.trim().isEmpty())) {
            throw new IllegalArgumentException("dlaEndPoint can not be null");
        }
        basePath.append(PROTOCOL).append("://").append(serverEndPoint);
        restApi.getApiClient().setBasePath(basePath.toString());
        // getHttpClient returns the client installed earlier, so in AK/SK mode these timeouts
        // apply to the AkskHttpClient.
        restApi.getApiClient().getHttpClient().setConnectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
        restApi.getApiClient().getHttpClient().setReadTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
    }

    public void getToken() throws DLIException {

        ApiResponse<TokenAuthResponse> tokenAuthResponseApiResponse;
        try {
            // These checks sit inside the try, but only ApiException is caught, so a blank field
            // escapes as IllegalArgumentException.
            if (userName == null || (userName.trim().isEmpty())) {
                throw new IllegalArgumentException("userName can not be null");
            }
            if (domainName == null || (domainName.trim().isEmpty())) {
                throw new IllegalArgumentException("domainName can not be null");
            }
            if (password == null || (password.trim().isEmpty())) {
                throw new IllegalArgumentException("password can not be null");
            }
            if (projectId == null || (projectId.trim().isEmpty())) {
                throw new IllegalArgumentException("projectId can not be null");
            }
            tokenAuthResponseApiResponse = tokenApi
                    .getTokenWithHttpInfo(assembleBody(userName, domainName, password, projectId));
            // The token itself is the first value of the X-Subject-Token response header, while
            // its expiry comes from the response body.
            List<String> tokens = tokenAuthResponseApiResponse.getHeaders().get("X-Subject-Token");
            authToken = tokens.get(0);

            tokenExpiresTime = tokenAuthResponseApiResponse.getData().getToken().getExpiresAt();
        } catch (ApiException e) {
            // Carries the HTTP status code and response body over into the DLIException.
            throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
    }

    /**
     * Builds a password-method request: auth.identity.methods holds "password", and
     * identity.password.user carries the name, password and domain name. auth.scope.project.id
     * scopes the token to the project.
     */
    private static TokenAuthInfo assembleBody(String userName, String domainName, String password, String projectId) {
        TokenAuthInfo bodyInfo = new TokenAuthInfo();
        Auth auth = new Auth();

        Identity identity = new Identity();
        Password passwordInfo = new Password();
        User user = new User();
        user.setName(userName);
        user.setPassword(password);
        Domain domain = new Domain();
        domain.setName(domainName);
        user.setDomain(domain);
        passwordInfo.setUser(user);
        identity.setPassword(passwordInfo);
        List<String> list = new ArrayList<String>();
        list.add("password");
        identity.setMethods(list);
        auth.setIdentity(identity);

        Scope scope = new Scope();
        Project project = new Project();
        project.setId(projectId);
        scope.setProject(project);
        auth.setScope(scope);

        bodyInfo.setAuth(auth);

        return bodyInfo;
    }

}
