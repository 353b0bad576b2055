package com.huawei.dli.restapi.auth;

import com.huawei.dli.restapi.Pair;

import java.util.List;
import java.util.Map;

/**
 * Applied by ApiClient to every request before it is built: may add headers (e.g. a signature over
 * the url without its query, the query parameters and the body as JSON).
 */
public interface Authentication {
    void applyToParams(String url, String method, List<Pair> queryParams, Map<String, String> headerParams,
        Object body);
}
