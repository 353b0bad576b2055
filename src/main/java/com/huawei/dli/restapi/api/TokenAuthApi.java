/*
 * Sends the IAM token request through one ApiClient that callers may swap before calling
 * getTokenWithHttpInfo.
 */
package com.huawei.dli.restapi.api;

import com.huawei.dli.restapi.ApiClient;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.ApiResponse;
import com.huawei.dli.restapi.model.TokenAuthInfo;
import com.huawei.dli.restapi.model.TokenAuthResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The IAM token call: the token itself comes back in the X-Subject-Token header.
 */
public class TokenAuthApi {
    /**
     * Each instance gets its own client unless setApiClient replaces it; every call of this object
     * uses it.
     */
    private ApiClient apiClient = new ApiClient();

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Posts body to /v3/auth/tokens with an empty query list and no extra headers; any
     * ApiException from execute propagates uncaught.
     */
    public ApiResponse<TokenAuthResponse> getTokenWithHttpInfo(TokenAuthInfo body) throws ApiException {
        return apiClient.execute("POST", "/v3/auth/tokens", new ArrayList<>(), new HashMap<>(), body,
            TokenAuthResponse.class);
    }
}
