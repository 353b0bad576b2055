/*
 * Wraps SDK calls so that ServiceResponseException becomes DLIException, with a message holding
 * the HTTP code, request id, error code and error message. Builder-style calls get an X-User-Agent
 * header holding the shared version string before they are invoked. invokeApiWithRetry retries
 * only errors that isServerError classifies as server-side, sleeping between attempts.
 */
package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.function.ApiSupplier;
import com.huawei.dli.sdk.function.DliSupplier;
import com.taldenex.sdk.core.exception.ServiceResponseException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiTemplate {
    /**
     * These codes count as server errors only when they come with a 4xx status; any 5xx counts on
     * its own.
     */
    private static final List<String> SERVER_ERR_CODES =
        Arrays.asList("DLI.0999", "APIGW.0201", "APIGW.0202", "APIGW.0203", "APIGW.0401", "APIGW.0402", "APIGW.0404");
    /**
     * Static and shared, so setVersion changes the header for every later call in the JVM.
     */
    private static String version = "dli-sdk-java/2.1.1";

    public static void setVersion(String version) {
        ApiTemplate.version = version;
    }

    /**
     * The supplier is called as it is, with no header added, for calls that already return a
     * result.
     */
    public static <T> T invokeApi(DliSupplier<T> apiCall, String exceptionMsg)
        throws DLIException {
        try {
            return apiCall.get();
        } catch (ServiceResponseException e) {
            throw new DLIException(e.getHttpStatusCode(), toThrowMsg(e, exceptionMsg));
        }
    }

    public static <T, R> R invokeApi(ApiSupplier<T, R> apiCall, String exceptionMsg)
        throws DLIException {
        try {
            return apiCall.get().addHeader("X-User-Agent", version).invoke();
        } catch (ServiceResponseException e) {
            throw new DLIException(e.getHttpStatusCode(), toThrowMsg(e, exceptionMsg));
        }
    }

    /**
     * With retryTimes 3, a 503 on attempts one and two sleeps each time, and a third 503 throws. A
     * 400 without a listed code throws at once. A retryTimes of 0 or less makes no call and
     * returns null.
     */
    public static <T, R> R invokeApiWithRetry(ApiSupplier<T, R> apiCall,
                                              String exceptionMsg, int retryTimes, long sleepMs)
        throws DLIException {
        for (int i = 0; i < retryTimes; i++) {
            try {
                return apiCall.get().addHeader("X-User-Agent", version).invoke();
            } catch (ServiceResponseException e) {
                if (isServerError(e.getHttpStatusCode(), e.getErrorCode())) {
                    if (i < retryTimes - 1) {
                        trySleep(sleepMs);
                    } else {
                        throw new DLIException(e.getHttpStatusCode(),
                            toThrowMsg(e, exceptionMsg));
                    }
                } else {
                    throw new DLIException(e.getHttpStatusCode(),
                        toThrowMsg(e, exceptionMsg));
                }
            }
        }
        return null;
    }

    private static boolean isServerError(int httpCode, String errCode) {
        // Integer division picks the status class: 503 / 100 is 5.
        if (httpCode / 100 == 5) {
            return true;
        } else {
            for (String serverErrCode : SERVER_ERR_CODES) {
                // Matching is by substring on the uppercased code, so a 400 with "apigw.0201"
                // counts as a server error.
                if (httpCode / 100 == 4 && errCode != null &&
                    errCode.toUpperCase(Locale.ROOT).contains(serverErrCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String toThrowMsg(ServiceResponseException e, String exceptionMsg) {
        return exceptionMsg + ", httCode: " + e.getHttpStatusCode() +
            ", requestId: " + e.getRequestId() +
            ", errorCode: " + e.getErrorCode() +
            ", errorMsg: " + e.getErrorMsg();
    }

    /**
     * Interruption during the wait is reported as DLIException rather than as
     * InterruptedException.
     */
    public static void trySleep(long mills) throws DLIException {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            throw new DLIException("Interrupted when sleeping", e);
        }
    }

    /**
     * successFunc runs only on success, so it is never evaluated for a failed response.
     */
    public static <T> T handleResponse(boolean isSuccess, DliSupplier<T> successFunc,
                                       String exceptionMsg) throws DLIException {
        if (isSuccess) {
            return successFunc.get();
        } else {
            throw new DLIException(exceptionMsg);
        }
    }

}
