/*
 * Runs DLI REST calls with optional retries and sorts their errors into retryable and final.
 * executeWithRetry drives the loop: executeCall runs the adapter, turning some ApiException bodies
 * into error responses or a transaction-id conflict into success, and apiExceptionRetryManage
 * decides per failure whether to throw, or sleep and retry. Retry settings are read from the
 * client's DLIInfo on each call, and isServiceInsideError decides which error responses are worth
 * retrying. Subclasses supply the transaction key name; the transaction id is only held here.
 */
package com.huawei.dli.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.ApiResponse;
import com.huawei.dli.restapi.model.GlobalErrorResponse;
import com.huawei.dli.sdk.common.IHttpExecAdpter;
import com.huawei.dli.sdk.exception.DLIException;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseJob.class);

    /**
     * Error code marking a submission whose transaction id was already used.
     */
    public static final String JOB_TRANSACTION_ERROR_CODE = "dli.0202";

    private String transactionId;

    protected DLIClient client;

    public BaseJob(DLIClient client) {
        this.client = client;
    }

    public BaseJob(DLIClient client, String transactionId) {
        this.client = client;
        this.transactionId = transactionId;
    }

    /**
     * Manage unify transactionIdKey
     *
     * @return name of the transaction id key
     */
    protected abstract String getTransactionKeyName();

    /**
     * Returns the data of the first 2xx response. With retry on and retryTimes 3, up to 4 calls
     * are made: the first three failures sleep and retry, the fourth throws; with retry off any
     * failure throws at once.
     */
    public <T, V> T executeWithRetry(IHttpExecAdpter<T> exec, Class<T> resDtoClass,
            Function<T, GlobalErrorResponse> errorFetcher, Function<T, String> transactionConflictManage)
            throws DLIException, InterruptedException {
        int retryTimes = client.getDLIInfo().getRetryTimes();
        boolean needRetry = client.getDLIInfo().isUseRetry();
        // Retry off forces a single attempt regardless of the configured count.
        retryTimes = needRetry ? retryTimes : 0;
        if (needRetry && retryTimes <= 0) {
            BaseJob.LOGGER.error("mode retry times should more than 0 in retry mode.");
            throw new DLIException("mode retry times should more than 0 in retry mode.");
        }

        for (int i = 0; i <= retryTimes; i++) {
            try {
                ApiResponse<T> res = executeCall(exec, resDtoClass, errorFetcher, transactionConflictManage);
                if (res.getStatusCode() >= 200 && res.getStatusCode() < 300) {
                    return res.getData();
                }
                GlobalErrorResponse error = errorFetcher.apply(res.getData());
                // A non-2xx response that came back without an exception is retried only if
                // isServiceInsideError accepts it.
                apiExceptionRetryManage(res.getStatusCode(), error.getErrorCode(), error.getErrorMsg(), i, false);
            } catch (ApiException e) {
                // An ApiException that executeCall rethrew is retried while retry is on and
                // attempts remain.
                apiExceptionRetryManage(e.getCode(), null, e.getMessage(), i, true);
            }
        }
        return null;
    }

    /**
     * Runs the adapter once. An ApiException whose body mentions dli or apig is parsed as JSON: a
     * dli.0202 code goes to transactionConflictManage, a dli. or apigw. code becomes a response
     * carrying the HTTP status, and anything else, including an unparsable body, is rethrown.
     */
    protected <T> ApiResponse<T> executeCall(IHttpExecAdpter<T> exec, Class<T> resDtoClass,
            Function<T, GlobalErrorResponse> errorFetcher, Function<T, String> transactionConflictManage)
            throws DLIException, ApiException {
        try {
            return exec.exec();
        } catch (ApiException e) {
            // only for dli protocol constraint
            if (StringUtils.containsIgnoreCase(e.getResponseBody(), "dli")
                    || StringUtils.containsIgnoreCase(e.getResponseBody(), "apig")) {
                try {
                    T resDto = new Gson().fromJson(e.getResponseBody(), resDtoClass);
                    GlobalErrorResponse errorDto = resDto != null ? errorFetcher.apply(resDto) : null;
                    // check if same transactionId was submitted
                    if (errorDto != null && transactionConflictManage != null
                            && StringUtils.equalsAnyIgnoreCase(errorDto.getErrorCode(),
                            JOB_TRANSACTION_ERROR_CODE)) {
                        BaseJob.LOGGER.warn("Spark already submitted with same transactionId, errorMsg " +
                                errorDto.getErrorMsg());
                        // let the caller decide how to handle the transaction conflict
                        String conflictTip = transactionConflictManage.apply(resDto);
                        // A non-blank message from the handler fails the call; a blank one makes
                        // the duplicate count as success, with status 200 and the parsed body.
                        if (StringUtils.isNotBlank(conflictTip)) {
                            throw new DLIException(conflictTip);
                        }
                        return new ApiResponse<T>(HttpURLConnection.HTTP_OK, null, resDto);
                    }

                    // Example: a 400 body with error_code dli.0001 returns here as a 400 response,
                    // which isServiceInsideError then rejects, so the call fails without retry.
                    if (errorDto != null && (StringUtils.containsIgnoreCase(errorDto.getErrorCode(), "dli.")
                            || StringUtils.containsIgnoreCase(errorDto.getErrorCode(), "apigw."))) {
                        BaseJob.LOGGER.error("Execute spark job failed: ", e);
                        return new ApiResponse<T>(e.getCode(), null, resDto);
                    }
                } catch (JsonSyntaxException ex) {
                    BaseJob.LOGGER.warn("Request response not json: " + e.getMessage());
                }
            }
            BaseJob.LOGGER.error("Execute spark job failed: ", e);
            // Rethrown exceptions reach executeWithRetry, which retries them without checking the
            // error code.
            throw e;
        }
    }

    /**
     * Called after each failed attempt: it throws when retry is off, when the error is not
     * retryable and mustRetry is false, or when currentTimes has reached retryTimes; otherwise it
     * sleeps and returns so the loop tries again.
     */
    protected void apiExceptionRetryManage(int statusCode, String serviceCode, String errorMsg, int currentTimes,
            boolean mustRetry) throws DLIException, InterruptedException {
        if (!client.getDLIInfo().isUseRetry()) {
            BaseJob.LOGGER.info("Job not need to retry, return error");
            // serviceCode is null for exceptions, so the message then starts with null.
            throw new DLIException(serviceCode + ": " + errorMsg);
        }

        int retryTimes = client.getDLIInfo().getRetryTimes();
        BaseJob.LOGGER.warn("Submit spark job failed with httpStatus: {}, errorCode: {} , responseMsg: {}, retryTimes: {}",
                statusCode, serviceCode, errorMsg, retryTimes);

        if (!mustRetry && !isServiceInsideError(statusCode, serviceCode)) {
            throw new DLIException(serviceCode + ": " + errorMsg);
        }

        if (currentTimes < retryTimes) {
            // The interval is multiplied by 1000 for Thread.sleep, so DLIInfo holds it in seconds.
            Thread.sleep(client.getDLIInfo().getRetryIntervals() * 1000);
        } else {
            String error = String.format("Submit spark job failed with httpStatus: %s, error: %s", statusCode,
                    serviceCode + ": " + errorMsg);
            throw new DLIException(error);
        }
    }

    /**
     * DLI side unknown error can be retried.
     *
     * @param statusCode  http status code
     * @param serviceCode service error code
     * @return whether the error can be retried
     */
    protected boolean isServiceInsideError(int statusCode, String serviceCode) {
        // A 2xx status is success, never an error to retry.
        if (statusCode >= 200 && statusCode < 300) {
            return false;
        }
        if (statusCode / 100 == 5) {
            // 5XX status retry
            return true;
        }

        // Retryable service codes, compared as whole quoted error_code pairs: a 404 with
        // apigw.0404 is retried, a 400 with dli.0001 is not.
        List<String> errorKeyWords = Arrays.asList("\"error_code\":\"dli.0999\"",
                "\"error_code\":\"apigw.0201\"",
                "\"error_code\":\"apigw.0202\"",
                "\"error_code\":\"apigw.0203\"",
                "\"error_code\":\"apigw.0401\"",
                "\"error_code\":\"apigw.0402\"",
                "\"error_code\":\"apigw.0404\"");
        for (String errorKeyWord : errorKeyWords) {
            // The whole code must match the one in the pattern: "apigw.0201" matches, a part such as
            // "0201" or "dli" does not. A null code never matches.
            if (StringUtils.equalsIgnoreCase(errorKeyWord, "\"error_code\":\"" + serviceCode + "\"")) {
                return true;
            }
        }
        return false;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

}
