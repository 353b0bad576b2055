/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): a non-2xx answer of the service. */
package com.taldenex.sdk.core.exception;

import lombok.Getter;

@Getter
public class ServiceResponseException extends SdkException {
    private final int httpStatusCode;
    private final String errorCode;
    private final String errorMsg;
    private final String requestId;

    public ServiceResponseException(int httpStatusCode, String errorCode, String errorMsg, String requestId) {
        super("{httpStatusCode: " + httpStatusCode + ", errorCode: " + errorCode + ", errorMsg: " + errorMsg
            + ", requestId: " + requestId + "}");
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.requestId = requestId;
    }
}
