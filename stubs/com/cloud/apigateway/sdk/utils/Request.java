/*
 * Stand-in for the API-gateway signer library's request holder (com.cloud.apigateway.sdk.utils.Request):
 * the vendor's jar is not used. It only collects what Client.signOkhttp signs and sends.
 */
package com.cloud.apigateway.sdk.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {
    private String key;
    private String secret;
    private String method = "GET";
    private String url;
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, List<String>> queryStringParams = new LinkedHashMap<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setMethod(String method) {
        this.method = method.toUpperCase();
    }

    /** The URL without its query string; query parameters go through {@link #addQueryStringParam}. */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addQueryStringParam(String name, String value) {
        queryStringParams.computeIfAbsent(name, k -> new ArrayList<>()).add(value == null ? "" : value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, List<String>> getQueryStringParams() {
        return queryStringParams;
    }
}
