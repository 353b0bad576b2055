/*
 * Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): how one API call maps a request object to HTTP:
 * method, path template ({project_id} comes from the credentials), path and query parameters, JSON body, answer type.
 */
package com.taldenex.sdk.core.http;

import lombok.Getter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

@Getter
public class HttpRequestDef<R, S> {
    private final String method;
    private final String path;
    private final Class<S> responseType;
    private final Map<String, Function<R, Object>> pathParams = new LinkedHashMap<>();
    private final Map<String, Function<R, Object>> queryParams = new LinkedHashMap<>();
    private Function<R, Object> body;

    private HttpRequestDef(String method, String path, Class<S> responseType) {
        this.method = method;
        this.path = path;
        this.responseType = responseType;
    }

    public static <R, S> HttpRequestDef<R, S> of(String method, String path, Class<S> responseType) {
        return new HttpRequestDef<>(method, path, responseType);
    }

    public HttpRequestDef<R, S> withPathParam(String name, Function<R, Object> getter) {
        pathParams.put(name, getter);
        return this;
    }

    /** A null value is left out; a collection value gives the parameter once per element. */
    public HttpRequestDef<R, S> withQueryParam(String name, Function<R, Object> getter) {
        queryParams.put(name, getter);
        return this;
    }

    public HttpRequestDef<R, S> withBody(Function<R, Object> getter) {
        this.body = getter;
        return this;
    }
}
