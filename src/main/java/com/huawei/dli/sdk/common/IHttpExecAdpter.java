/*
 * A single HTTP call as a lambda-friendly action that returns a typed API response.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.ApiResponse;
import com.huawei.dli.sdk.exception.DLIException;

public interface IHttpExecAdpter<V> {
    ApiResponse<V> exec() throws DLIException, ApiException;
}
