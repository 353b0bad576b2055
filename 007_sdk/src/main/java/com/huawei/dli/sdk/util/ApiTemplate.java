/*
 * Wraps SDK service calls so that a ServiceResponseException surfaces as a DLIException, carrying
 * the HTTP status and a message built from the caller's text plus the request id, error code and
 * error message. The ApiSupplier forms take a request builder from the supplier, add an
 * X-User-Agent header holding the static version string, then invoke it. The retry form repeats
 * the call only while errors count as server side, sleeping between attempts. The version is
 * static state, so setVersion changes the header for every later call.
 */
package com.huawei.dli.sdk.util;

import com.huawei.dli.sdk.exception.DLIException;
import com.huawei.dli.sdk.function.ApiSupplier;
import com.huawei.dli.sdk.function.DliSupplier;
import com.taldenex.sdk.core.exception.ServiceResponseException;
import com.taldenex.sdk.core.invoker.SyncInvoker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ApiTemplate {
    /**
     * Error code fragments that, together with a 4xx status, mark a response as server side and so
     * retryable; they are matched by substring against the upper-cased error code.
     */
    private static final List<String> SERVER_ERR_CODES = Arrays.asList(
            "DLI.0999",
            "APIGW.0201",
            "APIGW.0202",
            "APIGW.0203",
            "APIGW.0401",
            "APIGW.0402",
            "APIGW.0404"
    );

    private static String version = "dli-sdk-java/2.1.1";

    public static void setVersion(String version) {
        ApiTemplate.version = version;
    }

    public static <T> T invokeApi(DliSupplier<T> supplier, String exceptionMsg) throws DLIException {
        try {
            return supplier.get();
        } catch (ServiceResponseException e) {
            throw new DLIException(e.getHttpStatusCode(), toThrowMsg(e, exceptionMsg));
        }
    }

    public static <T, R> R invokeApi(ApiSupplier<T, R> supplier, String exceptionMsg) throws DLIException {
        try {
            // The header is added to the builder the supplier returns, after which invoke sends
            // the request.
            return supplier.get().addHeader("X-User-Agent", version).invoke();
        } catch (ServiceResponseException e) {
            throw new DLIException(e.getHttpStatusCode(), toThrowMsg(e, exceptionMsg));
        }
    }

    /**
     * Retries only on server side errors, sleeping between attempts.
     */
    public static <T, R> R invokeApiWithRetry(ApiSupplier<T, R> supplier, String exceptionMsg, int retryTimes, long sleepMs) throws DLIException {
        // With retryTimes 3, a server error on attempts 0 and 1 leads to a sleep each time and a
        // failure on attempt 2 is thrown, so there are at most three calls and two sleeps; with
        // retryTimes 0 or less the loop never runs and null is returned.
        for (int times = 0; times < retryTimes; times++) {
            try {
                return supplier.get().addHeader("X-User-Agent", version).invoke();
            } catch (ServiceResponseException e) {
                // Client side errors are thrown at once without retrying.
                if (!isServerError(e.getHttpStatusCode(), e.getErrorCode())) {
                    throw new DLIException(e.getHttpStatusCode(), toThrowMsg(e, exceptionMsg));
                } else if (times >= retryTimes - 1) {
                    throw new DLIException(e.getHttpStatusCode(), toThrowMsg(e, exceptionMsg));
                } else {
                    trySleep(sleepMs);
                }
            }
        }
        return null;
    }

    private static boolean isServerError(int httpCode, String errCode) {
        // Integer division groups statuses by class, e.g. 503 / 100 = 5.
        if (httpCode / 100 == 5) {
            return true;
        }

        for (String serverErrCode : SERVER_ERR_CODES) {
            // For example, status 404 with error code "apigw.0404" is upper-cased to "APIGW.0404",
            // which contains a listed fragment, so it counts as a server error.
            if (httpCode / 100 == 4 && errCode.toUpperCase(Locale.ROOT).contains(serverErrCode)) {
                return true;
            }
        }

        return false;
    }

    private static String toThrowMsg(ServiceResponseException e, String exceptionMsg) {
        return exceptionMsg + ", httCode: " + e.getHttpStatusCode() + ", requestId: " + e.getRequestId()
                + ", errorCode: " + e.getErrorCode() + ", errorMsg: " + e.getErrorMsg();
    }

    public static void trySleep(long mills) throws DLIException {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the retry loop with a DLIException.
            throw new DLIException("Interrupted when sleeping", e);
        }
    }

    public static <T> T handleResponse(boolean isSuccess,
                                       DliSupplier<T> successFunc,
                                       String exceptionMsg) throws DLIException {
        // The success supplier is evaluated only when isSuccess is true; otherwise it is never
        // called.
        if (isSuccess) {
            return successFunc.get();
        } else {
            throw new DLIException(exceptionMsg);
        }
    }
}
