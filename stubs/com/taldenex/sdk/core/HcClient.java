/*
 * Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): sends one API call as an HTTPS JSON request
 * (snake_case wire names), signed with the AK/SK through the API-gateway signer stand-in, through the proxy of
 * HttpConfig. A non-2xx answer fails with ServiceResponseException, any other failure with SdkException.
 */
package com.taldenex.sdk.core;

import com.cloud.apigateway.sdk.utils.Client;
import com.cloud.apigateway.sdk.utils.Request;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.taldenex.sdk.core.auth.BasicCredentials;
import com.taldenex.sdk.core.exception.SdkException;
import com.taldenex.sdk.core.exception.ServiceResponseException;
import com.taldenex.sdk.core.http.HttpConfig;
import com.taldenex.sdk.core.http.HttpRequestDef;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public class HcClient {
    private static final ObjectMapper WIRE = new ObjectMapper()
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final BasicCredentials credentials;
    private final String endpoint;
    private final OkHttpClient http;

    public HcClient(BasicCredentials credentials, String endpoint, HttpConfig config) {
        this.credentials = credentials;
        this.endpoint = endpoint.contains("://") ? endpoint : "https://" + endpoint;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (config.getProxyHost() != null && !config.getProxyHost().trim().isEmpty()) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxyHost(), config.getProxyPort())));
            if (config.getProxyUsername() != null) {
                String proxyAuth = Credentials.basic(config.getProxyUsername(),
                    config.getProxyPassword() == null ? "" : config.getProxyPassword());
                builder.proxyAuthenticator((route, response) -> response.request().newBuilder()
                    .header("Proxy-Authorization", proxyAuth).build());
            }
        }
        this.http = builder.build();
    }

    /** The call is made on the calling thread; the future is already complete when returned. */
    public <R, S> CompletableFuture<S> asyncInvokeHttp(R req, HttpRequestDef<R, S> def, Object exchange,
        Map<String, String> extraHeaders) {
        CompletableFuture<S> future = new CompletableFuture<>();
        try {
            future.complete(invokeHttp(req, def, extraHeaders));
        } catch (SdkException e) {
            future.completeExceptionally(e);
        } catch (Exception e) {
            future.completeExceptionally(new SdkException(e.getMessage(), e));
        }
        return future;
    }

    public <R, S> S syncInvokeHttp(R req, HttpRequestDef<R, S> def) {
        try {
            return invokeHttp(req, def, Collections.emptyMap());
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException(e.getMessage(), e);
        }
    }

    private <R, S> S invokeHttp(R req, HttpRequestDef<R, S> def, Map<String, String> extraHeaders) throws Exception {
        String path = def.getPath().replace("{project_id}", encode(credentials.getProjectId()));
        for (Map.Entry<String, Function<R, Object>> param : def.getPathParams().entrySet()) {
            path = path.replace("{" + param.getKey() + "}", encode(String.valueOf(param.getValue().apply(req))));
        }
        Request signReq = new Request();
        signReq.setKey(credentials.getAk());
        signReq.setSecret(credentials.getSk());
        signReq.setMethod(def.getMethod());
        signReq.setUrl(endpoint + path);
        for (Map.Entry<String, Function<R, Object>> param : def.getQueryParams().entrySet()) {
            Object value = param.getValue().apply(req);
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    signReq.addQueryStringParam(param.getKey(), String.valueOf(item));
                }
            } else if (value != null) {
                signReq.addQueryStringParam(param.getKey(), String.valueOf(value));
            }
        }
        Object body = def.getBody() == null ? null : def.getBody().apply(req);
        if (body != null) {
            signReq.setBody(WIRE.writeValueAsString(body));
        }
        signReq.addHeader("Content-Type", "application/json;charset=UTF-8");
        signReq.addHeader("X-Project-Id", credentials.getProjectId());
        if (credentials.getSecurityToken() != null) {
            signReq.addHeader("X-Security-Token", credentials.getSecurityToken());
        }
        extraHeaders.forEach(signReq::addHeader);

        try (Response resp = http.newCall(Client.signOkhttp(signReq)).execute()) {
            String text = resp.body() == null ? "" : resp.body().string();
            JsonNode json = text.trim().isEmpty() ? WIRE.createObjectNode() : WIRE.readTree(text);
            if (!resp.isSuccessful()) {
                throw new ServiceResponseException(resp.code(), field(json, "error_code"), field(json, "error_msg"),
                    resp.header("X-Request-Id"));
            }
            if (json.isArray()) {
                ObjectNode wrapper = WIRE.createObjectNode();
                wrapper.set("body", json);
                json = wrapper;
            }
            return WIRE.treeToValue(json, def.getResponseType());
        }
    }

    private static String field(JsonNode json, String name) {
        JsonNode value = json.get(name);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String encode(String segment) throws UnsupportedEncodingException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }
}
