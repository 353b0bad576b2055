/*
 * Signs each outgoing REST request with an access key and secret key. It loads the URL, method,
 * query parameters and JSON-serialized body into a gateway Request and has Client.signOkhttp sign
 * it. The headers of the signed OkHttp request are then merged into the caller's header map,
 * followed by the project id.
 */
package com.huawei.dli.sdk.authentication;

import com.cloud.apigateway.sdk.utils.Client;
import com.cloud.apigateway.sdk.utils.Request;
import com.huawei.dli.restapi.JSON;
import com.huawei.dli.restapi.Pair;

import java.util.List;
import java.util.Map;

public class AkskAuthentication implements com.huawei.dli.restapi.auth.Authentication {
    private final String accessKey;

    private final String secretKey;

    private final String projectId;

    private final JSON json = new JSON();

    public AkskAuthentication(String accessKey, String secretKey, String projectId) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.projectId = projectId;
    }

    /**
     * Apply ak/sk to request parameters
     * 
     * @param url URL
     * @param method Request method
     * @param queryParams Query parameters
     * @param headerParams Head parameters
     * @param body Request body
     */
    @Override
    public void applyToParams(String url, String method, List<Pair> queryParams, Map<String, String> headerParams,
        Object body) {
        // The signing request is rebuilt from scratch on every call, so nothing carries over
        // between requests. Any failure while filling it is rethrown as IllegalArgumentException
        // carrying only the original message.
        Request apigReq = new Request();
        try {
            apigReq.setKey(accessKey);
            apigReq.setSecret(secretKey);
            apigReq.setUrl(url);
            apigReq.setMethod(method);
            for (Pair pair : queryParams) {
                apigReq.addQueryStringParam(pair.getName(), pair.getValue());
            }
            // A null body is left unset rather than serialized.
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

        // Headers the caller already put in headerParams win over signed ones with the same name.
        // A header with several values is joined with spaces, for example ["a", "b"] becomes "a
        // b".
        for (Map.Entry<String, List<String>> header : signReq.headers().toMultimap().entrySet()) {
            if (!headerParams.containsKey(header.getKey())) {
                headerParams.put(header.getKey(), String.join(" ", header.getValue()));
            }
        }
        // Written last, so it replaces any X-Project-Id the caller or the signer supplied.
        headerParams.put("X-Project-Id", projectId);
    }
}
