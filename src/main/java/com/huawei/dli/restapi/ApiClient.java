package com.huawei.dli.restapi;

import com.huawei.dli.restapi.auth.Authentication;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends JSON requests to basePath + path over okhttp. Every registered Authentication sees the
 * request first; the body sent is the same JSON text it was shown.
 */
public class ApiClient {
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private String basePath = "https://localhost";

    private OkHttpClient httpClient = new OkHttpClient();

    private final JSON json = new JSON();

    private final List<Authentication> authentications = new ArrayList<>();

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void addAuthentication(Authentication authentication) {
        authentications.add(authentication);
    }

    /**
     * path is relative to the base path with its segments already escaped. A non-2xx answer throws
     * ApiException with the HTTP code and body; a 2xx body is decoded as returnType (if not null).
     * A "Content-Type" header param replaces the JSON media type of the body.
     */
    public <T> ApiResponse<T> execute(String method, String path, List<Pair> queryParams,
        Map<String, String> headerParams, Object body, Type returnType) throws ApiException {
        String url = basePath + path;
        for (Authentication authentication : authentications) {
            authentication.applyToParams(url, method, queryParams, headerParams, body);
        }
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Pair pair : queryParams) {
            urlBuilder.addQueryParameter(pair.getName(), pair.getValue());
        }
        RequestBody requestBody = null;
        if (body != null) {
            MediaType type = MediaType.get(headerParams.getOrDefault("Content-Type", JSON_TYPE));
            requestBody = RequestBody.create(type, json.serialize(body));
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            requestBody = RequestBody.create(null, new byte[0]);
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).method(method, requestBody);
        headerParams.forEach(builder::header);

        try (Response response = httpClient.newCall(builder.build()).execute()) {
            String respBody = response.body() == null ? null : response.body().string();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(response.headers().toMultimap());
            if (!response.isSuccessful()) {
                throw new ApiException(response.message(), response.code(), respBody);
            }
            T data = returnType == null || respBody == null || respBody.isEmpty()
                ? null : json.<T>deserialize(respBody, returnType);
            return new ApiResponse<>(response.code(), headers, data);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
