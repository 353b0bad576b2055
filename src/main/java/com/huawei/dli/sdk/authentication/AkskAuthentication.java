/*
 * Signs each outgoing REST request with an access key and secret key, then copies the signature
 * headers into the caller's header map. applyToParams builds an API gateway request from the URL,
 * method, query pairs and JSON-serialized body. The gateway client signs it as an OkHttp request,
 * whose headers are then merged into the map. The project id is added after that, and so is the
 * security token when one was given.
 */
package com.huawei.dli.sdk.authentication;

import com.cloud.apigateway.sdk.utils.Client;
import com.cloud.apigateway.sdk.utils.Request;
import com.huawei.dli.restapi.JSON;
import com.huawei.dli.restapi.Pair;
import com.huawei.dli.restapi.auth.Authentication;

import java.util.List;
import java.util.Map;

public class AkskAuthentication implements Authentication {
    private final String accessKey;
    private final String secretKey;
    private String securityToken;
    private final String projectId;
    private final JSON json = new JSON();

    public AkskAuthentication(String accessKey, String secretKey, String projectId) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.projectId = projectId;
    }

    public AkskAuthentication(String accessKey, String secretKey, String securityToken, String projectId) {
        this(accessKey, secretKey, projectId);
        this.securityToken = securityToken;
    }

    @Override
    public void applyToParams(String url, String method, List<Pair> queryParams, Map<String, String> headerParams, Object body) {
        Request apigReq = new Request();

        // Any failure while filling the request, including body serialization, surfaces as an
        // IllegalArgumentException carrying only the original message.
        try {
            apigReq.setKey(accessKey);
            apigReq.setSecret(secretKey);
            apigReq.setUrl(url);
            apigReq.setMethod(method);
            for (Pair pair : queryParams) {
                apigReq.addQueryStringParam(pair.getName(), pair.getValue());
            }

            if (body != null) {
                apigReq.setBody(json.serialize(body));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        okhttp3.Request signReq;
        try {
            signReq = Client.signOkhttp(apigReq);
        } catch (Exception e) {
            throw new RuntimeException("Sign request failed", e);
        }

        for (Map.Entry<String, List<String>> header : signReq.headers().toMultimap()
                .entrySet()) {
            // Headers the caller already set take priority over signed ones. A header with several
            // values, such as a and b, becomes the single string "a b".
            if (!headerParams.containsKey(header.getKey())) {
                headerParams.put(header.getKey(), String.join(" ", header.getValue()));
            }
        }

        // Set after the merge, so the project id always replaces any existing value under this
        // name.
        headerParams.put("X-Project-Id", projectId);
        if (securityToken != null && !securityToken.isEmpty()) {
            headerParams.put("X-Security-Token", securityToken);
        }
    }
}
